/*
 * Checks the byte layout of the frames sent to the reader and how a reply frame is turned into a
 * validity flag, TLV data or raw data. Every frame starts with 0x01 and a two-byte length. Command
 * frames end with an LRC byte. A reply's body is parsed as TLV unless the reply belongs to a
 * read-binary command.
 */
package com.torbetix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.apdu.DisplayTextCommand;
import com.torbetix.apdu.P2peStatusCommand;
import com.torbetix.apdu.ReadBinaryCommand;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.tlv.TlvNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Host-to-reader frames and the parsing of the reader's replies. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Turns int literals into a byte array by keeping each value's low eight bits, so 0xEE can be
     * written without a cast.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void commandFramesCarryHeaderLengthDataLeAndLrc() throws Exception {
        // Layout: 01, length 00 04 for the four command bytes EE E0 00 00, then the LRC. The LRC
        // is 0x01^0x04^0xEE^0xE0 = 0x0B, which brings the XOR of the whole frame to zero.
        assertArrayEquals(bytes(0x01, 0x00, 0x04, 0xEE, 0xE0, 0x00, 0x00, 0x0B), new P2peStatusCommand().build());

        ReadBinaryCommand read = new ReadBinaryCommand();
        read.setOffset(0x012345);
        read.setFlag((byte) 0xFC);
        byte[] frame = read.build();
        // Only the header and the seven counted bytes are compared, ending with the flag 0xFC; the
        // trailing LRC byte is checked by the XOR loop below.
        assertArrayEquals(bytes(0x01, 0x00, 0x07, 0x00, 0xB0, 0x81, 0x23, 0x01, 0x45, 0xFC), java.util.Arrays.copyOf(frame, 10));
        int lrc = 0;
        for (byte b : frame) lrc ^= b;
        assertEquals("LRC makes the XOR of the whole frame zero", 0, lrc);

        byte[] text = new DisplayTextCommand("AB").build();
        // The text's two bytes end the seven counted bytes.
        assertArrayEquals(bytes(0x01, 0x00, 0x07, 0xD2, 0x01, 0x01, 0x01, 0x02, 'A', 'B'), java.util.Arrays.copyOf(text, 10));
    }

    @Test
    public void replyIsValidOnlyWith9000AndItsBodyIsTlvParsed() {
        // The length 00 09 counts the body and the 90 00 status word. The body is E1 (length 5)
        // holding DFAE01 (length 1) with value 07, which findBytes reaches by the path E1 then
        // DFAE01.
        Response ok = new Response(null, bytes(0x01, 0x00, 0x09, 0xE1, 0x05, 0xDF, 0xAE, 0x01, 0x01, 0x07, 0x90, 0x00));
        assertTrue(ok.getValid());
        assertArrayEquals(bytes(0x07), TlvNode.findBytes(ok.getParsedData(), 0xE1, 0xDFAE01));

        // A complete frame whose status word is 6A 82 rather than 90 00 is invalid.
        assertFalse(new Response(null, bytes(0x01, 0x00, 0x02, 0x6A, 0x82)).getValid());
        // The length claims two bytes but only one follows, so there is no complete status word.
        assertFalse("no room for header and status word", new Response(null, bytes(0x01, 0x00, 0x02, 0x90)).getValid());

        // With a ReadBinaryCommand as the request, getData gives the body without the status word
        // and no TLV tree is built.
        Response raw = new Response(new ReadBinaryCommand(), bytes(0x01, 0x00, 0x04, 0xE1, 0x00, 0x90, 0x00));
        assertTrue(raw.getValid());
        assertNull("read binary data stays raw", raw.getParsedData());
        assertArrayEquals(bytes(0xE1, 0x00), raw.getData());
    }
}
