/*
 * Runs one card-reader payment through its phases on a Transactor bound to a Bluetooth
 * CardReaderClient. performStartTransaction can first rebuild the reader client, the controller
 * and a fresh TransactionData, after a 1.5 s pause. It then starts the transaction and a
 * five-minute timer on a background task. performCompleteTransaction and performEndTransaction
 * reuse the same controller, so a start with a built controller must come first. The working
 * TransactionData is shared through the TransactionUtility singleton, which also builds the
 * authorisation and EPOS requests that the two web-service methods send.
 */
package com.torbetix.wptmobile.configuration;

import android.os.Handler;

import com.torbetix.core.bluetooth.CardReaderClient;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.transaction.TransactionData;
import com.torbetix.transaction.TransactionListener;
import com.torbetix.transaction.Transactor;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.TransactionWebServiceHandler;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

public class TransactionProcess {

    /**
     * Created lazily by getInstance and dropped by resetInstance; the next getInstance after a
     * reset builds a new object and looks up its dependencies again.
     */
    private static TransactionProcess instance = null;
    private Transactor transactionController = null;
    private TransactionData transactionData = null;
    private CardReaderClient connectionDevice = null;
    private AppState applicationData = null;
    private TransactionUtility transactionUtility = null;
    private Logger logger = null;
    /**
     * Public phase marker: -1 after a new transaction is set up, 1 when the start task is queued,
     * 2 when the completion task is queued.
     */
    public static int transactionStatus = -1;

    private TransactionProcess() {
        super();
        initDependencies();
    }

    public static TransactionProcess getInstance() {
        if (instance == null) {
            instance = new TransactionProcess();
        }
        return instance;
    }

    /**
     * initiate new object for transaction
     *
     * @param transListener
     */
    private void initiateTransactionProcess(TransactionListener transListener) {

        logger.info("ENTERING=> initiateTransactionProcess()");
        try {
            // Blocks the calling thread for 1500 ms before the reader connection is rebuilt; an
            // interrupt is only logged and setup carries on.
            Thread.sleep(1500L);
        }
        catch (InterruptedException exception) {
            logger.error("Exception in initiateTransactionProcess() :: " + exception);
        }
        transactionStatus = -1;
        connectionDevice = null;
        // The reader's address and the store id come from the stored configuration.
        transactionUtility.loadConfig();
        logger.debug("applicationData.getDeviceAddress()::"
                + applicationData.getDeviceAddress());
        // The reader client is created from getDeviceAddress() in AppState.
        connectionDevice = new CardReaderClient(
                applicationData.getDeviceAddress());
        // The reader connection is kept in AppState, and closeConnection later reads it from there
        // to close it.
        applicationData.setPaymentResult(connectionDevice.getConnection());
        transactionController = null;
        transactionController = new Transactor(connectionDevice);
        transactionData = null;
        transactionData = new TransactionData();
        // The listener is attached before populateTransactionData fills the defaults. The filled
        // object is then shared through TransactionUtility, so later phases and request builders
        // all work on the same instance.
        transactionData.addListener(transListener);
        transactionData = transactionUtility.populateTransactionData(transactionData);
        transactionUtility.setTransactionData(transactionData);
        logger.info("EXITING=> initiateTransactionProcess()");

    }

    /**
     * Clears the singleton instance
     *
     */
    public static void resetInstance() {
        // Only the reference is cleared; the reader connection and TransactionUtility's data are
        // left as they are.
        instance = null;
    }

    /**
     * Initializes all dependencies required by the class
     *
     */
    private void initDependencies() {
        applicationData = AppState.getInstance();
        transactionUtility = TransactionUtility.getInstance();
        logger = LogConfigurator.getLogger("TransactionProcess()=>");
    }

    /**
     * receipt data
     *
     * @param fee
     */
    public void getReceiptData(int fee) {
        logger.info("ENTERING=> getReceiptData()");
        TransactionData testTransactionData = new TransactionData();
        // A fee of zero or less leaves the currency unset on the temporary object.
        if (fee > 0) {
            testTransactionData.setCurrency(Integer.toString(fee));
        }
        transactionUtility.populateMerchantData(testTransactionData);
        // populateMerchantData replaces TransactionUtility's held data with testTransactionData
        // when a merchant data set is stored, so the conversion then reads that object. When no
        // data set is stored, the conversion reads the previously held data instead.
        testTransactionData = new Transactor().convertTransaction(transactionUtility.getTransactionData());
        transactionUtility.setTransactionData(testTransactionData);
        logger.info("EXITING=> getReceiptData()");
    }

