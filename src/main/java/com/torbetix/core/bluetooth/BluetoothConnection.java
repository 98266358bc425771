/*
 * Keeps one RFCOMM link to a Bluetooth device and sends frames over it. sendFrame queues a frame,
 * and processQueue writes it when the state is 3 or calls connect when the state is 0. connect
 * opens the socket and goes through onConnected, which starts the reader and drains the queue.
 * Writing a frame that expects a response hands that frame to a FrameReader, which reads the reply
 * on its own threads. Every state change goes to the listeners, and a write or socket failure
 * drops the state to 0.
 */
package com.torbetix.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.StateListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

public class BluetoothConnection implements Connection {
    protected ArrayList<StateListener> listeners;
    protected Queue<Response> pendingResponses;
    private int state;
    private volatile BluetoothSocket socket;
    private BluetoothDevice device;
    /**
     * When true, the connection closes itself once the queue empties while connected. The autoLoad
     * constructor argument sets it.
     */
    private boolean keepAlive = true;
    private FrameReader reader;
    /**
     * Set only while transmit writes a frame, so startReader can give the reader the request that
     * its reply answers.
     */
    private Frame currentFrame = null;
    /**
     * Holds at most one frame after sendFrame, because sendFrame clears the queue before adding.
     */
    private ArrayDeque<Frame> frameQueue;

    public BluetoothConnection(BluetoothDevice device, boolean autoLoad) {
        init(device, autoLoad);
    }

    private void init(BluetoothDevice device, boolean autoLoad) {
        this.device = device;
        this.frameQueue = new ArrayDeque<Frame>();
        this.keepAlive = autoLoad;
        this.listeners = new ArrayList<StateListener>();
        this.pendingResponses = new ArrayDeque<Response>();
        this.reader = null;
    }

    /**
     * Writes only when connected (state 3); in any other state the frame is dropped. currentFrame
     * is cleared after the write, and then the queue is checked again.
     */
    private void transmit(Frame frame) throws IOException {
        currentFrame = frame;
        if (getState() == 3) {
            byte[] data = frame.build();
            writeData(data, true);
        }
        currentFrame = null;
        processQueue();
    }

    private void markDisconnected() {
        setState(0);
    }

    /**
     * State 2 (connecting) leaves the queue alone, since onConnected drains it once the socket is
     * up.
     */
    private void processQueue() throws IOException {
        if (this.frameQueue.size() > 0) {
            if (getState() == 3) {
                Frame frame = (Frame) this.frameQueue.pop();
                transmit(frame);
            } else if (getState() == 0) {
                connect();
            }
        } else if ((getState() == 3) && (keepAlive))
            close();
    }

    public int getState() {
        return this.state;
    }

    /**
     * Listeners run synchronously on the caller's thread, which can be the main looper thread by
     * way of the reader. They are called from a copy of the list, since a listener may remove
     * listeners when the connection closes.
     */
    public void setState(int state) {
        this.state = state;
        if ((this.listeners != null) && (this.listeners.size() > 0)) {
            Iterator<StateListener> listenerList = new ArrayList<StateListener>(this.listeners).iterator();
            if (listenerList != null) {
                while (listenerList.hasNext()) {
                    StateListener listener = (StateListener) listenerList.next();
                    listener.onStateChanged(state);
                }
            }
        }
    }

