/*
 * Reads reply frames from the input stream in two steps: a 3-byte header of nad, pcb and len, then
 * len data bytes plus one checksum byte. Each step runs a StreamReader on a new thread. Its
 * FrameCallback posts the bytes to a Handler on the main looper, which calls processHeader or
 * processBody according to the state recorded when the read started. A body whose pcb has bit 0
 * set is followed by another header, and the data is gathered in chunks until the last block. That
 * block triggers assembleFrame, which builds a Response and passes it to ResponseDispatcher. Read
 * errors and bad checksums set the state to 0.
 */
package com.torbetix.core.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class FrameReader {
    private final int HEADER_SIZE = 3;

    /**
     * States 129 and 130 both have the 128 bit set, which is what isReading tests. State 0 means
     * idle or failed, and 3 means a frame was just completed.
     */
    private final int STATE_IDLE = 128;
    private final int STATE_HEADER = 129;
    private final int STATE_BODY = 130;

    private final int MSG_DATA = 1;
    private final int MSG_TIMEOUT = 2;

    private final int MODE_DIRECT = 1;
    private final int MODE_HANDLER = 2;

    /**
     * Holds the first header followed by each body without its checksum byte; totalLength tracks
     * their summed size.
     */
    private ArrayDeque<byte[]> chunks = new ArrayDeque<>();

    private byte nad;
    private byte pcb;
    private byte len;
    private byte checksum;
    private int totalLength;
    /**
     * The request that the next Response is paired with.
     */
    private Frame request;
    private int state = 0;
    private InputStream input;
    private Thread readerThread;
    private StreamReader streamReader;
    private Connection connection;
    /**
     * The constructor sets 2, so every block is processed on the main looper thread.
     */
    private int mode;
    private volatile Handler handler;

    public FrameReader(InputStream input, Connection connection) {
        this.input = input;
        this.readerThread = null;
        this.streamReader = null;
        this.connection = connection;
        this.mode = 2;
        // what 1 carries a FrameCallback result. what 2 comes from a read error, ends the read and
        // marks the connection disconnected.
        this.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                if (m.what == 1) {
                    FrameCallback callback = (FrameCallback) m.obj;

                    switch (callback.getState()) {
                        case 129:
                            FrameReader.this.processHeader(callback.getData());
                            break;
                        case 130:
                            FrameReader.this.processBody(callback.getLength(), callback.getData());
                    }

                } else if (m.what == 2) {
                    FrameReader.this.state = 0;
                    FrameReader.this.connection.setState(0);
                }
            }
        };
    }

    /**
     * data is the body plus its trailing checksum byte, length bytes in all. When bit 0 of pcb is
     * set another block follows. Otherwise the frame is complete, a new header read begins, and
     * the reader keeps listening for the next frame.
     */
    private void processBody(int length, byte[] data) {
        this.checksum = data[(length - 1)];
        if (verifyChecksum(data)) {
            this.totalLength += length - 1;
            byte[] chunk = new byte[length - 1];
            System.arraycopy(data, 0, chunk, 0, length - 1);
            this.chunks.add(chunk);
            if (((this.pcb & 0x1) == 1) || ((this.pcb & 0x41) == 65)) {
                readHeader();
            } else {
                assembleFrame();
                this.state = 3;
                beginFrame(this.request);
            }
        } else {
            // A bad checksum stops the reader, and state 0 makes BluetoothConnection.startReader
            // build a new reader next time.
            stop();
            this.state = 0;
        }
    }

    private void processHeader(byte[] response) {
        // Headers that arrive in any other state, or with another length, are ignored.
        if ((this.state == 129) && (response.length == HEADER_SIZE)) {
            this.nad = response[0];
            this.pcb = response[1];
            this.len = response[2];
            // The header is accepted when nad is 1, or when pcb is 0, 1, 64 or 65.
            if ((this.nad == 1) || (this.pcb == 0) || (this.pcb == 1) || (this.pcb == 64) || (this.pcb == 65)) {
                // Only the first header of a chained frame goes into the chunks; later headers are
                // read but not stored.
                if (this.chunks.size() == 0) {
                    this.totalLength = HEADER_SIZE;
                    this.chunks.add(response);
                }
                // A len of 0 or 255 starts no body read, and the state stays 129.
                if ((this.len != 0) && (this.len != 255)) {
                    this.state = 130;
                    // Reads len as unsigned plus the checksum byte, so a len of 0x10 reads 17
                    // bytes.
                    startRead((this.len & 0xFF) + 1);
                }
            } else {
                Log.i("mPOS Core", "Bad NAD/PCB value");
            }
        }
    }

    /**
     * The thread is not interrupted when a frame has just completed (state 3). join waits at most
     * 1 ms, and clearing the callback means a reader still running delivers nothing.
     */
    public void stop() {
        if ((this.state != 3) &&
                (this.readerThread != null)) {
            this.readerThread.interrupt();
        }
        try {
            if (this.readerThread != null)
                this.readerThread.join(1L);
        } catch (InterruptedException localInterruptedException) {
        } finally {
            if (this.streamReader != null) {
                this.streamReader.clearCallback();
                this.streamReader = null;
            }

            this.readerThread = null;
        }
    }

    /**
     * Each read gets a new StreamReader and thread. The FrameCallback captures the current state
     * so the result goes to the right step. A null stream or a length below 1 starts nothing.
     */
    protected void startRead(int length) {
        if ((this.input != null) && (length >= 1)) {
            this.streamReader = new StreamReader(this.input);
            this.streamReader.setCallback(new FrameCallback(this, this.state));
            this.readerThread = new Thread(this.streamReader);
            this.streamReader.setLength(Integer.valueOf(length));
            this.readerThread.start();
        }
    }

    /**
     * Runs on the StreamReader thread. In mode 2 the work moves to the main looper.
     */
    public void dispatch(FrameCallback callback) {
        if (this.mode == 2) {
            this.handler.obtainMessage(1, callback).sendToTarget();
        } else if (this.mode == 1)
            switch (callback.getState()) {
                case 129:
                    processHeader(callback.getData());
                    break;
                case 130:
                    processBody(callback.getLength(), callback.getData());
                    break;
            }
    }

    /**
     * A null request keeps the one already stored. While a header or body is being read, the call
     * only updates the request.
     */
    public void beginFrame(Frame request) {
        if (request != null) {
            this.request = request;
        }
        if (!isReading()) {
            chunks.clear();
            ensureReading();
        }
    }

    /**
     * The checksum field starts as the received checksum byte. XOR with nad, pcb, len and each
     * data byte except the last gives 0 when the block is intact. For example, nad 01, pcb 00, len
     * 01, data 05 and checksum 05 give 05^01^00^01^05 = 00.
     */
    protected boolean verifyChecksum(byte[] data) {
        boolean result = false;
        this.checksum = ((byte) (this.checksum ^ this.nad));
        this.checksum = ((byte) (this.checksum ^ this.pcb));
        this.checksum = ((byte) (this.checksum ^ this.len));

        if (data != null) {
            for (int i = 0; i < data.length - 1; i++) {
                this.checksum = ((byte) (this.checksum ^ data[i]));
            }
        }
        if (this.checksum == 0) {
            result = true;
        }
        return result;
    }

    protected void ensureReading() {
        if (!isReading()) {
            readHeader();
        }
    }

    protected void readHeader() {
        this.state = 129;
        startRead(HEADER_SIZE);
    }

    public boolean isReading() {
        return (this.state & STATE_IDLE) == STATE_IDLE;
    }

    /**
     * The first chunk is the 3-byte header, so Response finds pcb at index 1 and the status word
     * in the last two bytes.
     */
    protected void assembleFrame() {
        ByteBuffer frame = ByteBuffer.allocate(this.totalLength);
        for (byte[] chunk : this.chunks) {
            frame.put(chunk);
        }
        Response response = new Response(this.request, frame.array());
        Log.i("mPOS Core", "Response valid: " + response.getValid());
        ResponseDispatcher.dispatch(response);
        stop();
    }

    /**
     * Runs on the reader thread and hands the error to the main looper.
     */
    public void notifyTimeout() {
        this.handler.obtainMessage(2).sendToTarget();
    }

    public int getState() {
        return state;
    }
}
