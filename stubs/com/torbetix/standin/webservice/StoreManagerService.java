/*
 * Part of the web-service stand-in (see WebServiceStandIn): not the app's code. The store-manager
 * service (log in, merchant details, session status and renewal, password change, log out,
 * terminal authentication) and the log-retrieval service, answered from Accounts.
 */
package com.torbetix.standin.webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import com.torbetix.standin.webservice.Accounts.Session;
import com.torbetix.standin.webservice.Accounts.User;
import com.torbetix.standin.webservice.SoapMessage.Fields;
import com.torbetix.standin.webservice.SoapMessage.SoapFault;

/**
 * Answers the store-manager and log-retrieval operations.
 */
public final class StoreManagerService {

	/** A log file the log-retrieval service received. */
	public static final class ReceivedLog {
		public final String userId;
		public final String fileName;
		public final byte[] content;

		ReceivedLog(String userId, String fileName, byte[] content) {
			this.userId = userId;
			this.fileName = fileName;
			this.content = content;
		}
	}

	private final Accounts accounts;

	private final List<ReceivedLog> logs = Collections.synchronizedList(new ArrayList<ReceivedLog>());

	StoreManagerService(Accounts accounts) {
		this.accounts = accounts;
	}

	/** Gets the logs received so far. */
	public List<ReceivedLog> receivedLogs() {
		synchronized (logs) {
			return new ArrayList<ReceivedLog>(logs);
		}
	}

