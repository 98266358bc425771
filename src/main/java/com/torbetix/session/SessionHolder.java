/*
 * Holds one lazily created, shared instance that carries a log4j Logger and forwards text to it at
 * info, debug or error level. Each method does nothing while no logger is set, so setSession must
 * supply one before the others have any effect.
 */
package com.torbetix.session;

import org.apache.log4j.Logger;

public class SessionHolder {
    private static SessionHolder instance = null;
    private Logger session = null;

    private SessionHolder() {
    }

    public static SessionHolder getInstance() {
        if (instance == null)
            instance = new SessionHolder();
        return instance;
    }

    /**
     * Replaces the logger with one named by raw, but only when a logger is already set.
     */
    public void loadSession(String raw) {
        session = getSession();
        if (session != null) {
            session = Logger.getLogger(raw);
            setSession(session);
        }
    }

    public void setSession(Logger session) {
        this.session = session;
    }

    public Logger getSession() {
        return session;
    }

    public void setText(String text) {
        session = getSession();
        if (session != null)
            session.info(text);

    }

    public void appendText(String text) {
        session = getSession();
        if (session != null)
            session.debug(text);
    }

    public void setRaw(String raw) {
        session = getSession();
        if (session != null)
            session.error(raw);
    }
}
