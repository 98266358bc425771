/*
 * Renews the session: renewSession fills a UserIdRequest from AppState, hands it to RequestContext
 * and starts an asynchronous task whose background step extracts a SecurityResponse through
 * ResponseExtractor. The post-execute step maps the response status to an exit code. On success it
 * stores the session data in ServiceConfig, AppState and the persisted TerminalSettings, and for
 * some failures it records an error code in AppState. The exit code goes to the single registered
 * PageListener together with the request code given to renewSession, so a listener must be added
 * before renewSession for the result to be seen.
 */
package com.torbetix.wptmobile.configuration;

import com.torbetix.auth.message.UserIdRequest;
import com.torbetix.dto.SecurityResponse;
import com.torbetix.storemanager.webservice.RequestContext;
import com.torbetix.evt.util.MessageSigner;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.ResponseExtractor;
import com.torbetix.wptmobile.listener.PageListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RenewSessionHandler {

    /**
     * Created lazily by getInstance; its fields persist between renewSession calls.
     */
    public static RenewSessionHandler instance = null;
    /**
     * Assigned only in renewSession, so every other method that logs relies on renewSession having
     * run first.
     */
    private Logger logger = null;
    /**
     * Written by the background step of executeRenewSessionRequest and read by its post-execute
     * step; it is the only hand-off between the two.
     */
    private SecurityResponse renewResponse = null;
    private PrefsStore preferenceStore = null;
    private UserIdRequest requestSender = null;
    private MessageSigner eventManager = null;
    private AppState settings = null;

    private RequestContext renewRequestClient = null;
    private ResponseExtractor responseClient = null;

    private ServiceConfig webServiceSession = null;
    private ArrayList<PageListener> listeners = new ArrayList<PageListener>();
    /**
     * Passed back unchanged with each result so the caller can tell which request the code belongs
     * to; stays -1 until renewSession sets it.
     */
    private int requestCode = -1;

    private RenewSessionHandler() {
    }

    public static RenewSessionHandler getInstance() {
        // instanceof is false for null, so the first call builds the instance and later calls
        // return the same one.
        if (!(instance instanceof RenewSessionHandler)) {
            instance = new RenewSessionHandler();
        }
        return instance;
    }


    /**
     * Called from method executeRenewSessionRequest.
     * A valid response is saved and, based on its status code, a code is passed to the listener.
     *
     * @param renewResponse response received from the renew session request.
     */
    private void handleRenewSessionResponse(SecurityResponse renewResponse) {
        logger.info("ENTERING => handleRenewSessionResponse()");
        // -10 is what the listener receives when no response was extracted.
        int exitCode = -10;
        if (!CommonUtils.isNull(renewResponse) && !CommonUtils.isNull(Integer.valueOf(renewResponse.getStatusCode()))) {
            // Mapping traced: a response status of 6 or 10 records 51 and reports 6000; 0 stores
            // the session and reports 0; -1 defers to the RequestContext status through
            // handleException; any other value, say 7, is reported as 7.
            switch (renewResponse.getStatusCode()) {
                case -1:
                    logger.debug("StatusCode is :: -1");
                    exitCode = handleException(renewRequestClient.getStatusCode());
                    break;
                case 0:
                    logger.debug("StatusCode is :: 0");
                    setRenewSessionResponse(renewResponse);
                    exitCode = 0;
                    break;
                case 3:
                    logger.debug("StatusCode is :: 3");
                    exitCode = 3;
                    break;
                case 6:
                case 10:
                    logger.debug("StatusCode is :: 6, 10");
                    saveRenewStatus(51);
                    exitCode = 6000;
                    break;
                default:
                    logger.debug("in default case");
                    exitCode = renewResponse.getStatusCode();
                    break;
            }
        } else {
            logger.debug("RenewSessionResponse is null.");
        }
        // Only the first listener is told, and only when one is registered; addListener keeps at
        // most one.
        if (!listeners.isEmpty()) listeners.get(0).onPageChanged(exitCode, requestCode);
        logger.info("EXITING => handleRenewSessionResponse()");
    }

    /**
     * Called from method handleRenewSessionResponse.
     * Maps the status code of the request to the code passed to the listener and saves the error code where needed.
     *
     * @param statusCode statusCode received from RequestContext.
     *
     * @return exitCode based on switch case; by default the status code of the RequestContext.
     */
    private int handleException(int statusCode) {
        logger.info("ENTERING => exceptionHandling()");
        int exitCode;
        // Status 3 here is handled like response status 6 or 10 (record 51, report 6000), while
        // 5002 and 5003 record 52 and are reported as they are.
        switch (statusCode) {
            case 3:
                logger.error("Exception StatusCode is :: 3");
                saveRenewStatus(51);
                exitCode = 6000;
                break;
            case 5002:
                logger.error("Exception StatusCode is :: 5002");
                saveRenewStatus(52);
                exitCode = 5002;
                break;
            case 5003:
                logger.error("Exception StatusCode is :: 5003");
                saveRenewStatus(52);
                exitCode = 5003;
                break;
            default:
                logger.error("Exception in default case");
                // The default reports the status read again from RequestContext, the same source
                // handleRenewSessionResponse passed in.
                exitCode = renewRequestClient.getStatusCode();
                break;
        }
        logger.info("EXITING => exceptionHandling()");
        return exitCode;
    }


    /**
     * Called from method handleRenewSessionResponse if the response is valid.
     * Stores the session data of the response in the service config, the settings and the
     * terminal settings, then clears it from the response.
     *
     * @param renewResponse The response received from the renew session request.
     *
     */
    private void setRenewSessionResponse(SecurityResponse renewResponse) {
        logger.info("ENTERING => setRenewSessionResponse()");
        String vxnServiceId = null;
        // This local AppState shadows the settings field and is fetched fresh on each call.
        AppState settings = AppState.getInstance();
        TerminalSettings terminalSettings = (TerminalSettings) preferenceStore.getApplicationResource(ContextManager.getContext(), TerminalSettings.class);
        if (!CommonUtils.isNull(renewResponse)) {
            // The security context is encrypted with a code value from MessageSigner; the
            // encrypted value becomes both the service id and the terminal id, while the plain
            // context goes to AppState as the pending message.
            vxnServiceId = eventManager.encryptField(renewResponse.getSecurityContext(), eventManager.getCodeValue('d'));
            if (CommonUtils.isNull(webServiceSession)) webServiceSession = ServiceConfig.getInstance();
            webServiceSession.setServiceId(vxnServiceId);
            // The timestamp becomes both the api key and the device model, and the stored login
            // user name becomes both the evt service id and the merchant id.
            webServiceSession.setApiKey(renewResponse.getTimeStamp());
            webServiceSession.setEvtServiceId(preferenceStore.getPreferenceString("LOGIN_USER_NAME"));
            settings.setPendingMessage(renewResponse.getSecurityContext());
            terminalSettings.setTerminalId(vxnServiceId);
            terminalSettings.setDeviceModel(renewResponse.getTimeStamp());
            terminalSettings.setMerchantId(preferenceStore.getPreferenceString("LOGIN_USER_NAME"));
            // TerminalSettings is written back through PrefsStore only after all three of its
            // fields are set.
            preferenceStore.storeApplicationResource(terminalSettings);
            // Clearing the copied fields leaves the response object, still referenced by the
            // renewResponse field, without the session context or timestamp.
            renewResponse.setSecurityContext(null);
            renewResponse.setTimeStamp(null);
        }
        logger.info("EXITING => setRenewSessionResponse()");
    }

    /**
     * Initializes the variables and instances required.
     */
    private void init5() {
        logger.info("ENTERING => init()");
        settings = AppState.getInstance();
        eventManager = MessageSigner.getInstance();
        // preferenceStore is kept across calls, while a fresh UserIdRequest is built on every
        // renewSession so no values from an earlier request carry over.
        if (CommonUtils.isNull(preferenceStore)) preferenceStore = new PrefsStore();
        requestSender = new UserIdRequest();
        renewRequestClient = RequestContext.getInstance();
        responseClient = ResponseExtractor.getInstance();
        webServiceSession = ServiceConfig.getInstance();
        logger.info("EXITING => init()");
    }

    /**
     * Sets the last error code, unless the settings are ready and no operator name is set.
     *
     * @param status failure status code to be saved.
     */
    private void saveRenewStatus(int status) {
        AppState settings = AppState.getInstance();
        // The condition reduces to: record the status unless the settings are ready and the input
        // request is blank; when not ready it is always recorded.
        if (!settings.isReady() || (settings.isReady() && !CommonUtils.isBlank(settings.getInputRequest())))
            settings.setLastErrorCode(status);
    }

    /**
     * Called from method renewSession().
     * The renew session response is received in the background and passed to handleRenewSessionResponse in onPostExecute().
     */
    private void executeRenewSessionRequest() {
        logger.info("ENTERING => executeRenewSessionRequest()");
        // Built in ASYNCHRONOUS mode so the extraction in doInBackground runs off the calling
        // path; onPostExecute then passes the shared renewResponse to handleRenewSessionResponse.
        ExecutableTask<Void, Void, Void> executableTask = new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
            @Override
            protected void onPostExecute(Void result) {
                handleRenewSessionResponse(renewResponse);
            }

            @Override
            protected Void doInBackground(Void... params) {
                renewResponse = responseClient.extractLoginResult(renewRequestClient);
                return null;
            }
        };
        // The method returns right after starting the task; the listener learns the outcome later.
        executableTask.startTask();
        logger.info("EXITING => executeRenewSessionRequest()");
    }


    /**
     * Sets the values of the UserIdRequest object and calls executeRenewSessionRequest()
     * which sends the renew session request.
     *
     */
    public void renewSession(int requestCode) {
        // The logger is created here first because init5 and every later step log through it.
        logger = LogConfigurator.getLogger("RenewSessionResponseHandler=>");
        logger.info("ENTERING => renewSession()");
        this.requestCode = requestCode;
        try {
            // init5 must run before the request fields are set, since it creates requestSender and
            // loads settings.
            init5();
            this.requestSender.setApplicationType(settings.getDeviceIndicator());
            this.requestSender.setUserId(settings.getServiceHost());
            if (CommonUtils.isNull(renewRequestClient)) renewRequestClient = RequestContext.getInstance();
            // The request is handed to RequestContext before the task starts; the background step
            // later extracts the result from that same client.
            renewRequestClient.setSecureRenewSessionRequest(requestSender);
            executeRenewSessionRequest();
        } catch (Exception e) {
            logger.error("Exception in getRenewSession() :: " + e);
            // Any failure while preparing or starting the request is reported as -10, the same
            // code as a missing response.
            listeners.get(0).onPageChanged(-10, this.requestCode);
        }
        logger.info("EXITING => renewSession()");
    }


    public void addListener(PageListener pageListener) {
        if (pageListener != null) {
            // Clearing first keeps at most one listener, so a new registration replaces the old
            // one; null is ignored and leaves the current listener.
            listeners.clear();
            listeners.add(pageListener);
        }
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }


}