	/**
	 * Answers one operation.
	 *
	 * @param request the request
	 * @return the children of the reply's single return element
	 */
	Fields answer(SoapMessage request) {
		String op = request.operation;
		if ("loginExt".equals(op)) {
			return login(request, true);
		} else if ("loginValidate".equals(op)) {
			return login(request, false);
		} else if ("getMerchantDetailsExt".equals(op)) {
			return merchantDetails(request);
		} else if ("getUserSessionTimeOutStatus".equals(op)) {
			return userStatus(request, false);
		} else if ("updateUserPassword".equals(op)) {
			return userStatus(request, true);
		} else if ("secureRenewSession".equals(op)) {
			return renew(request);
		} else if ("logout".equals(op)) {
			return logout(request);
		} else if ("secureAuthenticateUser".equals(op)) {
			return authenticate(request);
		} else if ("userAppLogRetrieval".equals(op)) {
			return receiveLog(request);
		}
		throw new SoapFault("Client", "404", "unknown operation " + op);
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	private static boolean blank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** The value after key[SEP] in a key[SEP]value[SEP1]key[SEP]value list, or null. */
	static String listValue(String valueList, String key) {
		if (valueList == null) {
			return null;
		}
		for (String pair : valueList.split("\\[SEP1\\]")) {
			int at = pair.indexOf("[SEP]");
			if (at > 0 && pair.substring(0, at).trim().equalsIgnoreCase(key)) {
				return pair.substring(at + 5);
			}
		}
		return null;
	}

	private Fields login(SoapMessage request, boolean openSession) {
		User user = accounts.user(request.get("userName"));
		boolean lockOnFailure = "Y".equalsIgnoreCase(String.valueOf(listValue(request.get("valueList"), "userLockFlag")).trim());
		int status = accounts.checkPassword(user, request.get("password"), lockOnFailure);
		if (status != 0) {
			Fields info = loginInfo("", null, new Date(), status,
					status == 35 ? "USER ACCOUNT LOCKED" : "INVALID USER NAME OR PASSWORD");
			return !openSession ? info
					: new Fields().add("loginResponse", info).add("valid", "false").add("valueListCount", "0");
		}
		if (!openSession) {
			return loginInfo("", user, user.lastLogin == null ? new Date() : user.lastLogin, 0, "SUCCESSFUL");
		}
		Date last;
		synchronized (accounts) {
			// The log in before this one; on a first log in, this one.
			last = user.lastLogin == null ? new Date() : user.lastLogin;
			user.lastLogin = new Date();
		}
		Session session = accounts.open(user);
		return new Fields().add("loginResponse", loginInfo(session.securityContext, user, last, 0, "SUCCESSFUL"))
				.add("valid", "true").add("valueListCount", "1").add("valueList", "[TimeStamp]" + session.timeStamp);
	}

	private static Fields loginInfo(String securityContext, User user, Date last, int status, String message) {
		return new Fields().add("SC", securityContext)
				.add("isAVSRequire", "false")
				.add("isPOSEnabled", "true")
				.add("isPostCodeRequire", "false")
				.add("lastLoginDate", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(last))
				.add("lastLoginTime", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(last))
				.add("merchantImageURL", "NA")
				.add("mustChangePassword", String.valueOf(user != null && user.mustChangePassword))
				.add("responseMessage", message)
				.add("statusCode", String.valueOf(status))
				.add("userType", user == null ? "" : user.type)
				// Read by the app as the user id: the merchant id, or "t" and the terminal id.
				.add("userTypeNumber", user == null ? "" : user.name)
				.add("valid", String.valueOf(status == 0));
	}

	private Session session(SoapMessage request, String userName, boolean touch) {
		return accounts.live(request.header.get("TimeStamp"), userName, touch);
	}

	private Fields merchantDetails(SoapMessage request) {
		Fields details = new Fields();
		Fields reply = new Fields();
		Session session = session(request, request.get("userName"), true);
		String terminal = request.get("TID");
		if (session == null) {
			details.add("statusCode", "40").add("responseMessage", "SESSION EXPIRED").add("valid", "false");
			return reply.add("merchantDetailsResponse", details).add("valid", "false").add("valueListCount", "0");
		}
		if (!blank(terminal) && !Accounts.TERMINAL_ID.equals(terminal.trim())) {
			details.add("statusCode", "8").add("responseMessage", "TERMINAL NOT FOUND").add("valid", "false");
			return reply.add("merchantDetailsResponse", details).add("valid", "false").add("valueListCount", "0");
		}
		// The app keeps the element it reads as acceptedCurrencyCodes as the user type (M or T)
		// and checks it at the next log in.
		details.add("EMail", "payments@standin.invalid")
				.add("acceptedCurrencyCodes", session.user.type)
				.add("acceptedCurrencyNames", "GBP")
				.add("accountNumber", "12345678")
				.add("address1", "1 Loopback Street")
				.add("address2", "Unit 127")
				.add("bankName", "Stand-in Bank")
				.add("branchName", "Local")
				.add("city", "London")
				.add("contactPerson", "Store Manager")
				.add("country", "GB")
				.add("faxNo", "02000000001")
				.add("geoLocationLatitude", "51.5074")
				.add("geoLocationLongitude", "-0.1278")
				.add("merchantID", Accounts.MERCHANT_ID)
				.add("merchantName", "Stand-in Stores")
				.add("modeOfOperation", "M".equals(session.user.type) ? "MERCHANT" : "TERMINAL")
				.add("postCode", "EC1A 1AA")
				.add("remittanceCurrencyCode", "826")
				.add("remittanceCurrencyName", "GBP")
				.add("responseMessage", "SUCCESSFUL")
				.add("serviceOperatorName", "Stand-in")
				.add("sortCode", "000000")
				.add("state", "Greater London")
				.add("status", "ACTIVE")
				.add("statusCode", "0")
				.add("telephoneNo", "02000000000")
				.add("valid", "true");
		return reply.add("merchantDetailsResponse", details).add("valid", "true").add("valueListCount", "2")
				.add("valueList", "[receiptGenerationFlag]Y").add("valueList", "[refundPreference]REFERENCE");
	}

	/** The session status poll and the password change share one reply form. */
	private Fields userStatus(SoapMessage request, boolean changePassword) {
		String userName = request.get("userName");
		Session session = session(request, userName, changePassword);
		int status;
		String message;
		if (session == null && accounts.timedOut(request.header.get("TimeStamp"), userName)) {
			status = 6;
			message = "SESSION TIMED OUT";
		} else if (session == null) {
			status = 40;
			message = "SESSION EXPIRED";
		} else if (!changePassword) {
			status = 0;
			message = "SUCCESSFUL";
		} else {
			String valueList = request.get("valueList");
			String oldPassword = listValue(valueList, "oldpassword");
			String newPassword = request.get("newPassword");
			String confirm = request.get("confirmPassword");
			if (!"true".equalsIgnoreCase(String.valueOf(listValue(valueList, "ischangepassword")).trim())) {
				status = 5;
				message = "NOT A PASSWORD CHANGE";
			} else {
				status = accounts.checkPassword(session.user, oldPassword, true);
				message = status == 35 ? "USER ACCOUNT LOCKED" : "INVALID OLD PASSWORD";
				if (status == 1) {
					status = 3;
				} else if (status == 0) {
					if (blank(newPassword) || newPassword.length() < 8 || newPassword.equals(oldPassword)
							|| (!blank(confirm) && !confirm.equals(newPassword))) {
						status = 5;
						message = "NEW PASSWORD NOT ACCEPTED";
					} else {
						synchronized (accounts) {
							session.user.password = newPassword;
							session.user.mustChangePassword = false;
						}
						message = "SUCCESSFUL";
					}
				}
			}
		}
		User user = session == null ? accounts.user(userName) : session.user;
		return new Fields().add("statusCode", String.valueOf(status))
				.add("applicationType", orEmpty(request.get("applicationType")))
				.add("name", user == null ? "" : "M".equals(user.type) ? "Stand-in Stores" : "Terminal " + Accounts.TERMINAL_ID)
				.add("responseMessage", message)
				.add("securityQuestions", "0")
				.add("userName", user == null ? "" : user.name)
				.add("valid", String.valueOf(status == 0))
				.add("valueListCount", "0")
				.add("versionID", orEmpty(request.get("versionID")));
	}

	private Fields renew(SoapMessage request) {
		String userId = blank(request.get("userId")) ? request.header.get("UserId") : request.get("userId");
		Session session = accounts.renew(userId);
		if (session == null && accounts.timedOut(null, userId)) {
			return new Fields().add("statusCode", "6").add("responseMessage", "SESSION TIMED OUT")
					.add("securityContext", "").add("timeStamp", "").add("valid", "false");
		} else if (session == null) {
			return new Fields().add("statusCode", "1").add("responseMessage", "NO SESSION TO RENEW")
					.add("securityContext", "").add("timeStamp", "").add("valid", "false");
		}
		return new Fields().add("statusCode", "0").add("responseMessage", "SUCCESSFUL")
				.add("securityContext", session.securityContext).add("timeStamp", session.timeStamp)
				.add("valid", "true");
	}

	private Fields logout(SoapMessage request) {
		Session session = session(request, request.get("userName"), false);
		if (session == null) {
			return new Fields().add("statusCode", "40").add("responseMessage", "SESSION EXPIRED").add("valid", "false");
		}
		accounts.end(session);
		return new Fields().add("statusCode", "0").add("responseMessage", "LOGGED OUT").add("valid", "true");
	}

	private Fields authenticate(SoapMessage request) {
		String merchant = request.get("MID");
		String terminal = request.get("TID");
		User user = accounts.user(request.get("userId"));
		if (user == null) {
			user = accounts.user(Accounts.TERMINAL_USER);
		}
		// The hash and salt come from the integrating app; their scheme is not known here, so
		// only their presence is checked, with the merchant, terminal and user.
		if (blank(merchant) || blank(terminal) || !Accounts.MERCHANT_ID.equals(merchant.trim())
				|| !Accounts.TERMINAL_ID.equals(terminal.trim()) || blank(request.get("hash"))
				|| blank(request.get("salt")) || user.isLocked()) {
			return new Fields().add("statusCode", "1").add("responseMessage", "AUTHENTICATION FAILED")
					.add("securityContext", "").add("timeStamp", "").add("valid", "false");
		}
		Session session = accounts.open(user);
		return new Fields().add("statusCode", "0").add("responseMessage", "SUCCESSFUL")
				.add("securityContext", session.securityContext).add("timeStamp", session.timeStamp)
				.add("valid", "true");
	}

	private Fields receiveLog(SoapMessage request) {
		String userId = request.get("userId");
		String fileName = request.get("fileName");
		String merchant = request.get("MID");
		String content = request.get("fileContent");
		int status = 0;
		String message = "LOG RECEIVED";
		byte[] bytes = null;
		if (accounts.user(userId) == null || (!blank(merchant) && !Accounts.MERCHANT_ID.equals(merchant.trim()))) {
			status = 4;
			message = "UNKNOWN USER";
		} else if (blank(fileName) || blank(content)) {
			status = 3;
			message = "NO LOG FILE";
		} else {
			try {
				bytes = Base64.getMimeDecoder().decode(content.trim());
				// The app sends a password-protected zip, which the JDK's zip classes refuse: its
				// directory is read with zip4j, not its content.
				File received = File.createTempFile("standin-log", ".zip");
				try {
					Files.write(received.toPath(), bytes);
					if (new ZipFile(received).getFileHeaders().isEmpty()) {
						throw new IOException("empty zip");
					}
				} finally {
					received.delete();
				}
			} catch (IllegalArgumentException | IOException | ZipException e) {
				status = 3;
				message = "INVALID LOG FILE";
			}
		}
		if (status == 0) {
			logs.add(new ReceivedLog(userId, fileName, bytes));
			String dir = System.getProperty("standin.logDir");
			if (dir != null) {
				File file = new File(dir, new File(fileName).getName());
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(bytes);
				} catch (IOException e) {
					status = 5;
					message = "LOG NOT STORED";
				}
			}
		}
		return new Fields().add("statusCode", String.valueOf(status)).add("responseMessage", message)
				.add("valid", String.valueOf(status == 0));
	}
}
