package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The START TRANSACTION command is sent from the host to the terminal to start
 * a transaction.
 */
public class StartTransactionCommand extends Frame {
	
	protected byte[] payload = null;
	
	public StartTransactionCommand() {
		super();
		initialise();
	}
	
	private void initialise() {
		// Class 0xDE is shared with CONTINUE TRANSACTION and START CONTACTLESS TRANSACTION; INS
		// 0xD1 tells it apart.
		setCla((byte) 0xDE);
		setIns((byte) 0xD1);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "START TRANSACTION";
	}
	
	/**
	 * Stores a copy. A null argument throws NullPointerException.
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
