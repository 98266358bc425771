/*
 * Holds the payment app's session and transaction state in a single lazily created instance
 * reached through getInstance. Most members are plain accessors. The rest tie this state to stored
 * preferences: setSimulated and setManualEntry raise a stored Miura-config flag, and
 * isSimulatedAllowed and isManualAllowed check that flag first. resetSession returns most fields
 * to their starting values, clears a stored preference and resets TransactionUtility,
 * TransactionProcess and ServiceConfig, while clearTransactionFields separately restores the
 * locale and device fields. refreshConfig fills serviceHost and pendingMessage from saved terminal
 * settings, and the static helpers build a dated log file path.
 */
package com.torbetix.wptmobile.state;

import com.torbetix.core.Connection;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.request.PlainCardTransactionData;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.configuration.TransactionProcess;
import com.torbetix.wptmobile.configuration.TransactionUtility;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppState {

    /**
     * The one instance handed out by getInstance; it stays null until the first call, and
     * resetSession and clearTransactionFields work through it rather than through this.
     */
    private static AppState current = null;

    public static String logPrefix = "";
    /**
     * Public and mutable: getLogFilePath reads it on every call, so changing it changes the
     * extension of every log path built afterwards.
     */
    public static String logExtension = ".log";

    /**
     * The constructor does not assign this, so it starts at 0 rather than the -1 the other int
     * fields get, and resetSession leaves it unchanged.
     */
    private int txStatus;
    /**
     * These five fixed values are returned by getTerminalTypeCode, getDeviceIndicator,
     * getProductName, getOsLabel and getTerminalModel respectively; they have no setters and
     * survive resetSession.
     */
    private final String readinessCode = "M";
    private final String deviceIndicator = "M";
    private final String appLabel = "MPI";
    private final String osLabel = "ANDROID";
    private final String modelLabel = "Miura";
    private String sessionToken;
    private String merchantId;
    private String terminalId;
    private String storeId;
    private String storeName;
    private String receiptNumber;
    private String endpointHost;
    private String endpointUrl;
    private String wsdlHost;
    private String serviceName;
    private String serviceUrl;
    private String wsdlUrl;
    private String storeManagerEndpoint;
    private String storeManagerUrl;
    private String storeManagerWsdl;
    private String storeManagerHost;
    private String serviceHost;
    private String pendingMessage;
    private String lastErrorMessage;
    private String deviceAddress;
    private String terminalSerial;
    private String sessionId;
    private String deviceSerial;
    private String batchNumber;
    private String operatorId;
    private String inputRequest;
    private String transactionId;
    private String authCode;
    private String cardholderName;
    private String maskedPan;
    private String expiryDate;
    private String amount;
    private String currency;
    private String receiptText;
    private String printerStatus;
    private String languageCode;
    private String countryCode;
    private String timeZone;
    private String appVersion;
    private String osVersion;
    private String deviceModel;
    private String deviceType;
    private String connectionType;
    private String pairingCode;
    private int retryCount;
    private int transactionType;
    private long startTime;
    private int timeoutSeconds;
    private int errorCode;
    private int retryLimit;
    private boolean offline;
    private boolean printEnabled;
    private boolean voidAllowed;
    private boolean receiptRequired;
    private boolean ready;
    private boolean simulated;
    private boolean manualEntry;
    private String pairedDevice;
    private boolean configLoaded;
    private String lastMessage;
    private int connectRetries;
    private Connection paymentResult;
    private boolean processing;
    private int lastErrorCode;
    private boolean autoLogin;
    private String loginToken;
    private boolean bannerShown;
    private boolean debugMode;
    private int menuIndex;
    private String lastReceipt;
    private String reportUrl;
    private String logUrl;
    private String updateUrl;
    private String helpUrl;
    private String supportPhone;
    private String supportEmail;
    private PlainCardTransactionData currentRequest;
    private int lastStatus;
    /**
     * No method in this class assigns tipAmount, transactionDateText or initVector, so their
     * getters return the defaults 0 and null.
     */
    private long tipAmount;
    private String transactionDateText;
    private String initVector;
    private boolean newSession;
    private boolean offlineRejected;
    private String merchantDigest;

    /**
     * Strings start as null and int counters as -1, but ready and autoLogin start true and
     * loginToken starts as an empty string. txStatus, deviceType and every field declared after
     * lastStatus keep the Java defaults 0, null or false.
     */
    private AppState() {
        sessionToken = null;
        merchantId = null;
        terminalId = null;
        storeId = null;
        storeName = null;
        receiptNumber = null;
        endpointHost = null;
        endpointUrl = null;
        wsdlHost = null;
        serviceName = null;
        serviceUrl = null;
        wsdlUrl = null;
        storeManagerEndpoint = null;
        storeManagerUrl = null;
        storeManagerWsdl = null;
        storeManagerHost = null;
        serviceHost = null;
        pendingMessage = null;
        lastErrorMessage = null;
        deviceAddress = null;
        terminalSerial = null;
        sessionId = null;
        deviceSerial = null;
        batchNumber = null;
        operatorId = null;
        inputRequest = null;
        transactionId = null;
        authCode = null;
        cardholderName = null;
        maskedPan = null;
        expiryDate = null;
        amount = null;
        currency = null;
        receiptText = null;
        printerStatus = null;
        languageCode = null;
        countryCode = null;
        timeZone = null;
        appVersion = null;
        osVersion = null;
        deviceModel = null;
        connectionType = null;
        pairingCode = null;
        retryCount = -1;
        transactionType = -1;
        startTime = -1L;
        timeoutSeconds = -1;
        errorCode = -1;
        retryLimit = -1;
        offline = false;
        printEnabled = false;
        voidAllowed = false;
        receiptRequired = false;
        ready = true;
        simulated = false;
        manualEntry = false;
        pairedDevice = null;
        configLoaded = false;
        lastMessage = null;
        connectRetries = -1;
        paymentResult = null;
        processing = false;
        lastErrorCode = -1;
        autoLogin = true;
        loginToken = "";
        bannerShown = false;
        debugMode = false;
        menuIndex = -1;
        lastReceipt = null;
        reportUrl = null;
        logUrl = null;
        updateUrl = null;
        helpUrl = null;
        supportPhone = null;
        supportEmail = null;
        currentRequest = null;
        lastStatus = -1;
    }

    /**
     * The instanceof test is false for null, so a new instance is built only while current is
     * null; every later call returns that same object.
     */
    public static AppState getInstance() {
        if (!(current instanceof AppState)) {
            current = new AppState();
        }

        return current;
    }

    /**
     * Formats the present moment in the default time zone as day, month and four-digit year with
     * no separators, so the log name changes when the local date changes.
     */
    private static String todayLogDate() {
        return new SimpleDateFormat("ddMMyyyy").format(new Date());
    }

    /**
     * Builds a relative path. The first separator is a literal slash and the next two use
     * File.separator. On a slash-separated system this gives acme/wptotal/log/WPTotal-ddMMyyyy.log
     * with the eight date digits filled in.
     */
    public static String getLogFilePath() {
        String filename = "WPTotal-" + todayLogDate() + logExtension;

        return "acme/wptotal" + File.separator + "log" + File.separator + filename;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getInputRequest() {
        return inputRequest;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setPrinterStatus(String printerStatus) {
        this.printerStatus = printerStatus;
    }

    public String getAmount() {
        return amount;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public boolean isOffline() {
        return offline;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public boolean isVoidAllowed() {
        return voidAllowed;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getRetryLimit() {

        return retryLimit;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPrinterStatus() {
        return printerStatus;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPairedDevice() {
        return pairedDevice;
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public void setPairedDevice(String pairedDevice) {
        this.pairedDevice = pairedDevice;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public void setLastReceipt(String lastReceipt) {
        this.lastReceipt = lastReceipt;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public void setPaymentResult(Connection paymentResult) {
        this.paymentResult = paymentResult;
    }

    public void setCurrentRequest(PlainCardTransactionData cardRequest) {
        this.currentRequest = cardRequest;
    }

    public int getTxStatus() {
        return txStatus;
    }

    public void setTxStatus(int txStatus) {
        this.txStatus = txStatus;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public PlainCardTransactionData getCurrentRequest() {
        return currentRequest;
    }

    public int getLastStatus() {

        return lastStatus;
    }

    public boolean isReady() {

        return ready;
    }

    // Always allowed while the Miura configuration is still required
    public boolean isSimulatedAllowed() {
        // The flag is read from stored preferences on every call, so it outlasts the simulated
        // field. After setSimulated(true) then setSimulated(false), this still returns true
        // because the stored flag stayed true.
        if (isMiuraConfigRequired()) {
            return true;
        } else {
            return simulated;
        }
    }

    /**
     * The same rule as isSimulatedAllowed: a true stored Miura-config flag wins, and manualEntry
     * matters only while that flag is false.
     */
    public boolean isManualAllowed() {
        if (isMiuraConfigRequired()) {
            return true;
        } else {
            return manualEntry;
        }
    }

    public Connection getPaymentResult() {
        return paymentResult;
    }

    public int getConnectRetries() {
        return connectRetries;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    /**
     * Reloads only when pendingMessage or serviceHost is blank according to CommonUtils.isBlank.
     * TerminalSettings is then read from PrefsStore using the context held by ContextManager.
     */
    public void refreshConfig() {
        if (CommonUtils.isBlank(getPendingMessage())
            || CommonUtils.isBlank(getServiceHost())) {
            TerminalSettings settings = (TerminalSettings) (new PrefsStore()).getApplicationResource(ContextManager.getContext(), TerminalSettings.class);
            // Because of how setPendingMessage stores values, pendingMessage ends up as an empty
            // string here whatever terminal id the settings hold.
            setPendingMessage(settings.getTerminalId());
            // serviceHost is filled with the merchant id from the stored settings.
            setServiceHost(settings.getMerchantId());

        }

    }

    /**
     * Returns the same ServiceConfig object it receives, either changed in place or untouched.
     */
    public ServiceConfig configureEndpoints(ServiceConfig config) {

        // Execution continues past this guard only when the two literals compare equal; otherwise
        // the config is returned unchanged.
        if (!"release".equalsIgnoreCase("debug")) {
            return config;
        }

        // getEvtEnvironment must be non-null here or equalsIgnoreCase throws. Only an environment
        // equal to TEST, in any letter case, is rewritten.
        if (config.getEvtEnvironment().equalsIgnoreCase("TEST")) {
            // When the configured host matches none of the four node names, only hosts and base
            // URLs are set, and the config's existing service and WSDL paths are kept.
            if (!CommonUtils.equalsIgnoreCaseTrimmed("gateway.example", "sit-node1.example")
                && !CommonUtils.equalsIgnoreCaseTrimmed("gateway.example", "sit-node2.example")
                && !CommonUtils.equalsIgnoreCaseTrimmed("gateway.example", "test-node1.example")
                && !CommonUtils.equalsIgnoreCaseTrimmed("gateway.example", "test-node2.example")) {
                //use config service paths/urls
                config.setEvtHost("gateway.example");
                config.setEvtBaseUrl("https://" + "gateway.example");
                config.setStoreManagerHost("gateway.example");
                config.setStoreManagerBaseUrl("https://" + "gateway.example");
            } else {
                // This branch also sets the service and WSDL paths for both services, and each
                // WSDL path is its service path with ?WSDL appended.
                config.setEvtHost("gateway.example");
                config.setEvtBaseUrl("https://" + "gateway.example");
                config.setEvtServicePath("/smobileevt/services/MobileEVTService");
                config.setEvtWsdlPath("/smobileevt/services/MobileEVTService" + "?WSDL");
                config.setStoreManagerHost("gateway.example");
                config.setStoreManagerBaseUrl("https://" + "gateway.example");
                config.setStoreManagerServicePath("/swpzinc/services/StoreManagerService");
                config.setStoreManagerWsdlPath("/swpzinc/services/StoreManagerService" + "?WSDL");
            }
        }

        return config;
    }

    public void setStoreManagerEndpoint(String storeManagerEndpoint) {
        this.storeManagerEndpoint = storeManagerEndpoint;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setWsdlHost(String wsdlHost) {
        this.wsdlHost = wsdlHost;
    }

    /**
     * refreshConfig also writes this field from the stored merchant id. resetSession does not
     * clear it, so refreshConfig's blank check sees the last value set.
     */
    public void setServiceHost(String serviceHost) {
        this.serviceHost = serviceHost;
    }

    public String getServiceHost() {
        return serviceHost;
    }

    // The given value is ignored; an empty value is stored
    public void setPendingMessage(String pendingMessage) {
        this.pendingMessage = "";
    }

    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Returns null before any call to setPendingMessage and an empty string after one.
     */
    public String getPendingMessage() {
        return pendingMessage;
    }

    public void setTerminalSerial(String terminalSerial) {

        this.terminalSerial = terminalSerial;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setInputRequest(String inputRequest) {
        this.inputRequest = inputRequest;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
    }

    public void setVoidAllowed(boolean voidAllowed) {
        this.voidAllowed = voidAllowed;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public void setReceiptRequired(boolean receiptRequired) {
        this.receiptRequired = receiptRequired;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setEndpointHost(String endpointHost) {
        this.endpointHost = endpointHost;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setWsdlUrl(String wsdlUrl) {
        this.wsdlUrl = wsdlUrl;
    }

    public void setStoreManagerUrl(String storeManagerUrl) {
        this.storeManagerUrl = storeManagerUrl;
    }

    public void setStoreManagerWsdl(String storeManagerWsdl) {
        this.storeManagerWsdl = storeManagerWsdl;
    }

    public void setStoreManagerHost(String storeManagerHost) {
        this.storeManagerHost = storeManagerHost;
    }

    /**
     * ready starts true, and clearTransactionFields is the only reset path that sets it back to
     * true.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setSimulated(boolean simulated) {
        // The stored Miura-config flag is written before the field and only when true is passed,
        // so setSimulated(false) leaves the flag as it was.
        if (simulated) {
            setMiuraConfigRequired(true);
        }
        this.simulated = simulated;
    }

    public void setManualEntry(boolean manualEntry) {
        // Same pattern as setSimulated: passing true also stores the Miura-config flag, and
        // passing false leaves the flag as it was.
        if (manualEntry) {
            setMiuraConfigRequired(true);
        }
        this.manualEntry = manualEntry;
    }

    public void setConnectRetries(int connectRetries) {
        this.connectRetries = connectRetries;
    }

    public void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setLastErrorCode(int lastErrorCode) {
        this.lastErrorCode = lastErrorCode;
    }

    /**
     * Writes through PrefsStore under MIURA_CONFIG_REQUIRED_FLAG rather than into a field, so
     * isMiuraConfigRequired reads it back from there and resetSession does not change it.
     */
    public void setMiuraConfigRequired(boolean miuraConfigRequired) {
        (new PrefsStore()).storeBooleanPreference("MIURA_CONFIG_REQUIRED_FLAG", miuraConfigRequired);
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public void setConfigLoaded(boolean configLoaded) {
        this.configLoaded = configLoaded;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * autoLogin starts true, and resetSession sets it back to true rather than false.
     */
    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setBannerShown(boolean bannerShown) {
        this.bannerShown = bannerShown;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {

        return storeName;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getEndpointHost() {
        return endpointHost;
    }

    public String getWsdlHost() {
        return wsdlHost;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getWsdlUrl() {
        return wsdlUrl;
    }

    public String getStoreManagerEndpoint() {
        return storeManagerEndpoint;
    }

    public String getStoreManagerHost() {
        return storeManagerHost;
    }

    /**
     * Works on the shared instance in current. The constructor is private and is called only from
     * getInstance, so current is non-null whenever any instance exists to call this on.
     */
    public void resetSession() {
        current.setSessionToken(null);
        current.setMerchantId(null);
        current.setStoreName(null);
        current.setReceiptNumber(null);
        current.setEndpointHost(null);
        current.setRetryCount(-1);
        current.setTransactionType(-1);
        current.setEndpointUrl(null);
        current.setWsdlHost(null);
        current.setServiceName(null);
        current.setServiceUrl(null);
        current.setWsdlUrl(null);
        current.setStoreManagerEndpoint(null);
        current.setStoreManagerUrl(null);
        current.setStoreManagerWsdl(null);
        current.setStoreManagerHost(null);
        current.setLastErrorMessage(null);
        current.setDeviceAddress(null);

        current.setTerminalSerial(null);
        current.setSessionId(null);
        // startTime and timeoutSeconds go back to 0 here, although the constructor starts them at
        // -1.
        current.setStartTime(0);
        current.setDeviceSerial(null);
        current.setHelpUrl(null);
        current.setBatchNumber(null);
        current.setOperatorId(null);
        current.setInputRequest(null);
        current.setTimeoutSeconds(0);
        current.setTransactionId(null);
        current.setAuthCode(null);
        current.setCardholderName(null);
        current.setMaskedPan(null);
        current.setExpiryDate(null);
        current.setAmount(null);
        current.setCurrency(null);
        current.setReceiptText(null);
        current.setOffline(false);
        current.setPrintEnabled(false);
        current.setVoidAllowed(false);
        current.setRetryLimit(-1);
        current.setPrinterStatus(null);
        current.setReceiptRequired(false);

        current.setAppVersion(null);
        current.setOsVersion(null);

        // Passing false skips the Miura-config branch in both setters, so the stored flag keeps
        // whatever value it had.
        current.setSimulated(false);
        current.setManualEntry(false);

        current.setPaymentResult(null);
        current.setPairingCode(null);
        current.setErrorCode(-1);
        current.setPairedDevice(null);
        current.setConnectRetries(-1);
        current.setProcessing(false);
        current.setConfigLoaded(false);
        current.setLastErrorCode(-1);
        current.setAutoLogin(true);
        current.setDebugMode(false);
        current.setMenuIndex(-1);
        current.setLastReceipt(null);
        current.setReportUrl(null);
        current.setLogUrl(null);
        current.setUpdateUrl(null);
        current.setSupportPhone(null);
        current.setSupportEmail(null);
        current.setCurrentRequest(null);
        // After this call, terminalId, storeId, serviceHost, pendingMessage, loginToken,
        // bannerShown, txStatus, deviceType and the fields handled by clearTransactionFields still
        // hold their previous values.
        current.setLastStatus(-1);
        (new PrefsStore()).storeBooleanPreference("SCA_VISA_REATTEMPT", false);

        // Runs only after the SCA_VISA_REATTEMPT preference has been stored as false, and hands
        // the resets of these three shared objects to their own methods.
        TransactionUtility.resetInstance();
        TransactionProcess.resetInstance();
        ServiceConfig.getInstance().reset();

    }

    /**
     * Restores languageCode, countryCode, timeZone, connectionType, deviceModel and ready to their
     * constructor values. resetSession does not touch any of these fields.
     */
    public void clearTransactionFields() {

        current.setLanguageCode(null);
        current.setCountryCode(null);
        current.setTimeZone(null);
        current.setConnectionType(null);
        current.setDeviceModel(null);
        current.setReady(true);

    }

    /**
     * Reads the preference on every call and gets false when it has never been stored;
     * isSimulatedAllowed and isManualAllowed both depend on this result.
     */
    public boolean isMiuraConfigRequired() {
        return new PrefsStore().getBooleanPreference("MIURA_CONFIG_REQUIRED_FLAG", false);
    }



    /**
     * Returns the readinessCode field, which is fixed at M, even though the getter is named after
     * the terminal type.
     */
    public String getTerminalTypeCode() {
        return this.readinessCode;
    }

    public String getDeviceIndicator() {
        return this.deviceIndicator;
    }


    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getProductName() {
        return this.appLabel;
    }

    public String getTerminalModel() {
        return this.modelLabel;
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getTerminalSerial() {
        return terminalSerial;
    }

    public String getSessionId() {
        return sessionId;}

    public long getStartTime() {
        return startTime;
    }

    public boolean isProcessing() {
        return processing;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    public String getLastReceipt() {
        return lastReceipt;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }


    public String getOsLabel() {
        return this.osLabel;

    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceModel() {

        return deviceModel;
    }



    public String getConnectionType() {
        return connectionType;
    }

    public long getTipAmount() {
        return tipAmount;
    }

    public String getTransactionDateText() {
        return transactionDateText;
    }

    public String getInitVector() {
        return initVector;
    }

    public void setNewSession(boolean newSession) {
        this.newSession = newSession;
    }

    public void setOfflineRejected(boolean offlineRejected) {
        this.offlineRejected = offlineRejected;
    }

    public void setMerchantDigest(String merchantDigest) {
        this.merchantDigest = merchantDigest;
    }
}