    /**
     * The reader starts before the queue is drained, so it is in place for the first reply. Any
     * failure while sending closes the link, and close also empties the queue.
     */
    public void onConnected(BluetoothSocket socket, BluetoothDevice device) {
        setState(3);
        startReader();

        try {
            processQueue();
        } catch (IOException e) {
            close();
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            close();
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Only the latest frame is kept, and any frame still waiting is dropped. From state 0 this
     * connects on the calling thread, and BluetoothSocket.connect blocks until the link is up or
     * fails.
     */
    public void sendFrame(Frame frame) {
        this.frameQueue.clear();

        this.frameQueue.addLast(frame);
        try {
            processQueue();
        } catch (IOException e) {
            markDisconnected();
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Replaces every registered listener with this one.
     */
    public void setListener(StateListener listener) {
        this.listeners.clear();
        this.listeners.add(listener);
    }

    /**
     * Writes raw bytes without going through the queue. An IOException only marks the link
     * disconnected.
     */
    public void write2(byte[] data, boolean expectingResponse) {
        try {
            writeData(data, expectingResponse);
        } catch (IOException e) {
            markDisconnected();
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void clearListeners() {
        if (this.listeners != null)
            this.listeners.clear();
    }

    public void removeListener(StateListener listener) {
        this.listeners.clear();
    }

    /**
     * With no socket, nothing is written and no exception is thrown; the state just drops to 0.
     */
    public void writeData(byte[] bytes, boolean expectingResponse) throws IOException {
        if (socket != null) {
            this.socket.getOutputStream().flush();
            this.socket.getOutputStream().write(bytes);

            // The reader is armed after the write. When called from transmit, currentFrame is the
            // request it pairs with the reply.
            if (expectingResponse)
                startReader();
        } else {
            markDisconnected();
        }
    }

    /**
     * Errors from closing the socket are ignored, and the finally block still clears the socket
     * and queue and reports state 0 to the listeners.
     */
    public void close() {
        try {
            if (reader != null) {
                reader.stop();
                reader = null;
            }
            if (this.socket != null)
                this.socket.close();
        } catch (IOException e) {
        } finally {
            this.socket = null;
            frameQueue.clear();
            setState(0);
        }
    }

    /**
     * Unlike close, this keeps the queue. The closed socket is dropped, so the next connect builds
     * a fresh one.
     */
    public void disconnect() {
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
                if (reader != null)
                    reader.stop();
                reader = null;
            }
        } catch (IOException e) {
            Log.i("mPOS Core", e.getMessage());
        } finally {
            setState(0);
        }
    }

    public void connect() {
        if (this.device != null) {
            // A connect already under way is torn down first, so a fresh socket gets built.
            if (state == 2) {
                disconnect();
            }
            setState(2);
            try {
                if (socket == null) {
                    Log.i("mPOS Core", "mSocket is null :: ");
                    BluetoothDevice mDevice = device;
                    // The socket is made by calling createRfcommSocket through reflection, with 1
                    // as its int argument.
                    Method mMethod = mDevice.getClass().getMethod(
                            "createRfcommSocket",
                            new Class[]{int.class});
                    socket = (BluetoothSocket) mMethod.invoke(mDevice, 1);
                }

                // A socket that is already connected skips connect and goes straight to
                // onConnected.
                if (socket != null && !socket.isConnected()) {
                    socket.connect();
                    Log.i("mPOS Core", "Before Connected :: ");
                    onConnected(socket, device);
                } else {
                    Log.i("mPOS Core", "mSocket is null or isConnected true:: " + getState());
                    if (socket != null && socket.isConnected()) {
                        onConnected(socket, device);
                    }
                }
            } catch (Exception e) {
                // Any failure, reflection errors included, leaves state 0 and drops the socket, so
                // the next connect creates a new one.
                ThrowableExtension.printStackTrace(e);
                markDisconnected();
                try {
                    if (this.socket != null) {
                        this.socket.close();
                        this.socket = null;
                    }
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * A reader is reused while its state is not 0. A new one is made on first use, or after the
     * old one hit a read error or a bad checksum.
     */
    protected void startReader() {
        try {
            if ((reader == null) || (reader.getState() == 0)) {
                reader = new FrameReader(this.socket.getInputStream(), this);
            }

            reader.beginFrame(currentFrame);
        } catch (IOException e) {
            markDisconnected();
            ThrowableExtension.printStackTrace(e);
        }
    }
}
