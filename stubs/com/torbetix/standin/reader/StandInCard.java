/*
 * Stand-in card reader: a payment card the stand-in reader is presented with, inserted (chip) or
 * tapped (contactless). It holds its PAN, expiry, application, its own key and transaction counter,
 * and the PIN it accepts, and computes its cryptograms from the transaction data it is given.
 * The cardholder keys the card's own PIN unless enteredPin sets another one.
 */
package com.torbetix.standin.reader;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInCard {
	/** How the card is presented. */
	public enum Entry { CHIP, CONTACTLESS }

	final Entry entry;
	final String pan;
	final String expiry;
	final String pin;
	String enteredPin;
	String label = "VISA CREDIT";
	String aid = "A0000000031010";
	int pinTries = 3;
	private int atc;
	private final byte[] key = new byte[16];

	private StandInCard(Entry entry, String pan, String expiryYymm, String pin) {
		if (pan == null || !pan.matches("\\d{12,19}"))
			throw new IllegalArgumentException("PAN must be 12 to 19 digits");
		if (expiryYymm == null || !expiryYymm.matches("\\d{2}(0[1-9]|1[0-2])"))
			throw new IllegalArgumentException("expiry must be YYMM");
		this.entry = entry;
		this.pan = pan;
		this.expiry = expiryYymm;
		this.pin = pin;
		this.enteredPin = pin;
		new SecureRandom().nextBytes(key);
	}

	/** A chip card that is inserted; pin null means a card without PIN (no CVM). */
	public static StandInCard chip(String pan, String expiryYymm, String pin) {
		return new StandInCard(Entry.CHIP, pan, expiryYymm, pin);
	}

	/** A contactless card that is tapped. */
	public static StandInCard contactless(String pan, String expiryYymm, String pin) {
		return new StandInCard(Entry.CONTACTLESS, pan, expiryYymm, pin);
	}

	/** The PIN the cardholder keys on the PIN pad for this card. */
	public StandInCard enteredPin(String keyed) {
		this.enteredPin = keyed;
		return this;
	}

	/** Application label (tag 50) and AID (tag 84/9F06, hex). */
	public StandInCard application(String label, String aidHex) {
		this.label = label;
		this.aid = aidHex;
		return this;
	}

	public Entry getEntry() {
		return entry;
	}

	public int getAtc() {
		return atc;
	}

	/** Offline PIN check as the chip makes it: a wrong PIN uses up one try. */
	boolean verifyPin(String keyed) {
		if (pinTries <= 0)
			return false;
		if (pin != null && pin.equals(keyed)) {
			pinTries = 3;
			return true;
		}
		pinTries--;
		return false;
	}

	int nextAtc() {
		return ++atc;
	}

	String maskedPan() {
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++)
			sb.append('*');
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}

	/** Track 2 equivalent data (tag 57 layout), with the middle PAN digits as F when masked. */
	byte[] track2(boolean masked) {
		StringBuilder sb = new StringBuilder();
		sb.append(masked ? maskedPan().replace('*', 'F') : pan);
		sb.append('D').append(expiry).append("201").append("0000000");
		if (sb.length() % 2 != 0)
			sb.append('F');
		return Hex.decode(sb.toString());
	}

	/** Last day of the expiry month as YYMMDD BCD (tag 5F24). */
	byte[] expiryDate() {
		int yy = Integer.parseInt(expiry.substring(0, 2));
		int mm = Integer.parseInt(expiry.substring(2, 4));
		int dd = java.time.YearMonth.of(2000 + yy, mm).lengthOfMonth();
		return Hex.decode(expiry + String.format("%02d", dd));
	}

	/** Application cryptogram: the card's MAC over the data the terminal gave it. */
	byte[] cryptogram(byte cid, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(cid);
			mac.update(data);
			mac.update((byte) (atc >> 8));
			mac.update((byte) atc);
			byte[] full = mac.doFinal();
			byte[] ac = new byte[8];
			System.arraycopy(full, 0, ac, 0, 8);
			return ac;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	byte[] labelBytes() {
		return label.getBytes(StandardCharsets.ISO_8859_1);
	}
}
