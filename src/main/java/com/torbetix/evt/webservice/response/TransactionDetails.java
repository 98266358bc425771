/*
 * Holds one transaction's details as plain strings (reference, auth code, message, receipt text,
 * card number, expiry and cardholder) plus an integer status code. Every field has a matching
 * getter and setter with no checks, so values are stored exactly as given, null included.
 */
package com.torbetix.evt.webservice.response;

public class TransactionDetails {

    /**
     * Transaction Id
     */
    private String reference;

    /**
     * Authcode
     */
    private String authCode;

    /**
     * Status Message
     */
    private String message;

    /**
     * Receipt blob
     */
    private String receiptText;

    /**
     * Card details
     */
    private String cardNumber;

    /**
     * Kept as a String, so the setter accepts any text and no date parsing takes place.
     */
    private String expiry;

    private String cardholder;

    /**
     * status code for this record
     */
    private int statusCode = -1;

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return this.reference;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public String getReceiptText() {
        return this.receiptText;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getExpiry() {
        return this.expiry;
    }

    public void setCardholder(String cardholder) {
        this.cardholder = cardholder;
    }

    public String getCardholder() {
        return this.cardholder;
    }

    /**
     * Any int is accepted, including -1, which is also the starting value, so reading -1 does not
     * show whether this setter was ever called.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
