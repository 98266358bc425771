/*
 * Receives the result of one block read: the bytes, or an error.
 */
package com.torbetix.core.bluetooth;

public abstract interface ReadCallback {
    public abstract void onError();

    public abstract void onData(byte[] buffer, int length);
}
