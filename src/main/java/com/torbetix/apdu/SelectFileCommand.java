package com.torbetix.apdu;

import java.io.UnsupportedEncodingException;

import com.torbetix.core.Frame;

/**
 * The SELECT FILE command selects a file by name; the name is sent as
 * US-ASCII.
 */
public class SelectFileCommand extends Frame {

	/**
	 * Starts empty, so by default getData gives an empty array rather than null.
	 */
	protected String fileName = "";

	public SelectFileCommand() {
		super();
		setCla((byte) 0x00);
		setIns((byte) 0xA4);
		setP1((byte) 0x00);
		setP2((byte) 0x00);
		name = "SELECT FILE";
	}

	/**
	 * Passing null here makes getData throw NullPointerException.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	protected byte[] getData() throws UnsupportedEncodingException {
		return fileName.getBytes("US-ASCII");
	}

	/**
	 * The record number is sent as P1, replacing the initial 0x00.
	 */
	public void setRecordNumber(byte recordNumber) {
		setP1(recordNumber);
	}

}
