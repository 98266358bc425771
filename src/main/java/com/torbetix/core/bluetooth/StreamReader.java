package com.torbetix.core.bluetooth;

import java.io.IOException;
import java.io.InputStream;

/**
 * One-shot reader: a run reads length bytes once and then resets length to 0, so a second run
 * reads nothing.
 */
public class StreamReader implements Runnable {
    protected volatile InputStream stream;
    protected volatile Integer length;
    private ReadCallback callback;

    public StreamReader(InputStream stream) {
        this.stream = stream;
        this.length = Integer.valueOf(0);
        this.callback = null;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public void setCallback(ReadCallback callback) {
        this.callback = callback;
    }

    public synchronized void setLength(Integer length) {
        this.length = length;
    }

    protected void readBlock() {
        // With no stream or no positive length, no callback fires at all.
        if (this.stream == null) {
            return;
        }
        if (this.length.intValue() <= 0) {
            return;
        }
        byte[] buffer = new byte[this.length.intValue()];
        try {
            this.stream.read(buffer, 0, this.length.intValue());
        } catch (IOException e) {
            this.stream = null;
            if (this.callback != null)
                this.callback.onError();
        }
        if (this.callback != null)
            this.callback.onData(buffer, this.length.intValue());
        this.length = Integer.valueOf(0);
    }

    public void run() {
        readBlock();
    }
}
