package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The read binary command is used to read a number of bytes from the current
 * file being processed.
 */
public class ReadBinaryCommand extends Frame {
	
	protected byte[] data;
	protected byte flag;
	
	public ReadBinaryCommand() {
		super();
		setCla((byte) 0x00);
		setIns((byte) 0xB0);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		// Until setOffset is called, getData returns null and the frame has no data.
		data = null;
		flag = 0;
		name = "READ BINARY";
	}
	
	/**
	 * Set the offset into the file to read from. The lowest byte is sent as
	 * data, the next two bytes as P2 and P1 (with its high bit set).
	 * 
	 * @param offset
	 *            the offset into the file.
	 */
	public void setOffset(int offset) {
		
		// Each call replaces the data with a fresh one-byte array.
		data = new byte[1];
		data[0] = (byte) (offset & 0xff);
		
		// Example: offset 0x012345 gives data 0x45, P2 0x23 and P1 0x81 (0x01 with the high bit
		// set). Bits above the lowest 24 are dropped.
		offset = offset >> 8;
		setP2((byte) (offset & 0xFF));
		setP1((byte) (((offset >> 8) & 0xFF) | 0x80));
	}
	
	@Override
	protected byte[] getData() {
		return data;
	}
	
	/**
	 * @param flag
	 *            the flag to set
	 */
	public void setFlag(byte flag) {
		// The flag is passed to setExtra; the flag field itself is left unchanged.
		setExtra(flag);
	}
}
