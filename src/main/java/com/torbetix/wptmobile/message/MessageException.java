/*
 * Checked exception that carries only a message, so callers of MessageParser.parse must catch or
 * declare it.
 */
package com.torbetix.wptmobile.message;

/**
 * Thrown when an incoming "id=value" message cannot be parsed.
 */
public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}

}
