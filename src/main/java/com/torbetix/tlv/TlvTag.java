/*
 * Holds a tag as its raw bytes, with its uppercase hex text and label worked out once at
 * construction; matches treats two tags as equal when their hex byte strings agree.
 */
package com.torbetix.tlv;

import com.torbetix.HexCodec;
import java.nio.ByteBuffer;

public class TlvTag {

	protected GrowableBytes bytes = new GrowableBytes();
	protected String description = "";
	protected String hex = "";

	public TlvTag(int tagNumber) {
        ByteBuffer bBuffer = ByteBuffer.allocate(4);
        bBuffer.putInt(tagNumber).array();
		
		byte[] buffer = bBuffer.array();
		
		boolean started = false;
		
		// Skip leading zero bytes of the tag number
		for(int x = 0; x < buffer.length; ++x){
			// Once a non-zero byte is seen all later bytes are kept, so 0x9F02 gives 9F 02 and
			// 0x9C00 gives 9C 00, while zero gives no bytes.
			if (buffer[x] != 0) {
				started = true;
			}

			if (started == true) {
				this.bytes.append(buffer[x]);
			}	
		}
		
		this.hex = String.format("%X", tagNumber);
		this.description = TagDescriptions.describe(this);
	}
	
	public TlvTag(Byte[] buffer) {
		
		byte[] newBuffer = new byte[buffer.length];
		int newBufferLoop = 0;
		for (Byte newByte: buffer) {
			newBuffer[newBufferLoop] = (byte)(newByte & 0xFF);
			++newBufferLoop;
		}
		
		this.bytes.append(newBuffer);
		this.hex = String.format("%X", this.getTagNumber());
		this.description = TagDescriptions.describe(this);
	}	
	
	public Boolean isConstructed() {
		// Bit 0x20 of the first byte marks a container, except for 0x63; an empty tag reads byte 0
		// as zero and so counts as primitive.
		return (this.bytes.byteAt(0) & 0x20) == 0x20 && this.bytes.byteAt(0) != 0x63;
	}
	
	public Boolean matches(TlvTag comparison) {
		return this.toString().compareTo(comparison.toString()) == 0;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public int getSize() {
		return this.bytes.size();
	}
	
	public int getTagNumber() {
		return HexCodec.bytesToInt(this.bytes.toByteArray());
	}
	
	public byte[] getTagBytes() {
		return this.bytes.toByteArray();
	}	
	
	@Override
    public String toString() {
		return this.bytes.toString();
    }
}
