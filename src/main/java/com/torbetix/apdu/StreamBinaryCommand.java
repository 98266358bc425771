/*
 * Builds the STREAM BINARY frame (class 0x00, instruction 0xD7) whose data is a private copy of
 * the caller's bytes, returned as is by getData.
 */
package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The STREAM BINARY command carries a block of binary data to the terminal.
 */
public class StreamBinaryCommand extends Frame {
	
	protected byte[] streamData;
	
	public StreamBinaryCommand() {
		super();
		initialise();
	}
	
	public StreamBinaryCommand(byte[] data) {
		super();
		this.setStreamData(data);
		initialise();
	}
	
	private void initialise() {
		setCla((byte) 0x00);
		setIns((byte) 0xD7);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "STREAM BINARY";
	}
	
	/**
	 * Copies the array so later changes by the caller don't reach the frame; null clears the data
	 * and leaves the frame without data bytes.
	 */
	public void setStreamData(byte[] data) {
		if (data != null) {
			streamData = new byte[data.length];
			System.arraycopy(data, 0, streamData, 0, data.length);
		} else
			streamData = null;
	}
	
	@Override
	protected byte[] getData() {
		return streamData;
	}
	
	/**
	 * The flag overwrites P1, which initialise sets to zero.
	 */
	public void setFlag(byte flag) {
		setP1(flag);
	}
	
}
