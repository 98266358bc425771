/*
 * Builds the P2PE INITIALISE frame: class 0xEE, instruction 0xE1, both parameters zero, and
 * getData returns null so no data bytes follow.
 */
package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The P2PE INITIALISE command. It carries no data.
 */
public class P2peInitialiseCommand extends Frame {
	
	protected byte[] payload = null;
	
	public P2peInitialiseCommand() {
		super();
		initialise();
	}
	
	private void initialise() {
		setCla((byte) 0xEE);
		setIns((byte) 0xE1);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "P2PE INITIALISE";
	}
	
	@Override
	protected byte[] getData() {
		return null;
	}
}
