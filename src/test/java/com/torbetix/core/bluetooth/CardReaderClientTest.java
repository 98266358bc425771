/*
 * Drives each TransactionController method against a CardReaderClient and reports the first
 * command the client sends. The client's connection is replaced with one that never touches
 * Bluetooth: it only records the class and instruction bytes of the first frame built. Each call
 * gets a fresh client and controller, so each assertion sees only the frame that starts that flow.
 */
package com.torbetix.core.bluetooth;

import static org.junit.Assert.assertEquals;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.StateListener;
import com.torbetix.transaction.Transaction;
import com.torbetix.transaction.TransactionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each controller call reaches the client's flow that sends the command its caller waits on. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderClientTest {

    /**
     * Hex of bytes 3 to 5 of the first frame sent, which are the three bytes after the 0x01 header
     * and the two length bytes; null until a frame is sent.
     */
    private String first;

    private String send(java.util.function.Consumer<TransactionController> call) {
        // Reset first, because the field outlives each call and later frames must not overwrite
        // the first.
        first = null;
        CardReaderClient client = new CardReaderClient("00:11:22:33:44:55");
        // The connection field is replaced before the controller exists, so every frame of the
        // flow goes to this recorder.
        client.connection = new Connection() {
            public int getState() { return 3; }
            public void setState(int state) { }
            public void sendFrame(Frame frame) {
                try {
                    byte[] b = frame.build();
                    // Only the first frame is kept. Later frames of the same flow still get built,
                    // so a build failure in any of them surfaces as an AssertionError.
                    if (first == null) first = String.format("%02X%02X%02X", b[3], b[4], b[5]);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            public void setListener(StateListener listener) { }
            public void write2(byte[] data, boolean expectingResponse) { }
            public void clearListeners() { }
            public void removeListener(StateListener listener) { }
            public void close() { }
            public void disconnect() { }
        };
        call.accept(new TransactionController(client));
        return first;
    }

    @Test
    public void controllerCallsStartTheMatchingFlows() {
        // One Transaction serves every call. Reference "a.cfg", data {1} and payload length 30000
        // are what the upload flow behind authorise reads.
        Transaction t = new Transaction();
        t.setReference("a.cfg");
        t.setData(new byte[]{1});
        t.setPayloadLength(30000);
        // Each pair maps a controller method, named as it stands, to the three command bytes its
        // flow sends first. For example, begin must open with D0 00 00 and abort with EE E0 00.
        assertEquals("RESET DEVICE info", "D00000", send(c -> c.begin(t)));
        assertEquals("RESET DEVICE hard", "D00001", send(c -> c.beginWithFlag(t)));
        assertEquals("GET DEVICE INFO", "D00200", send(c -> c.complete(t)));
        assertEquals("P2PE STATUS", "EEE000", send(c -> c.abort(t)));
        assertEquals("P2PE INITIALISE", "EEE100", send(c -> c.finish(t)));
        assertEquals("P2PE IMPORT", "EEE200", send(c -> c.cancel(t)));
        assertEquals("SELECT FILE for upload", "00A401", send(c -> c.authorise(t)));
    }
}
