package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The CARD STATUS command. The status byte is sent as P1.
 */
public class CardStatusCommand extends Frame {
	
	/**
	 * Holds the status given at construction; a later setP1 call does not update it.
	 */
	protected byte status;
	
	/**
	 * Defaults to status zero, sent as P1 = 0x00.
	 */
	public CardStatusCommand() {
		super();
		initialise((byte) 0);
	}
	
	public CardStatusCommand(byte status) {
		super();
		initialise(status);
	}
	
	@Override
	protected byte[] getData() {
		// No data fields in this frame
		return null;
	}
	
	protected void initialise(byte status) {
		this.status = status;
		setCla((byte) 0xD0);
		setIns((byte) 0x60);
		setP1(this.status);
		setP2((byte) 0x00);
		name = "CARD STATUS";
	}
}