    /**
     * perform start transaction
     *
     * @param transListener
     * @param handler
     * @param runnable
     * @param isTrans
     */
    public void performStartTransaction(final TransactionListener transListener,
            final Handler handler, final Runnable runnable, boolean isTrans) {
        logger.info("ENTERING=> performStartTransaction()");

        // With isTrans true the existing controller and data are reused, so an earlier call with
        // isTrans false must already have built them.
        if (!isTrans) {
            initiateTransactionProcess(transListener);
        }
        transactionStatus = 1;
        new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

            @Override
            protected Void doInBackground(Void... params) {
                CommonUtils.prepareLooper();
                // The timeout is posted from the background task, and startTransaction then runs
                // on that task rather than on the caller's thread.
                startAppTimer(runnable, handler);
                transactionController.startTransaction(transactionUtility.getTransactionData());
                return null;
            }
        }.startTask();
        logger.info("EXITING=> performStartTransaction()");
    }

    /**
     * start app timer
     *
     * @param runnable
     * @param handler
     */
    public void startAppTimer(Runnable runnable, Handler handler) {
        logger.info("ENTERING=> startAppTimer()");
        // 300000 ms is five minutes; closeAppTimer cancels the posted runnable before it fires.
        handler.postDelayed(runnable,
                300000L);
        logger.info("EXITING=> startAppTimer()");
    }

    /**
     * complete transaction
     */
    public void performCompleteTransaction() {
        logger.info("ENTERING=> performCompleteTransaction()");
        // Authorisation response fields are copied into the shared data first, so
        // completeTransaction sees them; performAuthorisation must therefore have produced a
        // response.
        transactionUtility.applyAuthorisationResponse();
        transactionStatus = 2;
        new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

            @Override
            protected Void doInBackground(Void... params) {
                CommonUtils.prepareLooper();
                transactionController.completeTransaction(transactionUtility
                        .getTransactionData());
                return null;
            }
        }.startTask();
        logger.info("EXITING=> performCompleteTransaction()");
    }

    /**
     * clear app timer
     *
     * @param runnable
     * @param handler
     */
    public void closeAppTimer(Runnable runnable, Handler handler) {
        logger.info("ENTERING=> closeAppTimer()");
        if (!CommonUtils.isNull(handler)) {
            // Passing null removes every pending callback and message on this handler, not only
            // the timeout runnable.
            handler.removeCallbacksAndMessages(null);
        }
        // The config-loaded flag is cleared even when the handler is null.
        applicationData.setConfigLoaded(false);
        logger.info("EXITING=> closeAppTimer()");
    }

    /**
     * perform end transaction
     */
    public void performEndTransaction() {
        logger.info("ENTERING=> performEndTransaction()");
        // This also makes the field's object the data TransactionUtility holds, when a merchant
        // data set is stored. The endTransaction result is then stored in both places.
        transactionUtility.populateMerchantData(transactionData);
        transactionData = transactionController
                .endTransaction(transactionUtility.getTransactionData());
        transactionUtility.setTransactionData(transactionData);
        logger.info("EXITING=> performEndTransaction()");
    }

    /**
     * Performs authorisation of a transaction
     *
     */
    public TransactionWebService performAuthorisation() {

        logger.info("ENTERING=> performAuthorisation()");
        TransactionWebService txnWebService = null;
        TransactionWebServiceHandler txnWebServiceHandler = TransactionWebServiceHandler.getInstance();

        // Without sufficient coverage nothing is sent and null is returned, so callers must handle
        // null.
        if (NetworkChecker.isCoverageSufficient()) {
            txnWebService = txnWebServiceHandler
                    .applyAuthorisation(transactionUtility
                            .prepareAuthorisationData());
        }
        else {
            logger.info("EXITING=> performAuthorisation()");
        }
        return txnWebService;
    }

    /**
     * closes the connection to the terminal.
     *
     */
    public void closeConnection() {
        logger.info("ENTERING=> closeConnection()");
        // Listeners are removed first so the old transaction's callbacks stop. The connection is
        // closed only when its state equals 3; in any other state it is left open.
        if (!CommonUtils.isNull(transactionData)) {
            transactionData.clearListeners();
        }
        if (!CommonUtils.isNull(applicationData.getPaymentResult())
                && applicationData.getPaymentResult().getState() == 3) {
            logger.info("getConnection().close()");
            applicationData.getPaymentResult().close();
        }

    }

    /**
     * Performs the mobile charge EPOS request
     *
     */

    public TransactionWebService performChargeEPOSTransaction() {
        logger.info("ENTERING=> performChargeEPOSTransaction()");
        TransactionWebService txnWebService = null;
        TransactionWebServiceHandler txnWebServiceHandler = TransactionWebServiceHandler.getInstance();

        // Same pattern as performAuthorisation: null is returned when coverage is insufficient.
        if (NetworkChecker.isCoverageSufficient()) {
            txnWebService = txnWebServiceHandler
                    .applyMobileChargeEPOS(transactionUtility
                            .prepareChargeEposRequest());

        }
        else {
            logger.info("EXITING=> performChargeEPOSTransaction()");
        }
        return txnWebService;
    }

}
