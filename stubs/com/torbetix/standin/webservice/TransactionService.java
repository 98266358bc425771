/*
 * Part of the web-service stand-in (see WebServiceStandIn): not the app's code. The transaction
 * service: terminal configuration (data-set status, acquirer/issuer/merchant data sets, EMV and
 * contactless configuration files, key status and remote key change) and payments (authorise,
 * capture, refund by reference, cancel, receipt, stored-account charge). Each request is an XML
 * document sent as text; each answer is a document computed from it and from this state.
 */
package com.torbetix.standin.webservice;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

import org.w3c.dom.Element;

import com.torbetix.standin.webservice.SoapMessage.Fields;
import com.torbetix.standin.webservice.SoapMessage.SoapFault;

/**
 * Answers the transaction-service operations.
 */
public final class TransactionService {

	/** Largest single sale the merchant may take, in minor units (1000.00). */
	public static final long SALE_LIMIT = 100000L;

	/** An authorisation decided here, and what was captured, refunded or cancelled against it. */
	public static final class Payment {
		public final String authId;
		public final long amount;
		public final int transType;
		public final String maskedPan;
		public final boolean approved;
		public final String responseCode;
		public String pgtr;
		public long captured;
		public long refunded;
		public boolean cancelled;
		public final List<String> receipts = new ArrayList<String>();

		Payment(String authId, long amount, int transType, String maskedPan, boolean approved, String responseCode) {
			this.authId = authId;
			this.amount = amount;
			this.transType = transType;
			this.maskedPan = maskedPan;
			this.approved = approved;
			this.responseCode = responseCode;
		}
	}

	/** A card on file for stored-account charges. */
	private static final class StoredAccount {
		final String pan;
		final String expiry;
		final String scheme;

		StoredAccount(String pan, String expiry, String scheme) {
			this.pan = pan;
			this.expiry = expiry;
			this.scheme = scheme;
		}
	}

	/** An issuer range: code, name, first and last IIN, acquirer. */
	private static final String[][] ISSUERS = {
			{ "001", "VISA", "400000", "499999", "1" },
			{ "002", "MASTERCARD", "510000", "559999", "1" },
			{ "003", "MASTERCARD", "222100", "272099", "1" },
			{ "004", "MAESTRO", "670000", "679999", "1" } };

	/** EMV applications: AID, name, IAC default, IAC denial, IAC online. */
	private static final String[][] APPLICATIONS = {
			{ "A0000000031010", "VISA CREDIT", "DC4000A800", "0010000000", "DC4004F800" },
			{ "A0000000041010", "MASTERCARD", "FC50BCA000", "0000000000", "FC50BCF800" },
			{ "A0000000043060", "MAESTRO", "FC50BCA000", "0000000000", "FC50BCF800" } };

	/** Terminal tags of the EMV configuration: currency, country, capabilities, TSI, terminal type. */
	private static final String[][] TERMINAL_TAGS = {
			{ "5F2A", "0826" }, { "9F1A", "0826" }, { "9F33", "E0F8C8" }, { "9B", "0000" }, { "9F35", "22" } };

	/** The data sets in their current versions; a terminal fetches a set when its copy is older. */
	private static final String[] DATA_SETS = { "AcquirerDataSet", "IssuerDataSet", "MerchantDataSet", "EMVConfiguration" };

	private final Accounts accounts;

	private final Map<String, Integer> versions = new HashMap<String, Integer>();

	/** The data-set versions each terminal fetched, by terminal id and set. */
	private final Map<String, Integer> fetched = new HashMap<String, Integer>();

	private final Map<String, Payment> byAuthId = new LinkedHashMap<String, Payment>();

	private final Map<String, Payment> byPgtr = new LinkedHashMap<String, Payment>();

	private final Map<String, StoredAccount> storedAccounts = new HashMap<String, StoredAccount>();

	private boolean keyChangeRequired = Boolean.getBoolean("standin.keyChangeRequired");

	private long nextAuthId = 100000L + new SecureRandom().nextInt(800000);

	private long nextPgtr = 800000000000L;

	private PrivateKey signingKey;

	private X509Certificate signingCertificate;

	TransactionService(Accounts accounts) {
		this.accounts = accounts;
		for (String set : DATA_SETS) {
			versions.put(set, 1);
		}
		storedAccounts.put("SUB0001", new StoredAccount("4761739001010010", "2912", "VISA"));
		storedAccounts.put("SUB0002", new StoredAccount("5413330089020011", "2001", "MASTERCARD"));
	}

