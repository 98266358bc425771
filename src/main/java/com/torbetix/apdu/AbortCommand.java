package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The ABORT command frame. It carries no data.
 */
public class AbortCommand extends Frame {
	public AbortCommand() {
		super();
		initialise();
	}

	/**
	 * Fixed header: class 0xD0, instruction 0xFF, both parameters zero, and no data.
	 */
	private void initialise() {
		setCla((byte) 0xD0);
		setIns((byte) 0xFF);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "ABORT";
	}

	@Override
	protected byte[] getData() {
		// No data fields in this frame
		return null;
	}
}
