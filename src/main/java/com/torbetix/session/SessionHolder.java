package com.torbetix.session;

import org.a.a.l;

/**
 * Lazily created single instance shared by all callers.
 */
public class SessionHolder {
    private static SessionHolder instance = null;
    private l session = null;

    private SessionHolder() {
    }

    public static SessionHolder getInstance() {
        if (instance == null)
            instance = new SessionHolder();
        return instance;
    }

    /**
     * The held session is replaced only when one is already held; with none held this does
     * nothing.
     */
    public void loadSession(String raw) {
        session = getSession();
        if (session != null) {
            session = l.b(raw);
            setSession(session);
        }
    }

    public void setSession(l session) {
        this.session = session;
    }

    public l getSession() {
        return session;
    }

    /**
     * This and the next two setters do nothing when no session is held.
     */
    public void setText(String text) {
        session = getSession();
        if (session != null)
            session.c(text);

    }

    public void appendText(String text) {
        session = getSession();
        if (session != null)
            session.a(text);
    }

    public void setRaw(String raw) {
        session = getSession();
        if (session != null)
            session.b((Object) raw);
    }
}
