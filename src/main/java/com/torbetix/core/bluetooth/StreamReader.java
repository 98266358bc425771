/*
 * Reads one block of a set length from a stream on its own thread and reports it through a
 * ReadCallback: onData for a full block, onError on an IOException.
 */
package com.torbetix.core.bluetooth;

import java.io.IOException;
import java.io.InputStream;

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

    /**
     * Returns at once with no stream or with a length of 0 or less. read is called until the
     * buffer is full or read returns 0 or -1.
     */
    protected void readBlock() {
        if (this.stream == null) {
            return;
        }
        if (this.length.intValue() <= 0) {
            return;
        }
        byte[] buffer = new byte[this.length.intValue()];
        int total = 0;
        try {
            int n;
            while (total < buffer.length && (n = this.stream.read(buffer, total, buffer.length - total)) > 0)
                total += n;
        } catch (IOException e) {
            // Clearing the stream makes any later readBlock on this instance return at once.
            this.stream = null;
            this.length = Integer.valueOf(0);
            if (this.callback != null)
                this.callback.onError();
            return;
        }
        // A block cut short by the end of the stream is not delivered, as with no stream.
        if (this.callback != null && total == buffer.length)
            this.callback.onData(buffer, total);
        // length goes back to 0, so the block is not read again unless setLength is called.
        this.length = Integer.valueOf(0);
    }

    public void run() {
        readBlock();
    }
}
