package com.torbetix.wptmobile.requests;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.payload.CustomerDetails;
import com.torbetix.evt.webservice.payload.ExtendedOptionsList;
import com.torbetix.evt.webservice.payload.PaymentRequest;
import com.torbetix.evt.webservice.payload.ShippingAddress;
import com.torbetix.evt.webservice.payload.ShippingAddressList;
import com.torbetix.evt.webservice.payload.TransactionDetailsList;
import com.torbetix.evt.webservice.response.CancelResult;
import com.torbetix.evt.webservice.response.ChargeResult;
import com.torbetix.evt.webservice.response.DeviceResult;
import com.torbetix.evt.webservice.response.StatusResult;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.message.MessageException;
import com.torbetix.wptmobile.message.MessageParser;
import com.torbetix.wptmobile.message.Receipt;
import com.torbetix.wptmobile.message.Transaction;
import com.torbetix.wptmobile.message.TransactionMessage;
import com.torbetix.wptmobile.screens.BluetoothStateReceiver;
import com.torbetix.wptmobile.screens.IntegrationSplashScreen;
import com.torbetix.wptmobile.screens.Login;
import com.torbetix.wptmobile.screens.SessionTimeOut;
import com.torbetix.wptmobile.screens.TransactionScreen;
import com.torbetix.wptmobile.tags.TagFormats;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class prepares transaction output data after completing the transaction processing for each request when merchant app is accessed as integration
 * and display proper screens.
 *
 */
public class ResponseController implements StatusListener {
    boolean skipStandalone = false;
    private static ResponseController instance = null;
    public static boolean busy = false;
    private BluetoothStateReceiver bluetoothStateReceiver = null;
    private PrefsStore ds = null;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private AppState appConfig = AppState.getInstance();
    private StoreManagerWebServicesHandler connectionHandler = null;
    private ResponseHandler logoutManager = null;
    Logger logger = LogConfigurator.getLogger("ResponseController=>");
    private String outputData = null;
    private ServiceConfig webServiceClient = null;
    private TransactionMessage formatter = null;

    private ResponseController() {

    }

    public static ResponseController getInstance() {
        if (CommonUtils.isNull(instance)) {
            instance = new ResponseController();
        }
        return instance;
    }

    /**
     * This method navigates to required screen after completing transaction processing results for each request when merchant app is using as stand
     * alone application.
     *
     * @param outputData - output data after completing transaction processing results for each request while using standalone application.
     */
    private void navigateForResult(String outputData, Transaction msg) {

        if (msg.getPinTries() != -1) {
            if (msg.getPinTries() == 52) {
                Intent loginScreen = new Intent(ContextManager.getContext(), Login.class);
                loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ContextManager.getContext().startActivity(loginScreen);
            } else if (msg.getPinTries() == 51) {
                Intent listScreen = new Intent(ContextManager.getContext(), SessionTimeOut.class);
                ContextManager.getContext().startActivity(listScreen);
            } else {
                Intent transScreen = new Intent(ContextManager.getContext(), TransactionScreen.class);
                transScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ContextManager.getContext().startActivity(transScreen);
            }

        } else {
            if (msg.getStatus() != '\u0049') {
                Intent listScreen = new Intent(ContextManager.getContext(), TransactionScreen.class);
                if (!CommonUtils.isBlank(outputData)) {
                    listScreen.putExtra("OUTPUT_TXT", outputData);
                }
                listScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ContextManager.getContext().startActivity(listScreen);
            }
        }


    }

    private void handleParsedOutput(String outputData, Transaction message, boolean skip) {
        this.outputData = outputData;
        if (message.getPinTries() == 52 || message.getPinTries() == 51) {
            logger.debug("ThirdParty Txn OutPut Data :: \n" + formatter.maskSensitiveFields(this.outputData));
            handleThirdPartyOutput(outputData, skip);
        } else {
            webServiceClient = ServiceConfig.getInstance();
            if (!(CommonUtils.isBlank(webServiceClient.getServiceId())) && !skip) {
                // Log out first; the output is handed over in the logout callbacks.
                logoutManager = ResponseHandler.parseValueListFlags();

                connectionHandler = StoreManagerWebServicesHandler.getInstance();
                logoutManager.setListener(this);
                connectionHandler.logout3();

            } else {

                logger.debug("ThirdPartyTxn OutPut Data :: \n" + formatter.maskSensitiveFields(this.outputData));
                handleThirdPartyOutput(outputData, skip);
            }
        }
    }

