/*
 * Carries one finished block read back to its FrameReader. It is tagged with the reader state from
 * when the read started, so the block reaches processHeader or processBody.
 */
package com.torbetix.core.bluetooth;

public class FrameCallback implements ReadCallback {
    byte[] data;
    int length;
    FrameReader reader;
    int state;

    public FrameCallback(FrameReader reader, int state) {
        this.reader = reader;
        this.state = state;
    }

    public synchronized void onError()
    {
        reader.notifyTimeout();
    }

    /**
     * Copies exactly length bytes before dispatching.
     */
    public synchronized void onData(byte[] chunk, int length) {
        this.length = length;
        this.data = new byte[length];
        System.arraycopy(chunk, 0, this.data, 0, length);

        reader.dispatch(this);
    }

    public byte[] getData() {
        return this.data;
    }

    public int getLength() {
        return this.length;
    }
    public int getState() {
        return this.state;
    }
}
