/*
 * Feeds framed blocks from an in-memory stream to a FrameReader and collects the Responses that
 * ResponseDispatcher delivers to a listener. block builds each frame with its LRC, and read starts
 * the reader and waits for delivery.
 */
package com.torbetix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbetix.core.bluetooth.FrameReader;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.tlv.TlvNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reader-to-host blocks: LRC check and chaining, up to the dispatched Response. */
@RunWith(RobolectricTestRunner.class)
public class FrameReaderTest {

    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    /** NAD 01, PCB, LEN, body, then an LRC over all of them, spoilt when asked. */
    private void block(int pcb, boolean badLrc, int... body) {
        // Four bytes are added to the body: NAD, PCB, LEN and LRC. LEN is a single byte, so bodies
        // are limited to 255 bytes.
        byte[] b = new byte[body.length + 4];
        b[0] = 0x01;
        b[1] = (byte) pcb;
        b[2] = (byte) body.length;
        for (int i = 0; i < body.length; i++) b[i + 3] = (byte) body[i];
        // The LRC starts at zero and XORs every byte before it, NAD through the last body byte.
        for (int i = 0; i < b.length - 1; i++) b[b.length - 1] ^= b[i];
        // Flipping the low bit makes the LRC wrong while the frame keeps its length.
        if (badLrc) b[b.length - 1] ^= 0x01;
        stream.write(b, 0, b.length);
    }

    private FrameReader reader;

    private List<Response> read() throws Exception {
        return read(new ByteArrayInputStream(stream.toByteArray()));
    }

    private List<Response> read(InputStream in) throws Exception {
        List<Response> got = new ArrayList<>();
        // Listeners from earlier tests are cleared, so only this read's responses are collected.
        ResponseDispatcher.getInstance().clearListeners();
        ResponseDispatcher.getInstance().addListener(new ResponseFilter((response, path) -> got.add(response)));
        reader = new FrameReader(in, null);
        reader.beginFrame(null);
        // Waits at most about 400 ms, idling Robolectric's main looper on each pass so any
        // delivery posted there runs. The loop stops at the first response.
        for (int i = 0; i < 40 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    @Test
    public void chainedBlocksAreJoinedIntoOneResponse() throws Exception {
        // PCB 0x01 marks the first block as chained. Joined, the bodies read E1 04 5A 02 12 34
        // followed by 90 00.
        block(0x01, false, 0xE1, 0x04, 0x5A, 0x02);
        block(0x00, false, 0x12, 0x34, 0x90, 0x00);
        List<Response> got = read();
        assertEquals(1, got.size());
        assertTrue(got.get(0).getValid());
        // findBytes looks up tag 5A inside E1, whose value 12 34 was split across the two blocks.
        assertArrayEquals(new byte[]{0x12, 0x34}, TlvNode.findBytes(got.get(0).getParsedData(), 0xE1, 0x5A));
    }

    /** A Bluetooth stream hands over a few bytes a read; each block is still read whole. */
    @Test
    public void blocksArrivingInPiecesAreReadWhole() throws Exception {
        block(0x01, false, 0xE1, 0x04, 0x5A, 0x02);
        block(0x00, false, 0x12, 0x34, 0x90, 0x00);
        List<Response> got = read(new ByteArrayInputStream(stream.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read call returns at most 2 bytes, so a 4-byte header or body takes several
                // reads.
                return super.read(b, off, Math.min(len, 2));
            }
        });
        assertEquals(1, got.size());
        assertArrayEquals(new byte[]{0x12, 0x34}, TlvNode.findBytes(got.get(0).getParsedData(), 0xE1, 0x5A));
    }

    @Test
    public void badLrcStopsTheReaderWithoutAResponse() throws Exception {
        // The spoilt first block is followed by a valid one. No response at all shows the reader
        // stops at the bad LRC instead of going on to the next block.
        block(0x00, true, 0x90, 0x00);
        block(0x00, false, 0x90, 0x00);
        assertTrue(read().isEmpty());
        // Not left waiting for a body, so the next write starts a new reader.
        assertEquals(0, reader.getState());
    }
}