    /**
     * This method triggers the logic for processing results of each request.
     *
     * @param outputData - output data after completing transaction processing results for each request while using standalone application.
     */
    private void processOutput(String outputData, boolean skip) {
        this.outputData = outputData;
        int mode = 0;
        skipStandalone = skip;

        MessageParser msgParser = new MessageParser();
        formatter = new TransactionMessage();
        Transaction message = null;

        try {
            message = msgParser.parse(outputData);
        } catch (MessageException e) {
            e.printStackTrace();
        }

        if (!CommonUtils.isNull(message)) {
            mode = message.getEntryMode();
        }

        if (appConfig.isReady() && !skip) {
            logger.debug("Standalone OutPut Data :: \n" + formatter.maskSensitiveFields(this.outputData));
            if (appConfig.isAutoLogin()) {
                // clear session from app
                appConfig.resetSession();
                appConfig.clearTransactionFields();
            }
            // Choose the next screen by the entry mode of the parsed message.
            switch (mode) {

                case 1:
                    navigateForResult(null, message);
                    break;
                case 2:
                    navigateForResult(null, message);
                    break;
                case 4:
                case 5:
                    navigateForResult(outputData, message);
                    break;

                case 19:
                    if (appConfig.isAutoLogin()) {
                        navigateForResult(null, message);
                    } else {
                        appConfig.resetSession();
                        appConfig.clearTransactionFields();
                        navigateForResult(outputData, message);
                    }
                    break;
                case 48:
                case 49:
                    navigateForResult(outputData, message);
                    break;
                default:
                    Intent listScreen = new Intent(ContextManager.getContext(), TransactionScreen.class);
                    listScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ContextManager.getContext().startActivity(listScreen);

            }
        } else {
            handleParsedOutput(outputData, message, skip);
        }
    }

    private void sendReceiptBroadcast(String outputData) {
        Intent receiptIntent = new Intent("outputReq.intent.action.receipt");
        receiptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        receiptIntent.putExtra("OUTPUT_TXT", outputData);
        if (!CommonUtils.isBlank(appConfig.getConnectionType())) {
            receiptIntent.setPackage(appConfig.getConnectionType());
        }
        ContextManager.getContext().startActivity(receiptIntent);
    }

    private void handleThirdPartyOutput(String outputData, boolean skip) {
        try {
            if (!CommonUtils.isBlank(appConfig.getInputRequest()) && !skip) {
                if (isThirdPartyApp()) {
                    if (!CommonUtils.isBlank(appConfig.getDeviceModel())) {
                        appConfig.setConnectionType(appConfig.getDeviceModel());
                        appConfig.setDeviceModel("");
                    }
                    sendReceiptBroadcast(outputData);

                    appConfig.resetSession();
                    appConfig.clearTransactionFields();

                    ContextManager.finishPendingActivities();
                    ContextManager.finishActivities();

                    System.exit(0);

                }
            } else {
                if (isThirdPartyApp()) {
                    sendReceiptBroadcast(outputData);
                }
            }
        } catch (Exception e) {
            logger.error("Exception in handleThirdPartyTxnOutPut() :: " + e);
            System.exit(0);
        }
    }

    private boolean isThirdPartyApp() {
        return (!CommonUtils.isBlank(appConfig.getInputRequest()) && (CommonUtils.equalsIgnoreCaseTrimmed(appConfig.getTimeZone(),
                "THIRDPARTYAPP") || CommonUtils.equalsIgnoreCaseTrimmed(appConfig.getCountryCode(), "THIRDPARTYAPP")));
    }

    private String buildOutputData() {
        TransactionMessage transactionMessage = new TransactionMessage();
        String output = TransactionMessage.toMessage(transactionMessage.buildTransaction());
        return output;
    }

    private void saveUpdateData() {
        ChargeResult request = new ChargeResult();
        StatusResult status = new StatusResult();
        CancelResult issue = new CancelResult();
        DeviceResult store = new DeviceResult();

        PrefsStore prefsStore = new PrefsStore();

        PaymentRequest table1 = (PaymentRequest) prefsStore.getDataSet("EMVCONFIGURATIONDATASET", PaymentRequest.class);
        TransactionDetailsList table2 = (TransactionDetailsList) prefsStore.getDataSet("ACQUIRERDATASET",
                TransactionDetailsList.class);
        ExtendedOptionsList table3 = (ExtendedOptionsList) prefsStore.getDataSet("ISSUERDATASET", ExtendedOptionsList.class);
        CustomerDetails table4 = (CustomerDetails) prefsStore.getDataSet("MERCHANTDATASET", CustomerDetails.class);

        if (!CommonUtils.isNull(table1)) {
            if (!CommonUtils.isNull(table2)) {
                if (!CommonUtils.isNull(table3)) {
                    if (!CommonUtils.isNull(table4)) {
                        request.setPayload(table1);
                        status.setPayload(table2);
                        issue.setPayload(table3);
                        store.setPayload(table4);

                        prefsStore.storeDataSet("EMVCONFIGURATIONDATASET", request);
                        prefsStore.storeDataSet("ACQUIRERDATASET", status);
                        prefsStore.storeDataSet("ISSUERDATASET", issue);
                        prefsStore.storeDataSet("MERCHANTDATASET", store);
                    }
                }
            }
        }
    }

