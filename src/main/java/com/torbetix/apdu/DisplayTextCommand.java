package com.torbetix.apdu;

import java.io.UnsupportedEncodingException;

import com.torbetix.core.Frame;

/**
 * This very simple command can be sent from host to terminal to display text.
 * The text is sent in the WINDOWS-1252 encoding.
 */
public class DisplayTextCommand extends Frame {

	protected String text;
	/**
	 * Both initialisers set this to 0x01 and send it as P2, so P2 starts as 0x01 in every
	 * constructor.
	 */
	byte displayMode;

	public DisplayTextCommand() {
		super();
		text = new String();
		initialise();
	}

	public DisplayTextCommand(String text) {
		super();
		this.text = text;
		initialise();
	}

	/**
	 * The mode byte goes to P1, not P2; the other constructors send P1 = 0x01.
	 */
	public DisplayTextCommand(String text, byte mode) {
		super();
		this.text = text;
		initialise(mode);
	}

	private void initialise() {
		displayMode = 0x01;
		setCla((byte) 0xD2);
		setIns((byte) 0x01);
		setP1((byte) 0x01);
		setP2(displayMode);
		name = "DISPLAY TEXT";
	}

	private void initialise(byte mode) {
		displayMode = 0x01;
		setCla((byte) 0xD2);
		setIns((byte) 0x01);
		setP1(mode);
		setP2(displayMode);
		name = "DISPLAY TEXT";
	}

	@Override
	protected byte[] getData() throws UnsupportedEncodingException {
		// The empty text from the no-argument constructor gives an empty array, not null. A null
		// text throws NullPointerException here.
		return this.text.getBytes("WINDOWS-1252");
	}
}
