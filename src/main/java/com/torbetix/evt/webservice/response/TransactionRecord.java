/*
 * Holds one transaction record as a status code and eight string fields. The status starts at -1
 * and the strings start at null, and each setter stores its value unchanged. Getters cover the
 * status, reference, auth code, terminal id, card number, currency and merchant id.
 */
package com.torbetix.evt.webservice.response;

public class TransactionRecord {

    private int status = -1;

    private String reference;
    private String authCode;
    private String terminalId;
    /**
     * cardholder and amount have setters but no getters, so they cannot be read back from this
     * class. merchantId holds the charge's authorisation decision ("1" approved).
     */
    private String merchantId;
    private String cardholder;
    private String cardNumber;
    private String currency;
    private String amount;

    /**
     * Any int is stored, including the -1 starting value, so reading -1 does not show whether
     * setStatus was called.
     */
    public void setStatus( int status ) {
        this.status = status;
    }

    public void setReference( String reference ) {
        this.reference = reference;
    }

    public void setAuthCode( String authCode ) {
        this.authCode = authCode;
    }

    public void setTerminalId( String terminalId ) {
        this.terminalId = terminalId;
    }

    public void setMerchantId( String merchantId ) {
        this.merchantId = merchantId;
    }

    public void setCardholder( String cardholder ) {
        this.cardholder = cardholder;
    }

    public void setCardNumber( String cardNumber ) {
        this.cardNumber = cardNumber;
    }

    public void setCurrency( String currency ) {
        this.currency = currency;
    }

    public void setAmount( String amount ) {
        this.amount = amount;
    }

    public int getStatus() {
        return this.status;
    }

    public String getReference() {
        return this.reference;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getTerminalId() {
        return this.terminalId;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getCurrency() {
        return this.currency;
    }

    /**
     * Returns the string exactly as it was set, or null if setMerchantId was never called.
     */
    public String getMerchantId() {
        return this.merchantId;
    }
}
