package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * START CONTACTLESS TRANSACTION - This command can be used to start a
 * contactless payment transaction with the reader.
 */
public class StartContactlessTransactionCommand extends Frame {

	protected byte[] payload = null;

	public StartContactlessTransactionCommand() {
		super();
		initialise();
	}

	private void initialise() {
		setCla((byte) 0xDE);
		setIns((byte) 0xC1);
		// P1 is fixed at 0x07 here; START TRANSACTION sends 0x00.
		setP1((byte) 0x07);
		setP2((byte) 0x00);
		name = "START CONTACTLESS TRANSACTION";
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
