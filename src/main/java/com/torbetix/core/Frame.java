/*
 * Builds an outgoing frame from header bytes that subclasses set through the protected setters and
 * from the data their getData returns. build lays out the header, an optional length byte with the
 * data, an optional extra byte and a closing XOR checksum.
 */
package com.torbetix.core;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

public abstract class Frame {
    protected String name;
    public final String windowsCharset = "WINDOWS-1252";
    public final String latin1Charset = "ISO-8859-1";
    private byte cla = 0;
    private byte ins = 0;
    private byte p1 = 0;
    private byte p2 = 0;
    private byte extra = 0;

    protected void setCla(byte cla) {
        this.cla = cla;
    }

    /**
     * Bytes 0 to 6 are the header, then the length byte and data if any, then extra if nonzero,
     * then the checksum. For 3 data bytes and extra 0, length is 7 + 4 + 1 = 12, byte 2 holds 8,
     * the data sits at 8 to 10 and the checksum at 11.
     */
    public byte[] build() throws UnsupportedEncodingException {
        int xIndex = 7;
        byte[] data = getData();
        if (data == null)
            data = new byte[0];
        int length = 7;
        if (data.length > 0)
            length = length + data.length + 1;
        if ((extra & 0xFF) > 0)
            length++;
        length++;
        byte[] frame = new byte[length];

        frame[0] = 0x01;
        frame[1] = 0x00;
        frame[2] = (byte)(length - 4);
        frame[3] = cla;
        frame[4] = ins;
        frame[5] = p1;
        frame[6] = p2;

        if (data.length > 0) {
            frame[7] = (byte)data.length;
            System.arraycopy(data, 0, frame, 8, data.length);
            xIndex = 8 + data.length;
        }
        if ((extra & 0xFF) > 0) {
            frame[xIndex] = extra;
            xIndex++;
        }
        byte checksum = 0;
        // The checksum is the XOR of every byte before it, so the XOR over the whole frame is
        // zero.
        for (int i = 0; i < length - 1; i++) {
            checksum ^= frame[i];
        }
        frame[xIndex] = checksum;
        // Each build prints the frame header (the first 7 bytes) as uppercase hex to standard output.
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        for (int i = 0; i < 7; i++) {
            formatter.format("%02X", frame[i]);
        }
        formatter.close();
        System.out.println(sb.toString());
        return frame;
    }

    public final String getName() {
        return name;
    }

    protected void setIns(byte ins) {
        this.ins = ins;
    }

    protected void setP1(byte p1) {
        this.p1 = p1;
    }

    protected abstract byte[] getData() throws UnsupportedEncodingException;

    protected void setP2(byte p2) {
        this.p2 = p2;
    }

    protected void setExtra(byte extra) {
        this.extra = extra;
    }
}
