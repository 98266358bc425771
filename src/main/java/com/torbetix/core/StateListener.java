/*
 * Receives the new numeric state each time a connection's setState runs.
 */
package com.torbetix.core;

public abstract interface StateListener {
    public abstract void onStateChanged(int state);
}
