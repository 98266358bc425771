/*
 * Part of the web-service stand-in (see WebServiceStandIn): not the app's code. The one merchant
 * and terminal it knows, their users (password, failed tries, lock) and the sessions it issues
 * and expires.
 */
package com.torbetix.standin.webservice;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Users and sessions of the stand-in.
 */
public final class Accounts {

	/** The merchant id (15 characters). */
	public static final String MERCHANT_ID = "100000000000001";

	/** The terminal id (8 characters). */
	public static final String TERMINAL_ID = "21000001";

	/** The merchant user: user type M, user id = merchant id. */
	public static final String MERCHANT_USER = MERCHANT_ID;

	/** The terminal user: user type T, user id = "t" + terminal id. */
	public static final String TERMINAL_USER = "t" + TERMINAL_ID;

	/** The password both users start with. */
	public static final String INITIAL_PASSWORD = "Standin#2026";

	/** Wrong passwords in a row that lock a user, when the login asks for locking. */
	public static final int LOCK_AFTER = 3;

	/** A user the stand-in knows. */
	public static final class User {
		final String name;
		final String type;
		String password = INITIAL_PASSWORD;
		int failures;
		boolean locked;
		boolean mustChangePassword;
		Date lastLogin;

		User(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public boolean isLocked() {
			return locked;
		}
	}

	/** A session issued at log in, renewal or terminal authentication. */
	static final class Session {
		final User user;
		final String securityContext;
		final String timeStamp;
		long lastUse;
		boolean ended;
		boolean timedOut;

		Session(User user, String securityContext, String timeStamp) {
			this.user = user;
			this.securityContext = securityContext;
			this.timeStamp = timeStamp;
			this.lastUse = System.currentTimeMillis();
		}
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();

	/** The latest session of each user, by user name. */
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();

	private final SecureRandom random = new SecureRandom();

	private long sessionMillis = Long.getLong("standin.sessionMinutes", 20L) * 60000L;

	private int issued;

	Accounts() {
		users.put(MERCHANT_USER, new User(MERCHANT_USER, "M"));
		users.put(TERMINAL_USER, new User(TERMINAL_USER, "T"));
	}

	/** Sets how long a session lives without use. */
	public synchronized void setSessionMinutes(long minutes) {
		sessionMillis = minutes * 60000L;
	}

	/** Ends the idle life of every session now, as if the time-out had passed. */
	public synchronized void expireSessions() {
		for (Session session : sessions.values()) {
			session.lastUse = 0L;
		}
	}

	/**
	 * Times every session out as the host's session time-out does: unlike an idle expiry, such a
	 * session can't be renewed, and the session status and renewal answer 6.
	 */
	public synchronized void timeOutSessions() {
		for (Session session : sessions.values()) {
			session.timedOut = true;
		}
	}

	/** Gets a user by name, ignoring case, or null. */
	public synchronized User user(String name) {
		return name == null ? null : users.get(name.trim().toLowerCase(Locale.ROOT));
	}

	/** Gets the current password of a user (for tests). */
	public synchronized String password(String name) {
		User user = user(name);
		return user == null ? null : user.password;
	}

	/** Marks a user's password as one to change at next log in. */
	public synchronized void setMustChangePassword(String name, boolean mustChange) {
		user(name).mustChangePassword = mustChange;
	}

	/**
	 * Checks a password. A wrong one counts towards the lock when lockOnFailure.
	 *
	 * @return 0 when right, 4 for an unknown user, 1 for a wrong password, 35 when locked
	 */
	synchronized int checkPassword(User user, String password, boolean lockOnFailure) {
		if (user == null) {
			return 4;
		}
		if (user.locked) {
			return 35;
		}
		if (user.password.equals(password)) {
			user.failures = 0;
			return 0;
		}
		user.failures++;
		if (lockOnFailure && user.failures >= LOCK_AFTER) {
			user.locked = true;
			return 35;
		}
		return 1;
	}

	/** Issues a new session for a user, replacing the one it had. */
	synchronized Session open(User user) {
		byte[] secret = new byte[16];
		random.nextBytes(secret);
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).format(new Date())
				+ String.format(Locale.ROOT, "%04d", ++issued % 10000);
		Session session = new Session(user, hex(secret), timeStamp);
		sessions.put(user.name, session);
		return session;
	}

	/**
	 * Finds the live session named by a request: by its TimeStamp header when that names one,
	 * else by user name. Using it restarts its idle time unless only peeking.
	 *
	 * @return the session, or null when there is none or it has expired or ended
	 */
	synchronized Session live(String timeStampHeader, String userName, boolean touch) {
		Session found = find(timeStampHeader, userName);
		if (found == null || found.ended || found.timedOut || found.user.locked
				|| System.currentTimeMillis() - found.lastUse > sessionMillis) {
			return null;
		}
		if (touch) {
			found.lastUse = System.currentTimeMillis();
		}
		return found;
	}

	/** Tells whether the session a request names has timed out (see timeOutSessions). */
	synchronized boolean timedOut(String timeStampHeader, String userName) {
		Session found = find(timeStampHeader, userName);
		return found != null && found.timedOut;
	}

	private Session find(String timeStampHeader, String userName) {
		Session found = null;
		if (timeStampHeader != null && timeStampHeader.length() > 0) {
			for (Session session : sessions.values()) {
				if (session.timeStamp.equals(timeStampHeader)) {
					found = session;
				}
			}
		}
		if (found == null && userName != null) {
			User user = user(userName);
			found = user == null ? null : sessions.get(user.name);
		}
		return found;
	}

	/** Finds a live session of any user of the merchant (all users here belong to it). */
	synchronized Session liveForMerchant(String merchantId, String timeStampHeader) {
		if (merchantId != null && !MERCHANT_ID.equals(merchantId.trim())) {
			return null;
		}
		Session named = live(timeStampHeader, null, true);
		if (named != null) {
			return named;
		}
		for (Session session : sessions.values()) {
			Session live = live(null, session.user.name, true);
			if (live != null) {
				return live;
			}
		}
		return null;
	}

	/**
	 * Renews the session of a user who logged in and did not log out.
	 *
	 * @return the new session, or null
	 */
	synchronized Session renew(String userName) {
		User user = user(userName);
		Session old = user == null ? null : sessions.get(user.name);
		if (old == null || old.ended || old.timedOut || user.locked) {
			return null;
		}
		return open(user);
	}

	/** Ends a session. */
	synchronized void end(Session session) {
		session.ended = true;
	}

	static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
		}
		return out.toString();
	}
}
