/*
 * Builds and protects EVT request data. sign joins the request id, key, message type and MAC date,
 * and returns their HMAC-SHA512, keyed by that same key, as uppercase hex; generateRequestId
 * supplies fresh ids. maskSensitiveData overwrites the text of listed XML elements with 'X'.
 * encryptField and decryptField share one lazily built CryptoHelper and read the Android context
 * from ServiceConfig on each call.
 */
package com.torbetix.evt.util;

import android.content.Context;

import com.torbetix.crypto.CryptoHelper;
import com.torbetix.evt.webservice.ServiceConfig;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MessageSigner {

	private final String macAlgorithm = "HmacSHA512";
	private final String charsetName = "ASCII";
	private final String timeZoneId = "UTC";
	private CryptoHelper ciperHelper = null;
	public Context mContext;
	public static MessageSigner instance = null;

	public MessageSigner() {
	}

	/**
	 * Lazily creates the shared instance; the instanceof test is false only while the field is
	 * null.
	 */
	public static MessageSigner getInstance() {
		if (!(instance instanceof MessageSigner))
			instance = new MessageSigner();
		return instance;
	}

	private String hmacSha512Hex(String data, String key)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException {
		// The ASCII bytes of the key string are the MAC key, and the 64-byte digest becomes 128
		// hex characters.
		SecretKeySpec signingKey = new SecretKeySpec(
				key.getBytes(charsetName), macAlgorithm);
		Mac mac = Mac.getInstance(macAlgorithm);
		mac.init(signingKey);
		byte bytes[] = mac.doFinal(data.getBytes(charsetName));
		return toHex(bytes);
	}

	private String toHex(byte bytes[]) {
		StringBuffer hexBuf = new StringBuffer();
		for (byte b : bytes) {
			appendHexByte(b, hexBuf);
		}

		return hexBuf.toString();
	}

	private void appendHexByte(byte b, StringBuffer hexBuf) {
		char DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// Masking before the shift keeps sign extension out: byte -1 widens to 0xFFFFFFFF, & 0xf0
		// gives 0xF0, and >> 4 gives 15, so 'F' and then 'F' are appended.
		hexBuf.append(DIGITS[(b & 0xf0) >> 4]);
		hexBuf.append(DIGITS[b & 0xf]);
	}

	private String concatFields(String requestId, String messageType,
			String macDate, String key) throws Exception {
		// All four parts must be non-null and non-blank, or an Exception is thrown before any MAC
		// work.
		if (requestId == null || requestId.trim().length() == 0
				|| messageType == null || messageType.trim().length() == 0
				|| macDate == null || macDate.trim().length() == 0
				|| key == null || key.trim().length() == 0) {
			throw new Exception("Madatory fields not present");
		} else {
			StringBuffer sb = new StringBuffer();
			// The order is requestId, key, messageType, macDate; for example "r1", "k", "T", "D"
			// gives "r1kTD".
			sb.append(requestId).append(key).append(messageType)
					.append(macDate);
			return sb.toString();
		}
	}

	/**
	 * Only lowercase 'c', 'd' and 'p' map, to 3, 2 and 1; any other character gives -1.
	 */
	public int getCodeValue(char EntryMode) {
		int iValue = -1;
		switch (EntryMode) {
		case 'c':
			iValue = 3;
			break;

		case 'd':
			iValue = 2;
			break;

		case 'p':
			iValue = 1;
			break;
		}
		return iValue;
	}

	/**
	 * Replaces the text content of sensitive XML elements with 'X'; for
	 * ids and the PAN the last four characters stay visible.
	 */
	public String maskSensitiveData(String body) {
		char[] charBody = null;
		int indexStart = 0, indexEnd = 0;
		boolean flag = false;
		int countToTruncate = 0;
		boolean maskChars = false;

		if (null != body && body.length() > 0) {
			charBody = body.toCharArray();
			for (int i = 0; i < charBody.length; i++) {
				// On '<', tagEnd advances until it sits on the next '>', so indexStart..indexEnd
				// spans the tag name and scanning resumes after the '>'.
				if ('<' == charBody[i]) {
					indexStart = i + 1;
					int tagEnd = i;
					for (; i < charBody.length; i++) {
						if ('>' == charBody[tagEnd + 1]) {
							tagEnd++;
							flag = true;
							indexEnd = tagEnd;
							break;
						}
						tagEnd++;
					}
					i = tagEnd;
				} else if (true == flag) {
					// Every text character after a tag re-reads the last tag name, and a listed
					// name adds one to the count of characters to overwrite.
					String stringToEvaluate = body.substring(indexStart,
							indexEnd);

					if (null != stringToEvaluate && stringToEvaluate.length() > 0) {

						if (stringToEvaluate.equalsIgnoreCase("CardDetails")
								|| stringToEvaluate.equalsIgnoreCase("PAN")
								|| stringToEvaluate.equalsIgnoreCase("ExpDate")
								|| stringToEvaluate
										.equalsIgnoreCase("Track2")
								|| stringToEvaluate
										.equalsIgnoreCase("CHDKSN")
								|| stringToEvaluate
										.equalsIgnoreCase("CHDEncryptionData")
								|| stringToEvaluate.equalsIgnoreCase("TID")
								|| stringToEvaluate.equalsIgnoreCase("MID")
								|| stringToEvaluate
										.equalsIgnoreCase("ReceiptDestination")

								|| stringToEvaluate
										.equalsIgnoreCase("MerchantId")
								|| stringToEvaluate
										.equalsIgnoreCase("TerminalId")
								|| stringToEvaluate
										.equalsIgnoreCase("destinationValue")
								|| stringToEvaluate
										.equalsIgnoreCase("SubscripAccId")

								|| stringToEvaluate.equalsIgnoreCase("CVV")
								|| stringToEvaluate
										.equalsIgnoreCase("cardNumber")){
							maskChars = true;
							countToTruncate++;
						}
					}
					// When the next character opens a tag, the counted run ending at i is
					// overwritten: <PAN>1234567890</PAN> counts 10, j runs 4..9, and the text
					// becomes XXXXXX7890. SubscripAccId keeps four characters only when it is
					// longer than four, and other names are overwritten fully.
					if ('<' == charBody[i + 1] && maskChars) {
						if (stringToEvaluate != null && stringToEvaluate.length() > 0
								&& (stringToEvaluate.equalsIgnoreCase("TID") || 
									stringToEvaluate.equalsIgnoreCase("MID") || stringToEvaluate.equalsIgnoreCase("MerchantId") || 
									stringToEvaluate.equalsIgnoreCase("TerminalId") ||
									(stringToEvaluate.equalsIgnoreCase("SubscripAccId") && countToTruncate > 4) ||
									stringToEvaluate.equalsIgnoreCase("PAN"))) {
							for (int j = 4; j < countToTruncate; j++)
							{
								charBody[i - j] = 'X';
							}
						}
						else
						{
							for (int j = 0; j < countToTruncate; j++)
							{
								charBody[i - j] = 'X';
							}
						}
						countToTruncate = 0;
					}
				}
			}
		}
		return new String(charBody);
	}

	public String encryptField(String data, int iEntryFlag) {
		String encryptedData = null;
		// The context is read again on every call, but the helper is built only once, here from
		// the application context. A blank input, a negative flag or an exception from encrypt
		// gives null.
		mContext = ServiceConfig.getInstance().getContext();
		if (mContext != null && ciperHelper == null) {
			ciperHelper = new CryptoHelper(mContext.getApplicationContext());
		}
		if (data != null && data.trim().length() > 0 && iEntryFlag >= 0) {
			try {
				encryptedData = ciperHelper.encrypt(data, iEntryFlag);
			} catch (Exception e) {
			}
		}
		return encryptedData;
	}

	public String sign(String requestId, String messageType, String macDate,
			String key) throws Exception {
		return hmacSha512Hex(concatFields(requestId, messageType, macDate, key),
				key);
	}

	public String generateRequestId() {
		StringBuffer requestId = new StringBuffer();
		GregorianCalendar currentTime = new GregorianCalendar();
		currentTime.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		String uuid = UUID.randomUUID().toString();
		// The id is the UUID's 32 hex digits with the dashes removed, followed by the current
		// epoch milliseconds.
		requestId.append(uuid.replaceAll("-", "")).append(
				currentTime.getTimeInMillis());
		return requestId.toString();
	}

	public String decryptField(String sEncrypteddata, int iEntryFlag) {
		String sclearData = null;
		// Works like encryptField, but if this call builds the shared helper, it passes the
		// context itself rather than its application context; failures give null.
		mContext = ServiceConfig.getInstance().getContext();
		if (mContext != null && ciperHelper == null) {
			ciperHelper = new CryptoHelper(mContext);
		}
		if (sEncrypteddata != null && sEncrypteddata.trim().length() > 0
				&& iEntryFlag >= 0) {
			try {
				sclearData = ciperHelper.decrypt(sEncrypteddata, iEntryFlag);
			} catch (Exception e) {
			}
		}
		return sclearData;
	}
}
