package com.torbetix.apdu;

import java.io.UnsupportedEncodingException;

import com.torbetix.core.Frame;

/**
 * The RESET DEVICE command. P1 selects the kind of reset; an optional payload
 * is sent as US-ASCII.
 */
public class ResetDeviceCommand extends Frame {
	protected String deviceName;
	
	/**
	 * Default mode 0x00 is sent as P1.
	 */
	public ResetDeviceCommand() {
		super();
		initialise((byte) 0x00);
	}
	
	public ResetDeviceCommand(byte mode) {
		super();
		initialise(mode);
	}
	
	private void initialise(byte mode) {
		setCla((byte) 0xD0);
		setIns((byte) 0x00);
		setP1(mode);
		setP2((byte) 0x00);
		name = "RESET DEVICE";
	}
	
	@Override
	protected byte[] getData() throws UnsupportedEncodingException {
		// A null deviceName means no data field; otherwise the name is sent as US-ASCII bytes.
		return null == deviceName ? null : deviceName.getBytes("US-ASCII");
	}
	
	/**
	 * hardReset and softReset overwrite whatever mode the constructor set in P1.
	 */
	public void hardReset() {
		setP1((byte) 0x01);
	}
	
	public void softReset() {
		setP1((byte) 0x02);
	}
}
