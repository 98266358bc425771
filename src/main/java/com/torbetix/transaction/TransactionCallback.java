package com.torbetix.transaction;

/*
 * This interface provides a list of callback points for the invoking client
 * for each transaction state.
 */
public interface TransactionCallback {

    void onBegin(Transaction t);

    /**
     * Called only from beginWithFlag, with flag 0x01 and a positive payload length.
     */
    void onBeginWithFlag(Transaction transaction, byte flag);

    void onComplete(Transaction t);

    /**
     * Called only when the transaction has a non-empty reference and non-empty data.
     */
    void onAuthorise(Transaction t);

    /*
     * Callback signalling the end of the transaction process referencing the
     * relevant Transaction
     */
    void onFinish(Transaction t);

    void onAbort(Transaction t);

    void onCancel(Transaction t);

    TransactionData prepareMessage(TransactionData txData);

    void onStepCompleted(TransactionData txData);

    void onResponse(TransactionData txData);
}
