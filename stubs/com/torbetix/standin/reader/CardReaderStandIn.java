/*
 * Stand-in card reader: a plain stand-in for the Bluetooth card reader / PIN pad the app drives.
 * It sits at the far end of an RFCOMM link (channel 1), reads the host's command frames
 * (01 00 LEN CLA INS P1 P2 [Lc data] [Le] LRC) and answers each one in the reader's framing
 * (NAD PCB LEN body LRC, chained when the body passes 254 bytes, the body ending in SW1 SW2), from
 * what the command carries and its own state: the files it holds and was sent (SELECT FILE,
 * STREAM BINARY, READ BINARY), its P2PE keys (initialise, key files, import), its clock and
 * display, the card it is presented with (inserted chip or tapped contactless card, with the PIN
 * the card accepts) and the transaction the host started and continues with the host's answer.
 * It depends on the JDK only; the Robolectric glue that puts it behind a BluetoothSocket lives
 * with the tests.
 */
package com.torbetix.standin.reader;

import com.torbetix.standin.bluetooth.BluetoothStandIn;
import com.torbetix.standin.bluetooth.BytePipe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardReaderStandIn implements BluetoothStandIn {
	/** The RFCOMM channel the reader serves. */
	public static final int CHANNEL = 1;

	private static final int SW_OK = 0x9000;
	private static final int SW_WRONG_LENGTH = 0x6700;
	private static final int SW_WRONG_DATA = 0x6A80;
	private static final int SW_FILE_NOT_FOUND = 0x6A82;
	private static final int SW_WRONG_OFFSET = 0x6B00;
	private static final int SW_NO_CURRENT_FILE = 0x6986;
	private static final int SW_CONDITIONS = 0x6985;
	private static final int SW_INS_UNKNOWN = 0x6D00;
	private static final int SW_CLA_UNKNOWN = 0x6E00;
	/** Reader status words: SW1 9F, SW2 says what happened. */
	private static final int SW_WRONG_STATE = 0x9F21;
	private static final int SW_NO_CARD = 0x9F23;
	private static final int SW_NO_KEYS = 0x9F40;
	private static final int SW_CANCELLED = 0x9F41;
	private static final int SW_TIMEOUT = 0x9F42;
	private static final int SW_USE_CHIP = 0x9FC3;
	private static final int SW_CARD_TAPPED = 0x9FC2;

	private static final Charset DISPLAY_CHARSET = Charset.forName("windows-1252");
	private static final Set<String> APPROVED_ARC =
			new HashSet<String>(Arrays.asList("00", "08", "10", "11"));

	private final String name;
	private final String address;
	private final String serial;
	private final String osVersion = "7-15";
	private final String mpiVersion = "1-53";
	private final String hardware = "V3.1";
	private final String contactlessVersion = "1-06";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final List<String> commandLog = Collections.synchronizedList(new ArrayList<String>());
	private final ArrayDeque<String> keyed = new ArrayDeque<String>();
	/** Frames waiting for a quiet line: card events (unsolicited) and the answer to a tap. */
	private final ArrayDeque<Object[]> pendingEvents = new ArrayDeque<Object[]>();

	private String selectedFile;
	private String display = "";
	private long clockOffsetSeconds;
	private int cardEventMask = 0x0B;

	private boolean p2peInitialised;
	private KeyPair keyLoadPair;
	private final Set<String> filesSinceInitialise = new HashSet<String>();
	private byte[] keyMaterial;
	private byte[] ksnBase;
	private int ksnCounter;

	private StandInCard card;
	private boolean inserted;
	private long terminalCurrency = 826;
	private long terminalCountry = 826;
	private long contactlessCvmLimit = 3000;

	private Transaction transaction;
	private Link link;

	/** A reader named "TORBETIX 0001" with P2PE keys loaded at the factory. */
	public CardReaderStandIn() {
		this("TORBETIX 0001", "00:1B:AD:00:00:01", "123-456-789", true);
	}

	public CardReaderStandIn(String name, String address, String serial, boolean factoryKeys) {
		this.name = name;
		this.address = address;
		this.serial = serial;
		files.put("prod-sign.crt", pem("PUBLIC KEY", newKeyPair().getPublic().getEncoded()));
		files.put("terminal.crt", pem("PUBLIC KEY", newKeyPair().getPublic().getEncoded()));
		if (factoryKeys) {
			keyMaterial = sha256(("factory" + serial).getBytes(StandardCharsets.US_ASCII));
			ksnBase = initialKsn();
		}
	}

	// ----------------------------------------------------------------- what a test or host sees

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAddress() {
		return address;
	}

	public synchronized String getDisplay() {
		return display;
	}

	public synchronized boolean hasKeys() {
		return keyMaterial != null;
	}

	public synchronized byte[] getFile(String fileName) {
		byte[] f = files.get(fileName);
		return f == null ? null : f.clone();
	}

	public synchronized Set<String> getFileNames() {
		return new HashSet<String>(files.keySet());
	}

	/** Names of the commands received, in order (e.g. "P2PE STATUS", "START TRANSACTION"). */
	public List<String> getCommandLog() {
		synchronized (commandLog) {
			return new ArrayList<String>(commandLog);
		}
	}

	/** Transaction amount in minor units the last START carried, or -1. */
	public synchronized long getTransactionAmount() {
		return transaction == null ? -1 : transaction.amount;
	}

	/**
	 * The cardholder presents a card: a chip card goes in when the reader asks for a card (or at
	 * once if it already shows such a prompt); a contactless card is read at once when a
	 * contactless transaction waits for a tap, and tapped at a card prompt is reported to the host.
	 */
	public synchronized void presentCard(StandInCard newCard) {
		if (inserted)
			removeCard();
		card = newCard;
		boolean waitingForTap = transaction != null && transaction.waitingForTap;
		if (newCard.entry == StandInCard.Entry.CONTACTLESS && waitingForTap) {
			tap();
		} else if (newCard.entry == StandInCard.Entry.CHIP && waitingForTap) {
			// Shown to a contactless reading that wants a tap: the reader asks for the chip.
			transaction = null;
			pendingEvents.add(new Object[] {body(null, SW_USE_CHIP), false});
		} else if (newCard.entry == StandInCard.Entry.CHIP && asksForCard(display)) {
			insert();
		} else if (asksForCard(display)) {
			// Tapped at a card prompt: the reader reports the card in its field, for the host to
			// start a contactless transaction with the amount.
			pendingEvents.add(new Object[] {body(null, SW_CARD_TAPPED), false});
		}
	}

	/** The cardholder takes the card out; an inserted chip card reports its removal. */
	public synchronized void removeCard() {
		if (inserted) {
			inserted = false;
			if (cardEventMask != 0)
				pendingEvents.add(new Object[] {body(Tlv.template(0xE1, Tlv.of(0x48, new byte[] {0, 0})), SW_OK), true});
		}
		card = null;
	}

	/** What the cardholder keys on the PIN pad for the next GET NUMERIC DATA: "12.50", "ENTER" or "CANCEL". */
	public synchronized void keyIn(String entry) {
		keyed.add(entry);
	}

	/** Stores a file as if it had been loaded on the reader. */
	public synchronized void putFile(String fileName, byte[] content) {
		files.put(fileName, content.clone());
	}

	// ----------------------------------------------------------------------------- the RFCOMM link

	/** The reader is reached on its channel alone, through no service record. */
	@Override
	public int channelFor(UUID service) {
		return -1;
	}

	/**
	 * Opens the reader's end of an RFCOMM connection. A second connection takes the place of the
	 * first. The reader serves channel 1 only.
	 */
	@Override
	public synchronized Link connect(int channel) throws IOException {
		if (channel != CHANNEL)
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
		if (link != null)
			link.close();
		pendingEvents.clear();
		link = new Link();
		Thread t = new Thread(link, "card-reader-stand-in");
		t.setDaemon(true);
		t.start();
		return link;
	}

	/** One RFCOMM connection: host to reader and reader to host byte streams, served by a thread. */
	public final class Link implements Runnable, BluetoothStandIn.Link {
		private final BytePipe toReader = new BytePipe();
		private final BytePipe toHost = new BytePipe();

		/** What the host reads. */
		public InputStream getInputStream() {
			return toHost.inputStream();
		}

		/** What the host writes. */
		public OutputStream getOutputStream() {
			return toReader.outputStream();
		}

		public boolean isOpen() {
			return !toReader.isClosed() && !toHost.isClosed();
		}

		public void close() {
			toReader.close();
			toHost.close();
		}

		@Override
		public void run() {
			try {
				while (isOpen()) {
					byte[] frame = readFrame();
					if (frame == null) {
						idle();
						continue;
					}
					byte[] raw = null;
					if ((frame[3] & 0xFF) == 0x00 && (frame[4] & 0xFF) == 0xD7) {
						// A STREAM BINARY header is followed by its data, unframed.
						int length = streamLength(frame);
						if (length > 0) {
							raw = new byte[length];
							if (toReader.read(raw, 0, length, 30000) == 0)
								raw = null;
						}
					}
					handle(this, frame, raw);
				}
			} catch (IOException e) {
				// The host closed the socket.
			} finally {
				close();
			}
		}

		/** A whole, LRC-checked command frame, or null when nothing came in for a while. */
		private byte[] readFrame() throws IOException {
			byte[] head = new byte[3];
			if (toReader.read(head, 0, 1, 100) == 0)
				return null;
			if (head[0] != 0x01)
				return null;
			if (toReader.read(head, 1, 2, 2000) == 0)
				return null;
			int len = head[2] & 0xFF;
			byte[] frame = new byte[3 + len + 1];
			System.arraycopy(head, 0, frame, 0, 3);
			if (toReader.read(frame, 3, len + 1, 2000) == 0)
				return null;
			byte lrc = 0;
			for (byte b : frame)
				lrc ^= b;
			if (lrc != 0 || len < 4)
				return null;
			return frame;
		}

		/** Sends a body as one or more blocks, each written in one piece. */
		void send(byte[] body, boolean unsolicited) throws IOException {
			int off = 0;
			do {
				int n = Math.min(254, body.length - off);
				boolean more = off + n < body.length;
				byte[] block = new byte[n + 4];
				block[0] = 0x01;
				block[1] = (byte) ((unsolicited ? 0x40 : 0x00) | (more ? 0x01 : 0x00));
				block[2] = (byte) n;
				System.arraycopy(body, off, block, 3, n);
				byte lrc = 0;
				for (int i = 0; i < n + 3; i++)
					lrc ^= block[i];
				block[n + 3] = lrc;
				toHost.write(block, 0, block.length);
				off += n;
			} while (off < body.length);
		}

		/** Quiet line: send the card events waiting, and time out a tap that never came. */
		private void idle() throws IOException {
			synchronized (CardReaderStandIn.this) {
				if (toReader.available() > 0)
					return;
				while (!pendingEvents.isEmpty()) {
					Object[] event = pendingEvents.poll();
					send((byte[]) event[0], (Boolean) event[1]);
				}
				if (transaction != null && transaction.waitingForTap
						&& System.currentTimeMillis() > transaction.tapDeadline) {
					transaction = null;
					send(body(null, SW_TIMEOUT), false);
				}
			}
		}
	}

	// -------------------------------------------------------------------------------- commands

	private static int streamLength(byte[] frame) {
		Command c = new Command(frame);
		Tlv header = Tlv.parseTemplate(c.data, 0xE0);
		if (header == null)
			return 0;
		long len = unsigned(header.bytes(0xDFA302));
		return len < 0 ? 0 : (int) len;
	}

	private synchronized void handle(Link from, byte[] frame, byte[] raw) throws IOException {
		Command c = new Command(frame);
		byte[] reply;
		switch (c.cla) {
			case 0xD0:
				reply = system(c);
				break;
			case 0xD2:
				reply = peripheral(c);
				break;
			case 0xDE:
				reply = emv(c);
				break;
			case 0xEE:
				reply = p2pe(c);
				break;
			case 0x00:
				reply = fileCommand(c, raw);
				break;
			default:
				log(String.format("CLA %02X", c.cla));
				reply = body(null, SW_CLA_UNKNOWN);
		}
		if (reply != null && from == link)
			from.send(reply, false);
	}

	private byte[] system(Command c) {
		switch (c.ins) {
			case 0x00:
				log("RESET DEVICE");
				// Any reset drops the transaction in progress; files and keys stay.
				transaction = null;
				selectedFile = null;
				if (c.p1 != 0)
					display = "";
				return body(deviceIdentity(), SW_OK);
			case 0x01:
				log("GET CONFIGURATION");
				Tlv config = Tlv.template(0xE1,
						component("OS", osVersion), component("MPI", mpiVersion));
				for (Map.Entry<String, byte[]> f : files.entrySet())
					config.add(component(f.getKey(), Hex.encode(md5(f.getValue())).substring(0, 8)));
				return body(config, SW_OK);
			case 0x02:
				log("GET DEVICE INFO");
				return body(Tlv.template(0xE1,
						component("Contactless", contactlessVersion),
						component("Hardware", hardware),
						component("Sound", "1")), SW_OK);
			case 0x10:
				log("SYSTEM CLOCK");
				return clock(c);
			case 0x60:
				log("CARD STATUS");
				cardEventMask = c.p1;
				return body(Tlv.template(0xE1, Tlv.of(0x48, cardStatus())), SW_OK);
			case 0x61:
				log("KEYBOARD STATUS");
				return body(null, SW_OK);
			case 0xFF:
				log("ABORT");
				// A transaction waiting for a card is dropped without an answer of its own.
				transaction = null;
				return body(null, SW_OK);
			default:
				log(String.format("D0 %02X", c.ins));
				return body(null, SW_INS_UNKNOWN);
		}
	}

	private byte[] clock(Command c) {
		if (c.data.length == 0) {
			LocalDateTime now = deviceTime();
			return body(Tlv.template(0xE1,
					Tlv.of(0x9A, Hex.toBcd(now.getYear() % 100 * 10000L + now.getMonthValue() * 100 + now.getDayOfMonth(), 3)),
					Tlv.of(0x9F21, Hex.toBcd(now.getHour() * 10000L + now.getMinute() * 100 + now.getSecond(), 3))), SW_OK);
		}
		Tlv t = Tlv.parseTemplate(c.data, 0xE0);
		LocalDateTime set = t == null ? null : dateTime(t.bytes(0x9A), t.bytes(0x9F21));
		if (set == null)
			return body(null, SW_WRONG_DATA);
		clockOffsetSeconds = ChronoUnit.SECONDS.between(LocalDateTime.now(), set);
		return body(null, SW_OK);
	}

	private byte[] peripheral(Command c) {
		switch (c.ins) {
			case 0x01:
				log("DISPLAY TEXT");
				display = new String(c.data, DISPLAY_CHARSET);
				if (card != null && card.entry == StandInCard.Entry.CHIP && !inserted && asksForCard(display))
					insert();
				return body(null, SW_OK);
			case 0x04:
				log("GET NUMERIC DATA");
				String entry = keyed.poll();
				if (entry == null)
					return body(null, SW_TIMEOUT);
				if (entry.equalsIgnoreCase("CANCEL"))
					return body(Tlv.template(0xE1, Tlv.of(0xDFA205, new byte[] {0x1B})), SW_OK);
				if (entry.equalsIgnoreCase("ENTER"))
					return body(Tlv.template(0xE1, Tlv.of(0xDFA205, new byte[] {0x0D})), SW_OK);
				return body(Tlv.template(0xE1, Tlv.of(0xDFA208, entry)), SW_OK);
			default:
				log(String.format("D2 %02X", c.ins));
				return body(null, SW_INS_UNKNOWN);
		}
	}

	// ------------------------------------------------------------------------------ transactions

	private byte[] emv(Command c) {
		Tlv e0 = Tlv.parseTemplate(c.data, 0xE0);
		switch (c.ins) {
			case 0xD1:
				log("START TRANSACTION");
				if (e0 == null)
					return body(null, SW_WRONG_DATA);
				if (keyMaterial == null)
					return body(null, SW_NO_KEYS);
				Transaction chip = Transaction.from(e0, terminalCurrency);
				if (chip == null)
					return body(null, SW_WRONG_DATA);
				if (card == null || !inserted)
					return body(null, SW_NO_CARD);
				transaction = chip;
				return readCard(StandInCard.Entry.CHIP);
			case 0xC1:
				log("START CONTACTLESS TRANSACTION");
				if (e0 == null)
					return body(null, SW_WRONG_DATA);
				if (keyMaterial == null)
					return body(null, SW_NO_KEYS);
				Transaction ctls = Transaction.from(e0, terminalCurrency);
				if (ctls == null)
					return body(null, SW_WRONG_DATA);
				byte[] text = e0.bytes(0x80);
				if (text != null)
					display = new String(text, DISPLAY_CHARSET);
				transaction = ctls;
				if (card != null && card.entry == StandInCard.Entry.CHIP) {
					transaction = null;
					return body(null, SW_USE_CHIP);
				}
				if (card == null) {
					// The answer comes when a card is tapped, or as a timeout.
					ctls.waitingForTap = true;
					ctls.tapDeadline = System.currentTimeMillis() + 30000;
					return null;
				}
				return readCard(StandInCard.Entry.CONTACTLESS);
			case 0xD2:
				log("CONTINUE TRANSACTION");
				return continueTransaction(e0);
			default:
				log(String.format("DE %02X", c.ins));
				return body(null, SW_INS_UNKNOWN);
		}
	}

	private void tap() {
		transaction.waitingForTap = false;
		byte[] reply = readCard(StandInCard.Entry.CONTACTLESS);
		pendingEvents.add(new Object[] {reply, false});
	}

	/** Card read, cardholder verification and first cryptogram: E4 online request, or E5. */
	private byte[] readCard(StandInCard.Entry entry) {
		Transaction t = transaction;
		t.card = card;
		t.ksn = nextKsn();
		t.sred = encrypt(card.track2(false), t.ksn);
		t.un = new byte[4];
		random.nextBytes(t.un);
		t.tvr = new byte[5];
		if (entry == StandInCard.Entry.CHIP && t.type == 0x20) {
			// A refund (9C 20) is not decided by the card: the reader reads it and hands the
			// decision to the host (E2) with the card data, and the transaction ends here.
			t.cvmResults = new byte[] {0x3F, 0x00, 0x00};
			t.atc = card.nextAtc();
			transaction = null;
			return body(cardData(0xE2, t, (byte) 0x00), SW_OK);
		}
		boolean verified = true;
		if (entry == StandInCard.Entry.CHIP && card.pin != null) {
			verified = card.verifyPin(card.enteredPin);
			t.cvmResults = verified ? new byte[] {0x01, 0x00, 0x02} : new byte[] {0x01, 0x00, 0x01};
			t.cvmStatus = (byte) (verified ? 0x02 : 0x05);
			if (!verified) {
				t.tvr[2] |= (byte) 0x80;
				if (card.pinTries == 0)
					t.tvr[2] |= 0x20;
			}
		} else if (entry == StandInCard.Entry.CONTACTLESS && card.pin != null
				&& t.amount > contactlessCvmLimit) {
			t.cvmResults = new byte[] {0x02, 0x00, 0x00};
			t.cvmStatus = 0x03;
		} else {
			t.cvmResults = new byte[] {0x1F, 0x00, 0x02};
			t.cvmStatus = 0x00;
		}
		t.atc = card.nextAtc();
		if (!verified) {
			// The card declines offline when the cardholder could not be verified.
			transaction = null;
			return body(cardData(0xE5, t, (byte) 0x00), SW_OK);
		}
		// Floor limit zero: every transaction goes online.
		t.tvr[3] |= (byte) 0x80;
		t.online = true;
		return body(cardData(0xE4, t, (byte) 0x80), SW_OK);
	}

	/** The host's answer: ARC (tag 8A) approved codes give E3 with a TC, any other gives E5. */
	private byte[] continueTransaction(Tlv e0) {
		Transaction t = transaction;
		if (e0 == null)
			return body(null, SW_WRONG_DATA);
		if (t == null || !t.online)
			return body(null, SW_WRONG_STATE);
		if (t.card.entry == StandInCard.Entry.CHIP && (!inserted || card != t.card)) {
			transaction = null;
			return body(null, SW_NO_CARD);
		}
		byte[] arc = e0.bytes(0x8A);
		if (arc == null || arc.length != 2)
			return body(null, SW_WRONG_DATA);
		t.arc = arc;
		if (e0.bytes(0x91) == null)
			t.tvr[4] |= 0x40;
		transaction = null;
		boolean approved = APPROVED_ARC.contains(new String(arc, StandardCharsets.US_ASCII));
		return body(cardData(approved ? 0xE3 : 0xE5, t, (byte) (approved ? 0x40 : 0x00)), SW_OK);
	}

	private Tlv cardData(int template, Transaction t, byte cid) {
		StandInCard c = t.card;
		byte[] aid = Hex.decode(c.aid);
		byte[] aip = {0x1C, 0x00};
		byte[] acData = concat(Hex.toBcd(t.amount, 6), Hex.toBcd(terminalCountry, 2), t.tvr,
				Hex.toBcd(t.currency, 2), t.date, new byte[] {t.type}, t.un, aip);
		byte[] ac = c.cryptogram(cid, t.arc == null ? acData : concat(acData, t.arc));
		byte[] atc = {(byte) (t.atc >> 8), (byte) t.atc};
		Tlv tlv = Tlv.template(template,
				Tlv.of(0xDFAE02, t.sred),
				Tlv.of(0xDFAE03, t.ksn),
				Tlv.of(0xDFAE5A, c.maskedPan()),
				Tlv.of(0xDFAE57, c.track2(true)),
				Tlv.of(0x5F24, c.expiryDate()),
				Tlv.of(0x5F34, new byte[] {0x01}),
				Tlv.of(0x9F26, ac),
				Tlv.of(0x82, aip),
				Tlv.of(0x9F36, atc),
				Tlv.of(0x9F37, t.un),
				Tlv.of(0x95, t.tvr),
				Tlv.of(0x9F10, new byte[] {0x06, 0x01, 0x0A, 0x03, (byte) (cid == (byte) 0x80 ? 0xA0 : 0x60), 0x00, 0x00}),
				Tlv.of(0x9F27, new byte[] {cid}),
				Tlv.of(0x9F34, t.cvmResults),
				Tlv.of(0xDF28, new byte[] {t.cvmStatus}),
				Tlv.of(0x84, aid),
				Tlv.of(0x9F06, aid),
				Tlv.of(0x50, c.labelBytes()),
				Tlv.of(0x5F2A, Hex.toBcd(t.currency, 2)),
				Tlv.of(0x9F1A, Hex.toBcd(terminalCountry, 2)),
				Tlv.of(0x9F02, Hex.toBcd(t.amount, 6)),
				Tlv.of(0x9A, t.date),
				Tlv.of(0x9C, new byte[] {t.type}),
				Tlv.of(0x9F33, new byte[] {(byte) 0xE0, (byte) 0xB8, (byte) 0xC8}),
				Tlv.of(0x9F35, new byte[] {0x22}));
		if (t.arc != null)
			tlv.add(Tlv.of(0x8A, t.arc));
		if (c.entry == StandInCard.Entry.CONTACTLESS)
			tlv.add(Tlv.of(0xDF30, new byte[] {0x00, 0x01})); // read by tap, in EMV mode
		return tlv;
	}

	// ------------------------------------------------------------------------------------ P2PE

	private byte[] p2pe(Command c) {
		switch (c.ins) {
			case 0xE0:
				log("P2PE STATUS");
				int flags = 0x01 | (p2peInitialised ? 0x02 : 0) | (keyMaterial != null ? 0x04 : 0);
				return body(Tlv.template(0xE1, Tlv.of(0xDFAE01, new byte[] {(byte) flags})), SW_OK);
			case 0xE1:
				log("P2PE INITIALISE");
				// A fresh key-load key pair and a suggested initial KSN for the key host.
				keyLoadPair = newKeyPair();
				byte[] iksn = initialKsn();
				random.nextBytes(iksn);
				iksn[0] = (byte) 0xFF;
				iksn[1] = (byte) 0xFF;
				iksn[7] &= (byte) 0xE0;
				iksn[8] = 0;
				iksn[9] = 0;
				files.put("suggested-iksn.txt", Hex.encode(iksn).getBytes(StandardCharsets.US_ASCII));
				files.put("temp-keyload.crt", pem("PUBLIC KEY", keyLoadPair.getPublic().getEncoded()));
				filesSinceInitialise.clear();
				p2peInitialised = true;
				return body(null, SW_OK);
			case 0xE2:
				log("P2PE IMPORT");
				return body(null, importKeys());
			default:
				log(String.format("EE %02X", c.ins));
				return body(null, SW_INS_UNKNOWN);
		}
	}

	/** Takes the key block sent since INITIALISE (a *.rsa file) as the new P2PE key. */
	private int importKeys() {
		if (!p2peInitialised)
			return SW_CONDITIONS;
		byte[] keyBlock = null;
		for (String f : filesSinceInitialise)
			if (f.toLowerCase().endsWith(".rsa") && files.get(f) != null && files.get(f).length > 0)
				keyBlock = files.get(f);
		if (keyBlock == null)
			return SW_CONDITIONS;
		byte[] unwrapped = null;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyLoadPair.getPrivate());
			unwrapped = rsa.doFinal(keyBlock);
		} catch (GeneralSecurityException e) {
			// Not wrapped under the key-load key: the block itself is the key.
		}
		keyMaterial = sha256(unwrapped != null ? unwrapped : keyBlock);
		byte[] suggested = files.get("suggested-iksn.txt");
		String iksn = suggested == null ? "" : new String(suggested, StandardCharsets.US_ASCII).trim();
		ksnBase = iksn.matches("[0-9A-Fa-f]{20}") ? Hex.decode(iksn) : initialKsn();
		ksnCounter = 0;
		p2peInitialised = false;
		return SW_OK;
	}

	private byte[] initialKsn() {
		byte[] h = sha256(serial.getBytes(StandardCharsets.US_ASCII));
		byte[] ksn = new byte[10];
		ksn[0] = (byte) 0xFF;
		ksn[1] = (byte) 0xFF;
		System.arraycopy(h, 0, ksn, 2, 6);
		ksn[7] &= (byte) 0xE0;
		return ksn;
	}

	private byte[] nextKsn() {
		ksnCounter++;
		byte[] ksn = ksnBase.clone();
		ksn[7] = (byte) ((ksn[7] & 0xE0) | ((ksnCounter >> 16) & 0x1F));
		ksn[8] = (byte) (ksnCounter >> 8);
		ksn[9] = (byte) ksnCounter;
		return ksn;
	}

	/** SRED data: the clear track 2 under a key derived from the P2PE key and the KSN. */
	private byte[] encrypt(byte[] clear, byte[] ksn) {
		try {
			byte[] k = Arrays.copyOf(sha256(concat(keyMaterial, ksn)), 24);
			Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
			return des.doFinal(Arrays.copyOf(clear, (clear.length + 7) / 8 * 8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ----------------------------------------------------------------------------------- files

	private byte[] fileCommand(Command c, byte[] raw) {
		switch (c.ins) {
			case 0xA4: {
				log("SELECT FILE");
				String fileName = new String(c.data, StandardCharsets.US_ASCII).trim();
				if (fileName.isEmpty())
					return body(null, SW_WRONG_DATA);
				if ((c.p1 & 0x01) != 0) {
					// Selected for upload: the file starts again empty.
					files.put(fileName, new byte[0]);
				} else if (!files.containsKey(fileName)) {
					selectedFile = null;
					return body(null, SW_FILE_NOT_FOUND);
				}
				selectedFile = fileName;
				int size = files.get(fileName).length;
				return body(Tlv.template(0x6F, Tlv.of(0x81, new byte[] {
						(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size})), SW_OK);
			}
			case 0xB0: {
				log("READ BINARY");
				if (selectedFile == null)
					return body(null, SW_NO_CURRENT_FILE);
				if (c.data.length != 1)
					return body(null, SW_WRONG_LENGTH);
				byte[] f = files.get(selectedFile);
				int offset = ((c.p1 & 0x7F) << 16) | (c.p2 << 8) | (c.data[0] & 0xFF);
				if (offset >= f.length)
					return body(null, SW_WRONG_OFFSET);
				int max = c.le == 0 ? 252 : Math.min(c.le, 252);
				byte[] part = Arrays.copyOfRange(f, offset, Math.min(f.length, offset + max));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(part, 0, part.length);
				out.write(0x90);
				out.write(0x00);
				return out.toByteArray();
			}
			case 0xD7: {
				log("STREAM BINARY");
				if (c.data.length == 0) {
					// No data: the reader reports the MD5 of the selected file.
					if (selectedFile == null)
						return body(null, SW_NO_CURRENT_FILE);
					return body(Tlv.template(0xE1, Tlv.of(0xDFA304, md5(files.get(selectedFile)))), SW_OK);
				}
				Tlv header = Tlv.parseTemplate(c.data, 0xE0);
				long offset = header == null ? -1 : unsigned(header.bytes(0xDFA301));
				long length = header == null ? -1 : unsigned(header.bytes(0xDFA302));
				if (offset < 0 || length < 0 || raw == null || raw.length != length)
					return body(null, SW_WRONG_DATA);
				if (selectedFile == null)
					return body(null, SW_NO_CURRENT_FILE);
				byte[] f = files.get(selectedFile);
				if (f.length < offset + length)
					f = Arrays.copyOf(f, (int) (offset + length));
				System.arraycopy(raw, 0, f, (int) offset, raw.length);
				files.put(selectedFile, f);
				filesSinceInitialise.add(selectedFile);
				return body(null, SW_OK);
			}
			default:
				log(String.format("00 %02X", c.ins));
				return body(null, SW_INS_UNKNOWN);
		}
	}

	// ----------------------------------------------------------------------------------- helpers

	private void insert() {
		inserted = true;
		if (cardEventMask != 0)
			pendingEvents.add(new Object[] {body(Tlv.template(0xE1, Tlv.of(0x48, cardStatus())), SW_OK), true});
	}

	private byte[] cardStatus() {
		return inserted ? new byte[] {0x03, 0x00} : new byte[] {0x00, 0x00};
	}

	private static boolean asksForCard(String text) {
		return text != null && text.toUpperCase().contains("INSERT");
	}

	private Tlv deviceIdentity() {
		return Tlv.template(0xE1,
				Tlv.of(0x9F1E, serial),
				Tlv.template(0xEF, Tlv.of(0xDF0D, "RDR-OS"), Tlv.of(0xDF7F, osVersion)),
				Tlv.template(0xEF, Tlv.of(0xDF0D, "RDR-MPI"), Tlv.of(0xDF7F, mpiVersion)));
	}

	private static Tlv component(String what, String version) {
		return Tlv.template(0xED, Tlv.of(0xDF0D, what), Tlv.of(0xDF7F, version));
	}

	private LocalDateTime deviceTime() {
		return LocalDateTime.now().plusSeconds(clockOffsetSeconds);
	}

	/** YYMMDD and HHMMSS in BCD, or null when they are not a valid date and time. */
	static LocalDateTime dateTime(byte[] date, byte[] time) {
		if (date == null || time == null || date.length != 3 || time.length != 3)
			return null;
		long d = Hex.bcd(date);
		long t = time == null ? 0 : Hex.bcd(time);
		if (d < 0 || t < 0)
			return null;
		try {
			return LocalDateTime.of(2000 + (int) (d / 10000), (int) (d / 100 % 100), (int) (d % 100),
					(int) (t / 10000), (int) (t / 100 % 100), (int) (t % 100));
		} catch (java.time.DateTimeException e) {
			return null;
		}
	}

	private void log(String command) {
		commandLog.add(command);
	}

	static byte[] body(Tlv tlv, int sw) {
		byte[] data = tlv == null ? new byte[0] : tlv.encode();
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) (sw >> 8);
		out[data.length + 1] = (byte) sw;
		return out;
	}

	private static long unsigned(byte[] b) {
		if (b == null || b.length == 0 || b.length > 4)
			return -1;
		long v = 0;
		for (byte x : b)
			v = (v << 8) | (x & 0xFF);
		return v;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static byte[] sha256(byte[] data) {
		return digest("SHA-256", data);
	}

	private static byte[] md5(byte[] data) {
		return digest("MD5", data);
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] pem(String type, byte[] der) {
		String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
		return ("-----BEGIN " + type + "-----\n" + b64 + "\n-----END " + type + "-----\n")
				.getBytes(StandardCharsets.US_ASCII);
	}

	/** A host command split into its APDU parts. */
	private static final class Command {
		final int cla;
		final int ins;
		final int p1;
		final int p2;
		final byte[] data;
		final int le;

		Command(byte[] frame) {
			int n = frame[2] & 0xFF;
			cla = frame[3] & 0xFF;
			ins = frame[4] & 0xFF;
			p1 = frame[5] & 0xFF;
			p2 = frame[6] & 0xFF;
			if (n == 4) {
				data = new byte[0];
				le = 0;
			} else if (n == 5) {
				data = new byte[0];
				le = frame[7] & 0xFF;
			} else {
				int lc = frame[7] & 0xFF;
				int take = Math.min(lc, n - 5);
				data = Arrays.copyOfRange(frame, 8, 8 + take);
				le = n == 6 + lc ? frame[8 + lc] & 0xFF : 0;
			}
		}
	}

	/** A transaction the host started, from its E0 template. */
	private static final class Transaction {
		long amount;
		long currency;
		byte type;
		byte[] date;
		byte[] time;
		boolean waitingForTap;
		long tapDeadline;
		boolean online;
		StandInCard card;
		byte[] ksn;
		byte[] sred;
		byte[] un;
		byte[] tvr;
		byte[] cvmResults;
		byte cvmStatus;
		byte[] arc;
		int atc;

		static Transaction from(Tlv e0, long terminalCurrency) {
			Transaction t = new Transaction();
			t.amount = Hex.bcd(e0.bytes(0x9F02));
			byte[] type = e0.bytes(0x9C);
			t.date = e0.bytes(0x9A);
			t.time = e0.bytes(0x9F21);
			if (t.amount < 0 || type == null || type.length != 1 || dateTime(t.date, t.time) == null)
				return null;
			t.type = type[0];
			byte[] currency = e0.bytes(0x5F2A);
			t.currency = currency == null ? terminalCurrency : Hex.bcd(currency);
			if (t.currency < 0)
				return null;
			return t;
		}
	}
}
