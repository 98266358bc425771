/*
 * Declares what a device link offers: a numeric state with change listeners, frame sending, raw
 * byte writes, and closing or dropping the link.
 */
package com.torbetix.core;

public abstract interface Connection {
    public abstract int getState();

    public abstract void setState(int state);

    public abstract void sendFrame(Frame frame);

    public abstract void setListener(StateListener listener);

    public abstract void write2(byte[] data, boolean expectingResponse);

    public abstract void clearListeners();

    public abstract void removeListener(StateListener listener);

    public abstract void close();

    public abstract void disconnect();
}
