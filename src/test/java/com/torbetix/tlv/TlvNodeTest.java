/*
 * Checks TlvNode parsing into a tree, path lookup, and encoding with one-byte and multi-byte
 * lengths, plus the BCD encoding used for amounts. Paths given to find and findBytes name one tag
 * per level, starting from the top-level tag.
 */
package com.torbetix.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading and writing TLV: constructed tags, multi-byte tags and long lengths. */
@RunWith(RobolectricTestRunner.class)
public class TlvNodeTest {

    /**
     * E1's length 0x0C is 12: five bytes for 9F1E with "AB", plus seven for ED, whose own length 5
     * covers DF0D with "OS".
     */
    @Test
    public void parseNestsConstructedTagsAndFindsByPath() {
        // E1 { 9F1E "AB", ED { DF0D "OS" } }
        byte[] in = {(byte) 0xE1, 0x0C, (byte) 0x9F, 0x1E, 0x02, 'A', 'B',
                (byte) 0xED, 0x05, (byte) 0xDF, 0x0D, 0x02, 'O', 'S'};
        TlvNode root = TlvNode.parse(in);
        assertArrayEquals(new byte[]{'A', 'B'}, TlvNode.findBytes(root, 0xE1, 0x9F1E));
        assertEquals("OS", root.find(0xE1, 0xED, 0xDF0D).getText());
        // DF0D sits under ED, not directly under E1, so a path skipping ED finds nothing.
        assertNull("paths match level by level", TlvNode.findBytes(root, 0xE1, 0xDF0D));
        assertEquals(1, root.findAll(new TagPath(0xE1, 0xED)).size());
    }

    @Test
    public void longLengthsRoundTrip() {
        // 300 is 0x012C, so the length takes the form 82 01 2C. The encoding is then 2 tag bytes,
        // 3 length bytes and 300 value bytes, 305 in all.
        byte[] value = new byte[300];
        value[299] = 0x55;
        byte[] out = new TlvNode(0x9F02, value).encode();
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x02, (byte) 0x82, 0x01, 0x2C}, java.util.Arrays.copyOf(out, 5));
        assertEquals(305, out.length);
        assertArrayEquals(value, TlvNode.findBytes(TlvNode.parse(out), 0x9F02));

        // The child is 5A, 81 C8 (200) and 200 bytes, which is 203 bytes. The parent's length is
        // therefore 81 CB.
        TlvNode e0 = new TlvNode(0xE0);
        e0.addChild(new TlvNode(0x5A, new byte[200]));
        byte[] nested = e0.encode();
        assertArrayEquals(new byte[]{(byte) 0xE0, (byte) 0x81, (byte) 0xCB, 0x5A, (byte) 0x81, (byte) 0xC8}, java.util.Arrays.copyOf(nested, 6));
        assertEquals(200, TlvNode.findBytes(TlvNode.parse(nested), 0xE0, 0x5A).length);
    }

    /** The amount tag 9F02 holds twelve BCD digits, beyond what an int holds. */
    @Test
    public void amountsBeyondTheIntRangeAreEncodedInBcd() {
        // 9999999999 exceeds Integer.MAX_VALUE (2147483647). Padded to twelve digits it is
        // 009999999999, two digits per byte.
        assertArrayEquals(new byte[]{0x00, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99},
                com.torbetix.HexCodec.toBcdBytes(9999999999L, 6));
    }
}
