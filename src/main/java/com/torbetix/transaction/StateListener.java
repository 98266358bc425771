package com.torbetix.transaction;

/*
 * This interface declares a method for which the client must provide an implementation
 * for receiving state information about the current transaction
 */
public interface StateListener {
    /**
     * Transaction.setState always passes 0 for mode.
     */
    public void onStateChanged(int state, int mode);
}
