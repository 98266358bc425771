package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The GET NUMERIC DATA command. The payload is optional; without one the frame
 * carries no data.
 */
public class GetNumericDataCommand extends Frame {
	
	protected byte[] payload = null;
	
	public GetNumericDataCommand() {
		super();
		initialise();
	}
	
	private void initialise() {
		setCla((byte) 0xD2);
		setIns((byte) 0x04);
		setP1((byte) 0x00);
		// P2 is 0x01 here, where most commands in this package send 0x00.
		setP2((byte) 0x01);
		name = "GET NUMERIC DATA";
	}
	
	/**
	 * Stores a copy. A null argument throws NullPointerException rather than clearing the payload.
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
