/*
 * Parses one assembled reply frame. Byte 1 is the pcb and the last two bytes form the status word.
 * The bytes between the 3-byte header and the status word are the data, parsed as TLV unless the
 * request was a ReadBinaryCommand. A reply is valid only when it is longer than 4 bytes and its
 * status word is 36864.
 */
package com.torbetix.core.bluetooth;

import com.torbetix.core.Frame;
import com.torbetix.apdu.ReadBinaryCommand;
import com.torbetix.tlv.TlvNode;

import java.util.Date;

public class Response {

    private byte pcb;
    private Frame request;
    private byte[] data;
    private int statusWord;
    private TlvNode parsedData;

    private Boolean valid;
    private Date timestamp;

    /**
     * With no frame, parse leaves valid true and everything else empty.
     */
    public Response() {
        parse(null, null);
    }

    public Response(Frame request, byte[] data) {
        parse(request, data);
    }

    private void parse(Frame request, byte[] response) {
        reset();

        this.valid = true;
        this.timestamp = new Date(System.currentTimeMillis());
        this.pcb = 0;
        this.request = request;
        this.statusWord = 0;
        this.parsedData = null;

        if ((response != null) && (response.length > 0)) {
            this.pcb = response[1];
            if (response.length > 4) {
                // sw1 is sign-extended, and + binds before &, so the mask applies to the sum and
                // fixes the sign. Bytes 0x90 0x00 give -28672 + 0, which masks to 36864.
                int sw1 = response[(response.length - 2)] << 8;
                int sw2 = response[(response.length - 1)] & 0xFF;
                this.statusWord = (sw1 + sw2 & 0xFFFF);

                // Five bytes are framing: 3 of header and 2 of status. An 8-byte frame gives 3
                // data bytes starting at index 3, and a 5-byte frame leaves data null.
                int len = response.length - 5;
                if (len > 0) {
                    this.data = new byte[len];
                    System.arraycopy(response, 3, this.data, 0, this.data.length);
                    if (!(this.request instanceof ReadBinaryCommand)) {
                        this.parsedData = TlvNode.parse(this.data);
                    }
                }
            } else {
                this.valid = false;
            }

            if ((this.valid) && (this.statusWord != 36864)) {
                this.valid = false;
            }
        }
    }

    public Boolean getValid() {
        return this.valid;
    }


    /**
     * Solicited when bit 0x40 of the pcb is clear.
     */
    public Boolean isSolicited() {
        return (this.pcb & 0x40) == 0;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatusWord() {
        return this.statusWord;
    }

    public TlvNode getParsedData() {
        return this.parsedData;
    }

    public void reset() {
        this.valid = false;
        timestamp = null;
        pcb = 0x00;
        request = null;
        data = null;
        statusWord = 0x0000;
        parsedData = null;
    }

    public String toString() {
        if ((isSolicited()) && (request != null)) {
            request.getName();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Valid: %s, Solicited: %s, PCB: %02X, SW1SW2: %04X\n",
                (getValid() ? "TRUE" : "FALSE"),
                (isSolicited() ? "TRUE" : "FALSE"),
                Byte.valueOf(this.pcb), Integer.valueOf(this.statusWord)));
        if (parsedData != null) {
            sb.append(parsedData.toString());
        }
        return sb.toString();
    }
}
