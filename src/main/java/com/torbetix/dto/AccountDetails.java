/*
 * Mutable holder for account, billing, contact, card and transaction fields, filled through plain
 * setters that store whatever they are given, with no checks or conversion. Only five values can
 * be read back through getters: account name, cardholder name, cardholder country, credit limit
 * and access token. Every other field can be written from outside the class but not read. Unlike
 * most classes in this package, it has none of the index-based a() methods. ValueListResponse
 * holds one as its account field and names AccountDetails.class when it describes that slot.
 */
package com.torbetix.dto;

public class AccountDetails  {

    /**
     * String fields start as null, and setters keep null or empty strings exactly as passed, so
     * code reading the getters must allow for null.
     */
    private  String accountName;
    private String accountType;
    private  String accountStatus;
    /**
     * Credit limit is a plain int that stays 0 until setCreditLimit is called, so a limit of 0
     * cannot be told apart from one that was never set.
     */
    private int creditLimit;
    private String currency;
    private String region;
    private String reference;
    private String billingStreet;
    private String billingCity;
    private String billingPostcode;
    private String billingCountry;
    private String contactEmail;
    private String contactPhone;
    private String contactName;
    private String companyName;
    private String cardholderName;
    private String cardholderCountry;
    private String merchantId;
    private String terminalId;
    private String batchNumber;
    private String invoiceNumber;
    private String orderNumber;
    private String description;
    private String notes;
    private String channel;
    private String source;
    /**
     * Kept exactly as passed to setAccessToken and returned unchanged by getAccessToken; this
     * class never trims, copies or clears it.
     */
    private String accessToken;
    /**
     * Defaults to false; it has a setter but no getter in this class.
     */
    private boolean enabled;

    public String getAccountName() {
        return accountName;
    }

    /**
     * Accepts any int, including negative values; no range is enforced.
     */
    public void setCreditLimit(int creditLimit) {
        this.creditLimit = creditLimit;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getCardholderCountry() {
        return cardholderCountry;
    }

    public int getCreditLimit() {
        return creditLimit;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setBillingStreet(String billingStreet) {
        this.billingStreet = billingStreet;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }

    public void setBillingPostcode(String billingPostcode) {
        this.billingPostcode = billingPostcode;
    }

    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setCardholderCountry(String cardholderCountry) {
        this.cardholderCountry = cardholderCountry;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
