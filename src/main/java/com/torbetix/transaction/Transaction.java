/*
 * Mutable record of one transaction's card, track and control values, plus a list of state
 * listeners. The constructor calls init, which creates the listener list and sets state to -1, so
 * listeners can be added right away. setState is the only setter with side effects: it may also
 * change the status, and then it calls every registered listener. TransactionController reads the
 * reference, data and payload length from this object and calls setState(147) when they are
 * missing.
 */
package com.torbetix.transaction;

import java.util.ArrayList;

/*
 * Holds the data and state of a transaction and notifies the registered
 * listeners whenever the state changes
 */
public class Transaction {

    public enum PciStandard {
        PCI_3,
        PCI_5;
    }

    /**
     * Last value passed to setState, or -1 until then; no getter exposes it here.
     */
    private int state;
    private int payloadLength;
    private PciStandard mode;
    /**
     * -1 until set; setState switches it to 0x01 for states 143 and 146.
     */
    private int status = -1;
    private String reference = null;
    private int maxLength = -1;
    private byte[] data = null;
    private String text = null;
    private byte type = 0;
    private byte flags = 0x00;
    private boolean enabled = false;
    private String track1 = null, track2 = null;
    private String serialNumber = null;
    private String cardholderName = null;
    private boolean online = false;
    /**
     * Stored and returned as the same array reference, with no copy.
     */
    private DataEntry[] entries = null;
    private boolean ready = false;
    private boolean finished = false;
    private int counter = 0;
    private boolean secure = false;
    private int attempts = 0;

    /**
     * Created by init; addListener and setState rely on it not being null.
     */
    private java.util.ArrayList<StateListener> listeners = null;

    public Transaction() {
        init();
    }

    public void setEntries(DataEntry[] entries) {
        this.entries = entries;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public DataEntry[] getEntries() {
        return entries;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public String getText() {
        return text;
    }

    public byte getType() {
        return type;
    }

    public void setMaxLength(int length) {
        maxLength = length;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


    public String getCardholderName() {
        return cardholderName;
    }


    public void setCardholderName(String holderName) {
        this.cardholderName = holderName;
    }


    public void setOnline(boolean online) {
        this.online = online;
    }


    public void setFinished(boolean finished) {
        this.finished = finished;
    }


    /**
     * Duplicates are allowed, so a listener added twice is called twice for each state change.
     */
    public void addListener(StateListener listener) {
        listeners.add(listener);
    }


    /**
     * Removes only the first equal occurrence.
     */
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the earliest added listener still registered, or null when none is registered.
     */
    public StateListener getFirstListener() {
        StateListener result = null;
        if (listeners != null && listeners.size() > 0) {
            result = listeners.get(0);
        }
        return result;
    }

    /**
     * A subclass that overrides this must still create the listener list, or addListener and
     * setState will fail.
     */
    protected void init() {
        listeners = new java.util.ArrayList<StateListener>();
        state = -1;
    }

    /**
     * Stores the state and sets status to 0x01 for 143 or 146 before notifying, then calls the
     * listeners in the order they were added.
     */
    public void setState(int state) {
        this.state = state;
        if (this.state == 143 || this.state == 146) {
            setStatus(0x01);
        }
        // Iterating a copy lets a listener add or remove listeners during its callback without
        // disturbing this loop.
        StateListener[] list = listeners.toArray(new StateListener[0]);
        for (StateListener listener : list) {
            // The mode argument is always 0 here, whatever the mode field holds.
            listener.onStateChanged(state, 0);
        }
    }

    public boolean isReady() {
        return ready;
    }


    public void setReady(boolean aReady) {
        this.ready = aReady;
    }


    public boolean isSecure() {
        return secure;
    }


    public void setSecure(boolean secure) {
        this.secure = secure;
    }


    public byte getFlags() {
        return flags;
    }


    public void setReference(String reference) {
        this.reference = reference;
    }


    public int getPayloadLength() {
        return payloadLength;
    }


    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public PciStandard getMode() {
        return mode;
    }

    public void setMode(PciStandard mode) {
        this.mode = mode;
    }


    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }


    public int getAttempts() {
        return attempts;
    }

    public String getReference() {
        return reference;
    }
}