    private void storePinpadBTDeviceAddress() {

        Logger logger = LogConfigurator.getLogger("ResponseController=>");
        logger.info("ENTERING=> storePinpadBTDeviceAddress()");

        PrefsStore store = new PrefsStore();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        Object settingsObject = store.getConfiguration(MerchantSettings.class);
        if (CommonUtils.isNull(settingsObject) || CommonUtils.isNull(pairedDevices) || pairedDevices.size() <= 0) {
            logger.info("EXITING=> storePinpadBTDeviceAddress()");
            return;
        }
        MerchantSettings merchantSettings = (MerchantSettings) settingsObject;
        String deviceName = merchantSettings.getRegion();
        Iterator iterator = pairedDevices.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) iterator.next();
            if (CommonUtils.equalsIgnoreCaseTrimmed(device.getName(), deviceName)) {
                merchantSettings.setAccountName(device.getAddress());
                store.storeConfiguration(merchantSettings);
                break;
            }
        }


        logger.info("EXITING=> storePinpadBTDeviceAddress()");


    }

    private void finishAppUpdate() {
        storePinpadBTDeviceAddress();
        ds.storeBooleanPreference("PREFS_APP_UPDATE_FLAG", true);
        appConfig.setMiuraConfigRequired(true);
    }

    private void registerBluetoothReceiver() {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        finishAppUpdate();
                        notifySplashScreen();
                        unregisterBluetoothReceiver();
                        break;
                }
            }
        };

        bluetoothStateReceiver = new BluetoothStateReceiver();
        bluetoothStateReceiver.setHandler(handler);

        final IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextManager.getContext().registerReceiver(bluetoothStateReceiver, bluetoothFilter);

    }

    private void unregisterBluetoothReceiver() {
        if (!CommonUtils.isNull(bluetoothStateReceiver)) {
            bluetoothStateReceiver.setHandler(null);
            ContextManager.getContext().unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }
    }

    private void notifySplashScreen() {

        if (ContextManager.getContext() instanceof IntegrationSplashScreen) {
            ((IntegrationSplashScreen) ContextManager.getContext()).showPermissionDeniedDialog();
        }
    }

    @Override
    public void onSuccess(int cmdCode) {
        switch (cmdCode) {
            case 1:
                logger.debug("Output Data Logout Success :: \n" + formatter.maskSensitiveFields(outputData));
                handleThirdPartyOutput(outputData, skipStandalone);
                break;
        }
    }

    @Override
    public void onFailure(int cmdCode) {
        switch (cmdCode) {
            case 1:
                logger.debug("Output Data Logout Failure :: \n" + formatter.maskSensitiveFields(outputData));
                handleThirdPartyOutput(outputData, skipStandalone);
                break;
        }
    }

    /**
     * This method prepares for transaction processing using input parameters of the request before proceeding the call to transaction processing screens.
     */
    public void prepareTransaction() {

        Logger logger = LogConfigurator.getLogger("ResponseController=>");
        logger.info("ENTERING => prepareTransaction()");

        loadCardTables();
        storeAppVersion();

        try {
            TransactionMessage msgProcessor = new TransactionMessage();
            // Copy the values of the input request into the application state.
            if (!CommonUtils.isBlank(appConfig.getInputRequest())) {
                Receipt hashMap = msgProcessor.parseMessage(appConfig.getInputRequest());
                if (!CommonUtils.isNull(hashMap)) {
                    appConfig.setStartTime(hashMap.getTimestamp());
                    appConfig.setTransactionType(hashMap.getCount());
                    appConfig.setEndpointUrl(CommonUtils.stripNonAlphanumeric(hashMap.getCardType()));
                    appConfig.setLogUrl(hashMap.getCardType());
                    appConfig.setReceiptNumber(hashMap.getToken());
                    appConfig.setMaskedPan(hashMap.getAuthCode());
                    appConfig.setExpiryDate(hashMap.getResponseText());
                    appConfig.setAmount(hashMap.getCurrency());
                    appConfig.setLastReceipt(hashMap.getAmount());
                    appConfig.setReportUrl(hashMap.getSignature());
                    appConfig.setUpdateUrl(hashMap.getLocale());

                    if (!CommonUtils.isBlank(hashMap.getMerchantId())) {
                        appConfig.setConnectionType(hashMap.getMerchantId().trim());
                    }

                    if (appConfig.getTransactionType() == '\u0003') {
                        appConfig.setEndpointHost(hashMap.getTransactionType());
                    }

                    if (!CommonUtils.isBlank(hashMap.getCardLabel())) {
                        appConfig.setHelpUrl(hashMap.getCardLabel());
                        appConfig.setDeviceSerial(CommonUtils.sanitizeText(hashMap.getCardLabel()));
                    }

                    if (!CommonUtils.isBlank(hashMap.getReference())) {
                        appConfig.setSupportPhone(hashMap.getReference());
                    }

                    if (!CommonUtils.isBlank(hashMap.getTerminalId())) {
                        appConfig.setSupportEmail(hashMap.getTerminalId());
                    }

                } else {
                    logger.debug("request not in proper format");
                    appConfig.setOffline(false);
                }
            } else {
                logger.debug("ResourceManager.INPUT_REQUEST is null");
                appConfig.setOffline(false);
            }

        } catch (MessageException e) {
            logger.error("ParseException caught in prepareTransaction() method :: " + e);
        } catch (Exception e) {
            logger.error("Exception caught in prepareTransaction() method ::" + e);
        }
        logger.info("EXITING => prepareTransaction()");
    }

    public void loadCardTables() {
        PrefsStore store = new PrefsStore();
        RequestController controller = new RequestController();
        if (controller.checkSession()) {
            ChargeResult request = (ChargeResult) store.getDataSet("EMVCONFIGURATIONDATASET", ChargeResult.class);
            appConfig = AppState.getInstance();
            ShippingAddressList table1 = request.getPayload().getShippingAddresses();

            if (!CommonUtils.isNull(table1)) {
                ShippingAddress[] row1 = table1.getItems();

                TagFormats.populateFormats();
                for (int i = 0; i < row1.length; i++) {
                    TagFormats.formats.put(row1[i].getLine1(), row1[i].getCity());
                }
            }
        }
    }

    public void manageAppUpdateData() {

        RequestController controller = new RequestController();

        ds = new PrefsStore();
        boolean appUpdateStatus = ds.getBooleanPreference("PREFS_APP_UPDATE_FLAG", false);

        Logger logger = LogConfigurator.getLogger("ResponseController=>");
        logger.info("ENTERING => manageAppUpdateData()");

        if (controller.checkSession() && !appUpdateStatus) {
            logger.info("Going to save data for update app::");
            saveUpdateData();

            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                registerBluetoothReceiver();
            } else {
                finishAppUpdate();
                if (ContextManager.getContext() instanceof IntegrationSplashScreen) {
                    notifySplashScreen();
                }
                logger.info("BT Connetion is already ON::");
            }
        } else {
            logger.info("Update app data is already exist::");
            notifySplashScreen();
        }
    }

    public void putOutputForBusyTxn(String inputData) {

        Logger logger = LogConfigurator.getLogger("ResponseController=>");
        logger.info("ENTERING => putOutputForBusyTxn()");

        AppState appConfig = AppState.getInstance();

        try {
            ResponseController.busy = true;

            TransactionMessage msgFormatter = new TransactionMessage();
            Receipt table = msgFormatter.parseMessage(inputData);

            if (!CommonUtils.isBlank(table.getMerchantId())) {
                if (CommonUtils.isBlank(appConfig.getDeviceModel())) {
                    appConfig.setDeviceModel(appConfig.getConnectionType());
                    appConfig.setConnectionType(table.getMerchantId().trim());
                    logger.debug("Storing CallBackURL in TempUrl");
                } else {
                    appConfig.setConnectionType(table.getMerchantId());
                }

            }

            String data = "3=42\n98=" + appConfig.getLanguageCode() + "\n2=" + table.getCount() + "\n99=" + '0';

            processOutput(data, true);
            ResponseController.busy = false;

        } catch (Exception e) {
            logger.error("Exception in putOutputForBusyTxn :: " + e);
            ResponseController.busy = false;
        }

        logger.info("EXITING => putOutputForBusyTxn()");

    }

    public void putOutput() {

        Logger logger = null;
        try {

            logger = LogConfigurator.getLogger("ResponseController=>");
            logger.info("ENTERING => putOutput()");

            outputData = buildOutputData();
            processOutput(outputData, false);

        } catch (Exception e) {
            logger.error("Exception in putOutput() ::" + e);
        }

        logger.info("EXITING => putOutput()");
    }

    public void storeAppVersion() {

        String versionName = null;

        try {
            versionName = ContextManager.getContext().getPackageManager().getPackageInfo(ContextManager.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Exception in getApplicationVersionInfo() :: " + e);
        }

        appConfig.setStoreManagerHost(versionName);

    }
}
