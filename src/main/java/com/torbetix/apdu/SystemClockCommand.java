/*
 * Builds the SYSTEM CLOCK frame (class 0xD0, instruction 0x10, zero parameters); its data is the
 * payload last set, or none until setPayload is called.
 */
package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The SYSTEM CLOCK command, with an optional payload.
 */
public class SystemClockCommand extends Frame {
	
	protected byte[] payload = null;
	
	public SystemClockCommand() {
		super();
		initialise();
	}
	
	private void initialise() {
		setCla((byte) 0xD0);
		setIns((byte) 0x10);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "SYSTEM CLOCK";
	}
	
	/**
	 * Copies the array so the caller's later changes don't reach the frame; a null argument throws
	 * NullPointerException at payload.length.
	 */
	public void setPayload(byte[] payload) {
		this.payload = new byte[payload.length];
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
	}
	
	@Override
	protected byte[] getData() {
		return payload;
	}
}
