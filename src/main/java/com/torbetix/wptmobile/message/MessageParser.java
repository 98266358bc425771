/*
 * Turns newline-separated "id=value" lines into a Transaction. Only the numeric ids it knows set a
 * field, and anything else is passed over.
 */
package com.torbetix.wptmobile.message;

import java.util.StringTokenizer;

/**
 * Reads an outgoing "id=value" message, as written by TransactionMessage.toMessage, back into a
 * Transaction.
 */
public class MessageParser {

	/**
	 * @param data the message lines
	 * @return the transaction holding the fields of the message
	 * @throws MessageException when an identifier or a numeric value is not a number
	 */
	public Transaction parse(String data) throws MessageException {

		// The level is always TYPE_NONE, whatever the message holds; fields the message lacks keep
		// the Transaction's declared defaults.
		Transaction txn = new Transaction(Transaction.TYPE_NONE);
		StringTokenizer lines = new StringTokenizer(data, "\n");

		while (lines.hasMoreTokens()) {

			String line = lines.nextToken();
			int index = line.indexOf('=');

			// A line without '=' is skipped, not reported.
			if (index < 0) {
				continue;
			}

			// Only the first '=' splits, so "98=a=b" gives the description "a=b". Text values keep
			// their spaces; only numeric values are trimmed.
			String value = line.substring(index + 1);

			try {
				// An unknown numeric id is ignored, but an id that is not a number throws
				// MessageException. A repeated id overwrites the earlier value.
				switch (Integer.parseInt(line.substring(0, index).trim())) {
					case 1:
						txn.setFlags(Integer.parseInt(value.trim()));
						break;
					case 2:
						txn.setStatus(Integer.parseInt(value.trim()));
						break;
					case 3:
						txn.setEntryMode(Integer.parseInt(value.trim()));
						break;
					case 12:
						txn.setZone(value);
						break;
					case 13:
						txn.setLanguage(value);
						break;
					case 21:
						txn.setErrorCode(Integer.parseInt(value.trim()));
						break;
					case 22:
						txn.setCardholderName(value);
						break;
					case 23:
						txn.setAuthorisationCode(value);
						break;
					case 65:
						txn.setAid(value);
						break;
					case 81:
						txn.setPinTries(Integer.parseInt(value.trim()));
						break;
					case 82:
						txn.setPinKey(value);
						break;
					case 98:
						txn.setDescription(value);
						break;
					default:
						break;
				}
			} catch (NumberFormatException e) {
				throw new MessageException("Invalid input: " + e);
			}
		}

		return txn;

	}

}
