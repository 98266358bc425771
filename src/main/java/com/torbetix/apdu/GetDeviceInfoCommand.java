package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The GET DEVICE INFO command is used to read information from the device.
 */
public class GetDeviceInfoCommand extends Frame {

	public GetDeviceInfoCommand() {
		super();
		initialise();
	}

	/**
	 * Shares class byte 0xD0 with GET CONFIGURATION and RESET DEVICE; INS 0x02 tells it apart.
	 */
	private void initialise() {
		setCla((byte) 0xD0);
		setIns((byte) 0x02);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "GET DEVICE INFO";
	}

	@Override
	protected byte[] getData() {
		// No data fields in this frame
		return null;
	}

}
