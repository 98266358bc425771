package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The CONTINUE TRANSACTION command is sent from host to the terminal to request
 * the terminal continue the current transaction.
 */
public class ContinueTransactionCommand extends Frame {

	/**
	 * Stays null until setPayload is called, and the frame then carries no data.
	 */
	protected byte[] payload = null;

	public ContinueTransactionCommand() {
		super();
		initialise();
	}

	private void initialise() {
		setCla((byte) 0xDE);
		setIns((byte) 0xD2);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "CONTINUE TRANSACTION";
	}

	/**
	 * Stores a copy, so later changes to the caller's array don't alter the frame. A null argument
	 * throws NullPointerException.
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