	/** Gives the key and certificate that sign the key-change files (the TLS ones). */
	void setSigner(PrivateKey key, X509Certificate certificate) {
		this.signingKey = key;
		this.signingCertificate = certificate;
	}

	/** Publishes a new version of a data set, so terminals are told to fetch it again. */
	public synchronized void updateDataSet(String set) {
		versions.put(set, versions.get(set) + 1);
	}

	/** Sets whether terminals must change their keys (remote key injection). */
	public synchronized void setKeyChangeRequired(boolean required) {
		keyChangeRequired = required;
	}

	/** Finds a payment by its authorisation id. */
	public synchronized Payment payment(String authId) {
		return byAuthId.get(authId);
	}

	/** Gets every payment decided so far, in order. */
	public synchronized List<Payment> payments() {
		return new ArrayList<Payment>(byAuthId.values());
	}

	/**
	 * Answers one operation.
	 *
	 * @param request the SOAP request, whose request parameter holds the document
	 * @return the reply document
	 */
	synchronized String answer(SoapMessage request, String timeStampHeader) {
		String text = request.parameter("request");
		if (text == null || text.trim().length() == 0) {
			throw new SoapFault("Client", "400", "no request document");
		}
		Element doc = SoapMessage.parse(text.trim().getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		String op = request.operation;
		String merchant = first(doc, "MID", "MerchantId", "merchantId");
		String terminal = first(doc, "TID", "TerminalId", "terminalId");
		if (merchant == null && terminal != null && Accounts.TERMINAL_ID.equals(terminal)) {
			merchant = Accounts.MERCHANT_ID;
		}
		if (merchant == null) {
			Payment payment = byPgtr.get(stripPgtr(first(doc, "PGTR", "Pgtr")));
			merchant = payment == null ? "" : Accounts.MERCHANT_ID;
		}
		boolean known = Accounts.MERCHANT_ID.equals(merchant)
				&& (terminal == null || Accounts.TERMINAL_ID.equals(terminal));
		if (known && accounts.liveForMerchant(merchant, timeStampHeader) == null) {
			// Read by the app as status 40: session expired, renew and retry.
			throw new SoapFault("Client", "40", "no live session for merchant " + merchant);
		}
		if ("getEFTDatasetStatusEx".equals(op)) {
			return dataSetStatus(terminal, known);
		} else if ("getAcquirerDataset".equals(op)) {
			return acquirers(terminal, known);
		} else if ("getIssuerDataset".equals(op)) {
			return issuers(terminal, known);
		} else if ("getMerchantDataset".equals(op)) {
			return merchantSet(terminal, known);
		} else if ("getEMVConfiguration".equals(op)) {
			return emvConfiguration(terminal, known);
		} else if ("getEMVConfigurationEx".equals(op)) {
			return files("EFTConfigurationResponse", known, emvFiles());
		} else if ("getCTLSConfiguration".equals(op)) {
			return files("MobileCTLSEMVConfigurationResponse", known, contactlessFiles());
		} else if ("getKeyStatusEx".equals(op)) {
			return keyStatus(known);
		} else if ("getKeyChange".equals(op)) {
			return keyChange(doc, known, terminal);
		} else if ("authoriseEPOSEMVTransaction".equals(op)) {
			return authorise(doc, known);
		} else if ("captureEPOSEMVTransaction".equals(op)) {
			return capture(doc, known);
		} else if ("refundReference".equals(op)) {
			return refund(doc, known);
		} else if ("cancelEPOSEMVTransaction".equals(op)) {
			return cancel(doc, known);
		} else if ("sendReceipt".equals(op)) {
			return receipt(doc);
		} else if ("chargeEPOSAccount".equals(op)) {
			return charge(doc, known);
		}
		throw new SoapFault("Client", "404", "unknown operation " + op);
	}

	private static String first(Element doc, String... names) {
		for (String name : names) {
			String value = SoapMessage.text(doc, name);
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		return null;
	}

	private static String stripPgtr(String pgtr) {
		if (pgtr == null) {
			return null;
		}
		pgtr = pgtr.trim();
		return pgtr.regionMatches(true, 0, "PGTR", 0, 4) ? pgtr.substring(4) : pgtr;
	}

	private static long amount(String value) {
		if (value == null || value.trim().length() == 0) {
			return -1L;
		}
		try {
			value = value.trim();
			return value.indexOf('.') >= 0 ? Math.round(Double.parseDouble(value) * 100) : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	private static int number(String value, int otherwise) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	// ---------------------------------------------------------------- configuration

	private String dataSetStatus(String terminal, boolean known) {
		Fields reply = new Fields();
		if (!known) {
			return reply.add("Status", "3").add("Message", "UNKNOWN MERCHANT OR TERMINAL").xml("EFTDatasetStatusExResponse");
		}
		reply.add("Status", "0").add("ServerDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
		for (String set : DATA_SETS) {
			Integer had = fetched.get(terminal + "/" + set);
			reply.add(set + "Update", String.valueOf(had == null || had < versions.get(set)));
		}
		return reply.add("ManualEntry", "false").xml("EFTDatasetStatusExResponse");
	}

	private void fetchedBy(String terminal, String set) {
		fetched.put(terminal + "/" + set, versions.get(set));
	}

	private String acquirers(String terminal, boolean known) {
		Fields reply = new Fields().add("Status", known ? "0" : "3");
		if (known) {
			fetchedBy(terminal, "AcquirerDataSet");
			reply.add("EFTAcquirerDataSet", new Fields().add("Code", "1").add("Name", "STAND-IN ACQUIRER")
					.add("MerchantId", Accounts.MERCHANT_ID).add("RefPhone1", "02000000002").add("RefPhone2", "02000000003")
					.add("NUA1", "").add("NUA2", "").add("CVM", "PIN")
					.add("FloorLimit", "0").add("CeilingLimit", String.valueOf(SALE_LIMIT)).add("OffCount", "0")
					.add("CashCL", "0").add("CashPreCommFL", "0").add("PreCommFL", "0").add("EFTCommonDataSet", common()));
		}
		return reply.xml("MobileEFTAcquirerDataSetResponse");
	}

	private static Fields common() {
		return new Fields().add("KeyedFallbk", "false").add("KeyedCNP", "false").add("PWCB", "false")
				.add("Refund", "true").add("Sale", "true").add("KeyedOn", "false").add("OffAuth", "false")
				.add("ForcedCap", "false").add("PreAuth", "false").add("TopUpAuth", "false").add("SaleComp", "false")
				.add("Reversal", "true").add("RefundCNP", "false");
	}

	private String issuers(String terminal, boolean known) {
		Fields reply = new Fields().add("Status", known ? "0" : "3");
		if (known) {
			fetchedBy(terminal, "IssuerDataSet");
			for (String[] issuer : ISSUERS) {
				reply.add("EFTIssuerDataSet", new Fields().add("Code", issuer[0]).add("Name", issuer[1])
						.add("IINStart", issuer[2]).add("IINEnd", issuer[3]).add("IINSize", "6").add("Acquirer", issuer[4])
						.add("Luhn", "true").add("ChkExpDate", "true").add("ExpIndex", "0").add("OCDLength", "0")
						.add("CVM", "PIN").add("ChkPANLen", "false").add("PANLen", "16").add("ChkStDate", "false")
						.add("StDtIndex", "0").add("StDtLen", "0").add("ChkIss", "false").add("IssIndex", "0")
						.add("IssLen", "0").add("ChkServCode", "false").add("ServCodeLen", "3")
						.add("EFTCommonDataSet", common()));
			}
		}
		return reply.xml("MobileEFTIssuerDataSetResponse");
	}

	private String merchantSet(String terminal, boolean known) {
		Fields reply = new Fields().add("Status", known ? "0" : "3");
		if (known) {
			fetchedBy(terminal, "MerchantDataSet");
			reply.add("EFTMerchantDataSet", new Fields().add("Id", Accounts.MERCHANT_ID).add("Name", "Stand-in Stores")
					.add("AddressLine1", "1 Loopback Street").add("AddressLine2", "Unit 127").add("City", "London")
					.add("State", "Greater London").add("ZipCode", "EC1A 1AA").add("Message", "THANK YOU"));
		}
		return reply.xml("MobileEFTMerchantDatasetResponse");
	}

	private String emvConfiguration(String terminal, boolean known) {
		Fields reply = new Fields().add("Status", known ? "0" : "3");
		if (known) {
			fetchedBy(terminal, "EMVConfiguration");
			// The terminal's tag values (currency, country, capabilities, TSI, terminal type),
			// then each application with a key; its issuer action codes are the parameters
			// DF0D.key (default), DF0E.key (online) and DF0F.key (denial).
			for (String[] tag : TERMINAL_TAGS) {
				reply.add("EMVParameter", new Fields().add("Name", tag[0]).add("Value", tag[1]));
			}
			for (int i = 0; i < APPLICATIONS.length; i++) {
				reply.add("EMVApplication", new Fields().add("AID", APPLICATIONS[i][0]).add("Key", String.valueOf(i + 1)));
			}
			for (int i = 0; i < APPLICATIONS.length; i++) {
				reply.add("EMVParameter", new Fields().add("Name", "DF0D." + (i + 1)).add("Value", APPLICATIONS[i][2]));
				reply.add("EMVParameter", new Fields().add("Name", "DF0E." + (i + 1)).add("Value", APPLICATIONS[i][4]));
				reply.add("EMVParameter", new Fields().add("Name", "DF0F." + (i + 1)).add("Value", APPLICATIONS[i][3]));
			}
		}
		return reply.xml("MobileEMVConfigurationResponse");
	}

	private static Map<String, String> emvFiles() {
		StringBuilder contact = new StringBuilder("# EMV contact configuration, terminal ")
				.append(Accounts.TERMINAL_ID).append('\n').append("TerminalCountryCode=0826\nCurrencyCode=0826\nTerminalType=22\n");
		for (String[] app : APPLICATIONS) {
			contact.append("[").append(app[0]).append("]\nName=").append(app[1]).append("\nTACDefault=").append(app[2])
					.append("\nTACDenial=").append(app[3]).append("\nTACOnline=").append(app[4])
					.append("\nFloorLimit=0\n");
		}
		Map<String, String> files = new LinkedHashMap<String, String>();
		files.put("contact.cfg", contact.toString());
		files.put("MPI-Dynamic.cfg", "TerminalId=" + Accounts.TERMINAL_ID + "\nMerchantId=" + Accounts.MERCHANT_ID + "\n");
		return files;
	}

	private static Map<String, String> contactlessFiles() {
		StringBuilder ctls = new StringBuilder("# Contactless configuration, terminal ").append(Accounts.TERMINAL_ID).append('\n');
		for (String[] app : APPLICATIONS) {
			ctls.append("[").append(app[0]).append("]\nTransactionLimit=").append(SALE_LIMIT)
					.append("\nCVMRequiredLimit=10000\nFloorLimit=0\n");
		}
		Map<String, String> files = new LinkedHashMap<String, String>();
		files.put("contactless.cfg", ctls.toString());
		files.put("ctls-prompts.txt", "APPROVED\nDECLINED\nPRESENT CARD\n");
		return files;
	}

	private static String hex(byte[] bytes) {
		return Accounts.hex(bytes);
	}

	private static byte[] unhex(String text) {
		text = text.trim();
		byte[] out = new byte[text.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	private static String files(String root, boolean known, Map<String, String> files) {
		Fields reply = new Fields().add("Status", known ? "0" : "3");
		if (known) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				reply.add("RemoteKeyFiles", new Fields().add("fileName", file.getKey())
						.add("fileValue", hex(file.getValue().getBytes(StandardCharsets.ISO_8859_1))));
			}
		}
		return reply.xml(root);
	}

	private String keyStatus(boolean known) {
		Fields status = new Fields();
		if (!known) {
			status.add("ResponseCode", "2").add("Message", "UNKNOWN TERMINAL");
		} else if (keyChangeRequired) {
			status.add("ResponseCode", "0").add("Message", "KEY CHANGE REQUIRED");
		} else {
			status.add("ResponseCode", "1").add("Message", "KEYS CURRENT");
		}
		return new Fields().add("Status", known ? "0" : "3").add("KeyStatusResponse", status).xml("MobileKeyStatusResponse");
	}

	private String keyChange(Element doc, boolean known, String terminal) {
		Map<String, String> sent = new HashMap<String, String>();
		for (Element file : children(doc, "RemoteKeyFiles")) {
			String name = SoapMessage.text(file, "fileName");
			String value = SoapMessage.text(file, "fileValue");
			if (name != null && value != null && value.length() > 0) {
				sent.put(name, value);
			}
		}
		Fields reply = new Fields();
		String[] needed = { "suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt" };
		for (String name : needed) {
			if (!known || !sent.containsKey(name)) {
				return reply.add("Status", "3").add("errorCode", known ? "21" : "20")
						.add("errorReason", known ? "MISSING " + name : "UNKNOWN TERMINAL").xml("MobileKeyChangeResponse");
			}
		}
		try {
			// A new key-block protection key for this terminal, wrapped for the terminal's
			// certificate when it holds an RSA key, and signed by the stand-in's key.
			byte[] kbpk = new byte[16];
			new SecureRandom().nextBytes(kbpk);
			byte[] wrapped;
			X509Certificate terminalCertificate = certificate(sent.get("terminal.crt"));
			if (terminalCertificate != null && "RSA".equals(terminalCertificate.getPublicKey().getAlgorithm())) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, terminalCertificate.getPublicKey());
				wrapped = cipher.doFinal(kbpk);
			} else {
				byte[] pad = MessageDigest.getInstance("SHA-256")
						.digest((terminal + sent.get("suggested-iksn.txt")).getBytes(StandardCharsets.UTF_8));
				wrapped = new byte[kbpk.length];
				for (int i = 0; i < kbpk.length; i++) {
					wrapped[i] = (byte) (kbpk[i] ^ pad[i]);
				}
			}
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(signingKey);
			signature.update(wrapped);
			String pem = "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(signingCertificate.getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
			keyChangeRequired = false;
			return reply.add("Status", "0").add("errorCode", "").add("errorReason", "")
					.add("RemoteKeyFiles", new Fields().add("fileName", "HSM.crt").add("fileValue", pem))
					.add("RemoteKeyFiles", new Fields().add("fileName", "kbpk-0001.rsa").add("fileValue", hex(wrapped)))
					.add("RemoteKeyFiles", new Fields().add("fileName", "kbpk-0001.rsa.sig").add("fileValue", hex(signature.sign())))
					.xml("MobileKeyChangeResponse");
		} catch (GeneralSecurityException | RuntimeException e) {
			return reply.add("Status", "3").add("errorCode", "22").add("errorReason", "KEY CHANGE FAILED: " + e.getMessage())
					.xml("MobileKeyChangeResponse");
		}
	}

	private static X509Certificate certificate(String text) {
		try {
			byte[] bytes = text.matches("(?s)[0-9A-Fa-f\\s]+") ? unhex(text.replaceAll("\\s", "")) : text.getBytes(StandardCharsets.ISO_8859_1);
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			return null;
		}
	}

	private static List<Element> children(Element doc, String name) {
		List<Element> list = new ArrayList<Element>();
		org.w3c.dom.NodeList nodes = doc.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	// ---------------------------------------------------------------- payments

	/** The card number from the PAN field or the track 2 data (digits and mask characters). */
	private static String pan(Element doc) {
		String pan = first(doc, "PAN");
		if (pan == null) {
			String track2 = first(doc, "Track2");
			if (track2 != null) {
				pan = track2.replaceFirst("^;", "").split("[=Dd]")[0];
			}
		}
		return pan == null ? null : pan.replaceAll("[^0-9*Xx]", "");
	}

	/** The expiry as YYMM from ExpDate or the track 2 data, or null. */
	private static String expiry(Element doc) {
		String expiry = first(doc, "ExpDate");
		if (expiry == null) {
			String track2 = first(doc, "Track2");
			if (track2 != null) {
				String[] parts = track2.split("[=Dd]");
				if (parts.length > 1 && parts[1].length() >= 4) {
					expiry = parts[1].substring(0, 4);
				}
			}
		}
		expiry = expiry == null ? null : expiry.replaceAll("[^0-9]", "");
		// YYMMDD (as tag 5F24) or YYMM.
		return expiry != null && expiry.length() == 6 ? expiry.substring(0, 4) : expiry;
	}

	private static String[] issuer(String pan) {
		if (pan == null || pan.length() < 6 || !pan.substring(0, 6).matches("[0-9]{6}")) {
			return null;
		}
		String iin = pan.substring(0, 6);
		for (String[] issuer : ISSUERS) {
			if (iin.compareTo(issuer[2]) >= 0 && iin.compareTo(issuer[3]) <= 0) {
				return issuer;
			}
		}
		return null;
	}

	private static boolean expired(String yymm) {
		if (yymm == null || yymm.length() != 4) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int current = (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1;
		return Integer.parseInt(yymm) < current;
	}

	private static boolean luhn(String pan) {
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int digit = pan.charAt(pan.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	private static String masked(String pan) {
		return pan == null || pan.length() < 10 ? String.valueOf(pan)
				: pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}

	/**
	 * Decides on a card payment: the response code, "00" when approved.
	 */
	private static String decide(String pan, String expiry, long amount, int transType) {
		if (issuer(pan) == null || (pan.matches("[0-9]+") && !luhn(pan))) {
			return "14";
		}
		if (expired(expiry)) {
			return "54";
		}
		if (transType == 0 && amount > SALE_LIMIT) {
			return "61";
		}
		return "00";
	}

	private String authorise(Element doc, boolean known) {
		Fields reply = new Fields();
		long amount = amount(first(doc, "Amnt"));
		int transType = number(first(doc, "TransType"), -1);
		String pan = pan(doc);
		if (!known) {
			return reply.add("Status", "3").add("AuthorisationRespCode", "03").xml("AuthoriseEPOSEMVTransactionResponse");
		}
		if (amount <= 0 || (transType != 0 && transType != 20) || first(doc, "CHDKSN") == null
				|| first(doc, "CHDEncryptionData") == null || pan == null) {
			return reply.add("Status", "3").add("AuthorisationRespCode", "30").xml("AuthoriseEPOSEMVTransactionResponse");
		}
		String responseCode = decide(pan, expiry(doc), amount, transType);
		boolean approved = "00".equals(responseCode);
		String authId = String.valueOf(nextAuthId++);
		byAuthId.put(authId, new Payment(authId, amount, transType, masked(pan), approved, responseCode));
		String arpc;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					(String.valueOf(first(doc, "Crypto")) + responseCode + authId).getBytes(StandardCharsets.US_ASCII));
			arpc = hex(java.util.Arrays.copyOf(digest, 8)) + hex(responseCode.getBytes(StandardCharsets.US_ASCII));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return reply.add("Status", "0").add("AuthorisationDecision", approved ? "1" : "0")
				.add("AuthorisationRespCode", responseCode).add("AuthorisationId", authId)
				.add("AuthorisationCode", approved ? "AUTH CODE " + authId + "|" + authId : "DECLINED")
				.add("IssuerAuthenticationData", arpc).add("IssuerScriptData", "")
				.xml("AuthoriseEPOSEMVTransactionResponse");
	}

	private String pgtr() {
		return String.valueOf(nextPgtr++);
	}

	private String capture(Element doc, boolean known) {
		Fields reply = new Fields();
		String authId = first(doc, "AuthId", "TransReference");
		long amount = amount(first(doc, "Amnt"));
		if (!known) {
			return reply.add("Status", "4").xml("CaptureEPOSEMVTransactionResponse");
		}
		Payment payment = authId == null ? null : byAuthId.get(authId);
		if (payment == null) {
			if (first(doc, "AuthId") != null || amount <= 0) {
				return reply.add("Status", "4").xml("CaptureEPOSEMVTransactionResponse");
			}
			// Approved offline by the card, so never authorised here: recorded as it comes.
			String pan = pan(doc);
			authId = "OFF" + nextPgtr;
			payment = new Payment(authId, amount, number(first(doc, "TransType"), 0), masked(pan), true, "Y1");
			byAuthId.put(authId, payment);
		}
		if (payment.pgtr != null) {
			// A capture sent again (the app replays those it holds): the same reference.
			return reply.add("Status", "0").add("PGTR", payment.pgtr).xml("CaptureEPOSEMVTransactionResponse");
		}
		if (amount == 0 && payment.transType == 20) {
			// A card refund's capture confirms the refund as authorised, with no amount of its own.
			amount = payment.amount;
		}
		if (amount <= 0 || amount > payment.amount) {
			return reply.add("Status", "3").xml("CaptureEPOSEMVTransactionResponse");
		}
		payment.pgtr = pgtr();
		payment.captured = payment.approved ? amount : 0L;
		byPgtr.put(payment.pgtr, payment);
		return reply.add("Status", "0").add("PGTR", payment.pgtr).xml("CaptureEPOSEMVTransactionResponse");
	}

	private String refund(Element doc, boolean known) {
		Fields reply = new Fields();
		Payment payment = byPgtr.get(stripPgtr(first(doc, "PGTR")));
		if (!known || payment == null) {
			return reply.add("Status", "4").add("ResponseCode", "25").xml("MobileEVTRefundReferenceResponse");
		}
		long left = payment.captured - payment.refunded;
		long amount = first(doc, "amount") == null ? left : amount(first(doc, "amount"));
		if (payment.cancelled || payment.transType != 0 || amount <= 0 || amount > left) {
			return reply.add("Status", "3").add("ResponseCode", "13").xml("MobileEVTRefundReferenceResponse");
		}
		payment.refunded += amount;
		String pgtr = pgtr();
		Payment refund = new Payment("REF" + pgtr, amount, 20, payment.maskedPan, true, "00");
		refund.pgtr = pgtr;
		refund.captured = amount;
		byAuthId.put(refund.authId, refund);
		byPgtr.put(pgtr, refund);
		return reply.add("Status", "0").add("ResponseCode", "00").add("PGTR", pgtr).xml("MobileEVTRefundReferenceResponse");
	}

	private String cancel(Element doc, boolean known) {
		Fields reply = new Fields();
		Payment payment = byPgtr.get(stripPgtr(first(doc, "PGTR")));
		if (payment == null) {
			payment = byAuthId.get(first(doc, "transactionReference"));
		}
		if (!known || payment == null) {
			return reply.add("Status", "4").add("ResponseCode", "25").xml("MobileEVTCancelEPOSTransactionResponse");
		}
		if (payment.cancelled || payment.refunded > 0) {
			return reply.add("Status", "3").add("ResponseCode", "12").xml("MobileEVTCancelEPOSTransactionResponse");
		}
		payment.cancelled = true;
		return reply.add("Status", "0").add("ResponseCode", "00").xml("MobileEVTCancelEPOSTransactionResponse");
	}

	private String receipt(Element doc) {
		Fields reply = new Fields();
		Payment payment = byPgtr.get(stripPgtr(first(doc, "PGTR")));
		String destination = first(doc, "destinationValue");
		if (payment == null) {
			return reply.add("Status", "4").add("ResponseMessage", "TRANSACTION NOT FOUND").xml("MobileEVTEmailReceiptResponse");
		}
		boolean email = destination != null && destination.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
		boolean phone = destination != null && destination.replaceAll("[\\s-]", "").matches("\\+?[0-9]{7,15}");
		if (!email && !phone) {
			return reply.add("Status", "3").add("ResponseMessage", "INVALID DESTINATION").xml("MobileEVTEmailReceiptResponse");
		}
		payment.receipts.add(destination);
		return reply.add("Status", "0").add("ResponseMessage", (email ? "EMAIL" : "SMS") + " RECEIPT SENT")
				.xml("MobileEVTEmailReceiptResponse");
	}

	private String charge(Element doc, boolean known) {
		Fields reply = new Fields();
		StoredAccount account = storedAccounts.get(first(doc, "SubscripAccId"));
		long amount = amount(first(doc, "AmountTimes100"));
		int transType = number(first(doc, "TransactionType"), 0);
		if (!known || account == null || amount <= 0) {
			return reply.add("Status", "3").add("AuthorisationDecision", "0").xml("MobileChargeEPOSAccountResponse");
		}
		String responseCode;
		if (transType == 20) {
			Payment original = byPgtr.get(stripPgtr(first(doc, "Pgtr")));
			responseCode = original == null ? "25"
					: amount > original.captured - original.refunded || original.cancelled ? "13" : "00";
			if ("00".equals(responseCode)) {
				original.refunded += amount;
			}
		} else {
			responseCode = decide(account.pan, account.expiry, amount, 0);
		}
		boolean approved = "00".equals(responseCode);
		String authId = String.valueOf(nextAuthId++);
		Payment payment = new Payment(authId, amount, transType, masked(account.pan), approved, responseCode);
		byAuthId.put(authId, payment);
		if (approved) {
			payment.pgtr = pgtr();
			payment.captured = amount;
			byPgtr.put(payment.pgtr, payment);
		}
		String hashed;
		try {
			hashed = hex(MessageDigest.getInstance("SHA-256").digest(account.pan.getBytes(StandardCharsets.US_ASCII)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return reply.add("Status", "0").add("Pgtr", payment.pgtr == null ? "" : payment.pgtr)
				.add("RetrievalRefNumber", authId + String.format(Locale.ROOT, "%06d", amount % 1000000))
				.add("AuthCode", approved ? authId : "").add("AuthorisationDecision", approved ? "1" : "0")
				.add("AuthorisationId", authId).add("AVSResult", "NOT CHECKED").add("HashedCardNumber", hashed)
				.add("CardSchemeName", account.scheme).xml("MobileChargeEPOSAccountResponse");
	}
}
