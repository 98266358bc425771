/*
 * Builds the P2PE STATUS frame: class 0xEE, instruction 0xE0, both parameters zero, and getData
 * returns null so no data bytes follow.
 */
package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The P2PE STATUS command. It carries no data.
 */
public class P2peStatusCommand extends Frame {
	
	protected byte[] payload = null;
	
	public P2peStatusCommand() {
		super();
		initialise();
	}
	
	private void initialise() {
		setCla((byte) 0xEE);
		setIns((byte) 0xE0);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "P2PE STATUS";
	}
	
	@Override
	protected byte[] getData() {
		return null;
	}
}
