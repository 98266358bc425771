package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * As the name suggests, it can be used to find out the current configuration of
 * the terminal.
 */
public class GetConfigurationCommand extends Frame {
	
	/**
	 * Fixed header: CLA 0xD0, INS 0x01, zero parameters, and no data.
	 */
	public GetConfigurationCommand() {
		super();
		setCla((byte) 0xD0);
		setIns((byte) 0x01);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "GET CONFIGURATION";
	}
	
	@Override
	protected byte[] getData() {
		// No data fields in this frame
		return null;
	}
}
