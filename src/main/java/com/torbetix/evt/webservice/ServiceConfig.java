package com.torbetix.evt.webservice;

import android.content.Context;

import com.torbetix.session.SessionHolder;
import com.torbetix.storemanager.webservice.RequestContext;

import org.apache.log4j.Logger;

/**
 * Holds the EVT, store manager and log service endpoint configuration.
 */
public class ServiceConfig {
	
	/** The service config. */
	private static ServiceConfig instance = null;

	/** The context. */
	private Context context = null;

	/** The service id. */
	private String serviceId;

	/** The api key. */
	private String apiKey;

	/** The evt service id. */
	private String evtServiceId;

	/** The evt environment. */
	private String evtEnvironment = "LIVE";

	/** The evt base url. */
	private String evtBaseUrl = "https://live.payments.example";

	/** The evt service path. */
	private String evtServicePath = "/smobileevt/services/MobileEVTService";

	/** The evt wsdl path. */
	private String evtWsdlPath = "/smobileevt/services/MobileEVTService?WSDL";

	/** The evt host. */
	private String evtHost = "live.payments.example";

	/** The evt namespace uri. */
	private String evtNamespaceUri = "http://mobileevt.api.yes";

	/** The evt port. */
	private int evtPort = -1;

	/** The evt secure. */
	private boolean evtSecure = true;

	/** Whether the EVT replies are read as XML. */
	private boolean evtXmlEnabled = true;

	/** Whether message bodies are kept out of the log (and the authorisation masked in it). */
	private boolean evtLogMasked = true;

	/** The store manager namespace. */
	private String storeManagerNamespace = "storemanager.request.objects.easyvhello.api.yes";

	/** The store manager environment. */
	private String storeManagerEnvironment = "LIVE";

	/** The store manager base url. */
	private String storeManagerBaseUrl = "https://live.payments.example";

	/** The store manager service path. */
	private String storeManagerServicePath = "/swpzinc/services/StoreManagerService";

	/** The store manager wsdl path. */
	private String storeManagerWsdlPath = "/swpzinc/services/StoreManagerService?WSDL";

	/** The store manager host. */
	private String storeManagerHost = "live.payments.example";

	/** The store manager target namespace. */
	private String storeManagerTargetNamespace = "http://easyvhello.api.yes/";

	/** The store manager port. */
	private int storeManagerPort = -1;

	/** The logger. */
	SessionHolder logger = null;

	/** The timeout millis. */
	private final int timeoutMillis = 200000;

	/**
	 * Sets the given log on the logger if it has none yet.
	 *
	 * @param log the log
	 */
	private void initLogger(Logger log) {
		// logger must already be assigned; both public configure methods set it before calling
		// this. An existing session is kept, so later logs passed in are ignored.
		if (logger.getSession() == null) {
			logger.setSession(log);
		}
	}

	/**
	 * Configure store manager non secure live.
	 */
	private void configureStoreManagerNonSecureLive() {
		// Like the other private configure methods this calls logger.setText, so it needs
		// configureEvt or configureStoreManager to have set logger first.
		logger.setText("ENTERING=> setSTOREMANAGERNonSecureLiveURL()");
		setStoreManagerNamespace("storemanager.request.objects.easyvhello.api.yes");
		setStoreManagerEnvironment("LIVE");
		setStoreManagerBaseUrl("https://live.payments.example");
		setStoreManagerServicePath("/wpzinc/services/StoreManagerService");
		setStoreManagerWsdlPath("/wpzinc/services/StoreManagerService?WSDL");
		setStoreManagerHost("live.payments.example");
		setStoreManagerTargetNamespace("http://easyvhello.api.yes/");
		setStoreManagerPort(-1);
		setEvtSecure(false);
		logger.setText("EXITING=> setSTOREMANAGERNonSecureLiveURL()");
	}

	/**
	 * Configure evt non secure live.
	 *
	 * @param isXmlEnabled true to read the replies as XML
	 * @param isLogMasked true to keep message bodies out of the log
	 */
	private void configureEvtNonSecureLive(boolean isXmlEnabled,
			boolean isLogMasked) {
		// The only configure method with no ENTERING/EXITING log lines, so it does not use logger
		// itself.
		setServiceNamespace("storemanager.request.objects.easyvhello.api.yes");
		setEvtEnvironment("LIVE");
		setEvtBaseUrl("https://live.payments.example");
		setEvtServicePath("/mobileevt/services/MobileEVTService");
		setEvtWsdlPath("/mobileevt/services/MobileEVTService?WSDL");
		setEvtHost("live.payments.example");
		setEvtNamespaceUri("http://mobileevt.api.yes");
		setEvtPort(-1);
		setEvtSecure(false);
		setEvtXmlEnabled(isXmlEnabled);
		setEvtLogMasked(isLogMasked);
	}

	/**
	 * Configure evt secure live.
	 *
	 * @param isXmlEnabled true to read the replies as XML
	 * @param isLogMasked true to keep message bodies out of the log
	 */
	private void configureEvtSecureLive(boolean isXmlEnabled,
			boolean isLogMasked) {
		logger.setText("ENTERING=> setEVTSecureLiveURL()");
		// Every EVT branch sets serviceNamespace to the store manager namespace string.
		setServiceNamespace("storemanager.request.objects.easyvhello.api.yes");
		setEvtEnvironment("LIVE");
		setEvtBaseUrl("https://live.payments.example");
		setEvtServicePath("/smobileevt/services/MobileEVTService");
		setEvtWsdlPath("/smobileevt/services/MobileEVTService?WSDL");
		setEvtHost("live.payments.example");
		setEvtNamespaceUri("http://mobileevt.api.yes");
		setEvtPort(-1);
		setEvtSecure(true);
		setEvtXmlEnabled(isXmlEnabled);
		setEvtLogMasked(isLogMasked);
		logger.setText("EXITING=> setEVTSecureLiveURL()");
	}

	/**
	 * Configure evt secure test.
	 *
	 * @param isXmlEnabled true to read the replies as XML
	 * @param isLogMasked true to keep message bodies out of the log
	 */
	private void configureEvtSecureTest(boolean isXmlEnabled,
			boolean isLogMasked) {
		logger.setText("ENTERING=> setEVTSecureTestURL()");
		setServiceNamespace("storemanager.request.objects.easyvhello.api.yes");
		setEvtEnvironment("TEST");
		setEvtBaseUrl("https://test.payments.example");
		// The test secure path prefix is /securemobileevt, whereas live secure uses /smobileevt.
		setEvtServicePath("/securemobileevt/services/MobileEVTService");
		setEvtWsdlPath("/securemobileevt/services/MobileEVTService?WSDL");
		setEvtHost("test.payments.example");
		setEvtNamespaceUri("http://mobileevt.api.yes");
		setEvtPort(-1);
		setEvtSecure(true);
		setEvtXmlEnabled(isXmlEnabled);
		setEvtLogMasked(isLogMasked);
		logger.setText("EXITING=> setEVTSecureTestURL()");
	}

	/**
	 * Configure evt non secure test.
	 *
	 * @param isXmlEnabled true to read the replies as XML
	 * @param isLogMasked true to keep message bodies out of the log
	 */
	private void configureEvtNonSecureTest(boolean isXmlEnabled,
			boolean isLogMasked) {
		logger.setText("ENTERING=> setEVTNonSecureTestURL()");
		setServiceNamespace("storemanager.request.objects.easyvhello.api.yes");
		setEvtEnvironment("TEST");
		setEvtBaseUrl("https://test.payments.example");
		setEvtServicePath("/mobileevt/services/MobileEVTService");
		setEvtWsdlPath("/mobileevt/services/MobileEVTService?WSDL");
		setEvtHost("test.payments.example");
		setEvtNamespaceUri("http://mobileevt.api.yes");
		setEvtPort(-1);
		setEvtSecure(false);
		setEvtXmlEnabled(isXmlEnabled);
		setEvtLogMasked(isLogMasked);
		logger.setText("EXITING=> setEVTNonSecureTestURL()");
	}

	/**
	 * Configure store manager non secure test.
	 */
	private void configureStoreManagerNonSecureTest() {
		logger.setText("ENTERING=> setSTOREMANAGERNonSecureTestURL()");
		setStoreManagerNamespace("storemanager.request.objects.easyvhello.api.yes");
		setStoreManagerEnvironment("TEST");
		setStoreManagerBaseUrl("https://test.payments.example");
		setStoreManagerServicePath("/wpzinc/services/StoreManagerService");
		setStoreManagerWsdlPath("/wpzinc/services/StoreManagerService?WSDL");
		setStoreManagerHost("test.payments.example");
		setStoreManagerTargetNamespace("http://easyvhello.api.yes/");
		setStoreManagerPort(-1);
		setEvtSecure(false);
		logger.setText("EXITNG=> setSTOREMANAGERNonSecureTestURL()");
	}

	/**
	 * Configure store manager secure test.
	 */
	private void configureStoreManagerSecureTest() {
		logger.setText("ENTERING=> setSTOREMANAGERSecureTestURL()");
		setStoreManagerNamespace("storemanager.request.objects.easyvhello.api.yes");
		setStoreManagerEnvironment("TEST");
		setStoreManagerBaseUrl("https://test.payments.example");
		// The test secure prefix is /securewpzinc; live secure uses /swpzinc.
		setStoreManagerServicePath("/securewpzinc/services/StoreManagerService");
		setStoreManagerWsdlPath("/securewpzinc/services/StoreManagerService?wsdl");
		setStoreManagerHost("test.payments.example");
		setStoreManagerTargetNamespace("http://easyvhello.api.yes/");
		setStoreManagerPort(-1);
		setEvtSecure(true);
		logger.setText("EXITING=> setSTOREMANAGERSecureTestURL()");
	}

	/**
	 * Configure store manager secure live.
	 */
	private void configureStoreManagerSecureLive() {
		logger.setText("ENTERING=> setSTOREMANAGERSecureLiveURL()");
		setStoreManagerNamespace("storemanager.request.objects.easyvhello.api.yes");
		setStoreManagerEnvironment("LIVE");
		setStoreManagerBaseUrl("https://live.payments.example");
		setStoreManagerServicePath("/swpzinc/services/StoreManagerService");
		setStoreManagerWsdlPath("/swpzinc/services/StoreManagerService?WSDL");
		setStoreManagerHost("live.payments.example");
		setStoreManagerTargetNamespace("http://easyvhello.api.yes/");
		setStoreManagerPort(-1);
		setEvtSecure(true);
		logger.setText("EXITING=> setSTOREMANAGERSecureLiveURL()");
	}

	/**
	 * Singleton pattern.
	 *
	 * @return the single instance of ServiceConfig
	 */
	public static ServiceConfig getInstance() {
		// Created on first use with field defaults matching configureEvtSecureLive (logging and
		// debug on) and configureStoreManagerSecureLive, so those endpoints apply until a
		// configure method runs.
		if (instance == null) {
			instance = new ServiceConfig();
		}
		return instance;
	}

	/**
	 * Instantiates a new service config.
	 */
	private ServiceConfig() {
	}

	/**
	 * Gets the log service path.
	 *
	 * @return the log service path
	 */
	public String getLogServicePath() {
		// The log fields are declared further down; all field initializers run before the
		// constructor body, so their position here does not matter.
		return logServicePath;
	}

	/**
	 * Gets the log service wsdl path.
	 *
	 * @return the log service wsdl path
	 */
	public String getLogServiceWsdlPath() {
		return logServiceWsdlPath;
	}

	/**
	 * Gets the log service url.
	 *
	 * @return the log service url
	 */
	public String getLogServiceUrl() {
		return logServiceUrl;
	}

	/**
	 * Gets the log service namespace.
	 *
	 * @return the log service namespace
	 */
	public String getLogServiceNamespace() {
		return logServiceNamespace;
	}

	/**
	 * Gets the secure log service path.
	 *
	 * @return the secure log service path
	 */
	public String getSecureLogServicePath() {
		// Fixed paths, independent of the live/test and secure settings chosen by configureEvt.
		return "/securelogretrievalservice/services/LogRetrievalService";
	}

	/**
	 * Gets the secure log service wsdl path.
	 *
	 * @return the secure log service wsdl path
	 */
	public String getSecureLogServiceWsdlPath() {
		return "/securelogretrievalservice/services/LogRetrievalService?wsdl";
	}

	/**
	 * Gets the non secure log service path.
	 *
	 * @return the non secure log service path
	 */
	public String getNonSecureLogServicePath() {
		// The non-secure log path uses the /slogretrievalservice prefix, and logServicePath a
		// third one, /logretrievalservice.
		return "/slogretrievalservice/services/LogRetrievalService";
	}

	/**
	 * Gets the non secure log service wsdl path.
	 *
	 * @return the non secure log service wsdl path
	 */
	public String getNonSecureLogServiceWsdlPath() {
		return "/slogretrievalservice/services/LogRetrievalService?wsdl";
	}

	/** The log service url. */
	private String logServiceUrl = "http://logservice.api.yes.com";

	/** The log service namespace. */
	private String logServiceNamespace = "request.objects.logservice.api.yes.com";

	/** The log service path. */
	private String logServicePath = "/logretrievalservice/services/LogRetrievalService";

	/** The log service wsdl path. */
	private String logServiceWsdlPath = "/logretrievalservice/services/LogRetrievalService?wsdl";

	/**
	 * Gets the application context.
	 * 
	 * @return the context
	 */
	public Context getContext() {
		// Null until setContext is called; MessageSigner reads it on each encryptField and
		// decryptField call.
		return context;
	}

	/**
	 * Clears the web service, transaction and request state.
	 */
	public void reset() {
		// Clears the web service context, then the transaction singleton, then the request
		// context; endpoint settings and the stored context stay. getInstance() may create a
		// TransactionWebService only for clear() to drop it.
		WebServiceContext.getInstance().clearInstance();
		TransactionWebService.getInstance().clear();
		RequestContext.getInstance().reset();

	}

	/**
	 * Sets the evt port.
	 *
	 * @param evtPort the new evt port
	 */
	public void setEvtPort(int evtPort) {
		this.evtPort = evtPort;
	}

	/**
	 * Sets the context.
	 *
	 * @param context the new context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Sets the service id.
	 *
	 * @param serviceId the new service id
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Sets the evt secure.
	 *
	 * @param evtSecure the new evt secure
	 */
	public void setEvtSecure(boolean evtSecure) {
		// Also written by every configureStoreManager branch, so the last configure call decides
		// isEvtSecure().
		this.evtSecure = evtSecure;
	}

	/**
	 * Configure evt.
	 *
	 * @param isSecure the is secure
	 * @param isLive the is live
	 * @param isXmlEnabled true to read the replies as XML
	 * @param isLogMasked true to keep message bodies out of the log
	 * @param log the log
	 */
	public void configureEvt(boolean isSecure, boolean isLive,
			boolean isXmlEnabled, boolean isLogMasked, Logger log) {
		// logger must be set before initLogger and every setText call, including those inside the
		// private configure methods.
		logger = SessionHolder.getInstance();
		// A null log leaves the session holder's current session in place.
		if (log != null) {
			initLogger(log);
		}
		logger.setText("ENTERING=> configureEVTData()");
		// isLive picks the live or test host; isSecure picks the path and evtSecure. Live:
		// /smobileevt or /mobileevt. Test: /securemobileevt or /mobileevt. Base URLs are https
		// either way.
		if (isLive) {
			if (isSecure) {
				configureEvtSecureLive(isXmlEnabled, isLogMasked);
			} else {
				configureEvtNonSecureLive(isXmlEnabled, isLogMasked);
			}
		} else {
			if (isSecure)
				configureEvtSecureTest(isXmlEnabled, isLogMasked);
			else
				configureEvtNonSecureTest(isXmlEnabled, isLogMasked);
		}
		logger.setText("EXITING=> configureEVTData()");
	}

	/**
	 * Configure store manager.
	 *
	 * @param isSecure the is secure
	 * @param isLive the is live
	 * @param log the log
	 */
	public void configureStoreManager(boolean isSecure, boolean isLive,
			Logger log) {
		logger = SessionHolder.getInstance();
		if (log != null) {
			initLogger(log);
		}
		// Every branch also calls setEvtSecure(isSecure), overwriting the flag configureEvt set;
		// whichever ran last decides isEvtSecure().
		logger.setText("ENTERING=> configureStoreManagerData()");
		// Live: /swpzinc (secure) or /wpzinc (non-secure). Test: /securewpzinc or
		// /wpzinc. Port is -1 in all four.
		if (isLive) {
			if (isSecure) {
				configureStoreManagerSecureLive();
			} else {
				configureStoreManagerNonSecureLive();
			}
		} else {
			if (isSecure) {
				configureStoreManagerSecureTest();
			} else {
				configureStoreManagerNonSecureTest();
			}
		}
		logger.setText("EXITING=> configureStoreManagerData()");
	}

	/**
	 * Gets the service id.
	 *
	 * @return the service id
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * Sets the store manager port.
	 *
	 * @param storeManagerPort the new store manager port
	 */
	public void setStoreManagerPort(int storeManagerPort) {
		this.storeManagerPort = storeManagerPort;
	}

	/**
	 * Sets the api key.
	 *
	 * @param apiKey the new api key
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Sets whether the EVT replies are read as XML.
	 *
	 * @param evtXmlEnabled true to read the replies as XML
	 */
	public void setEvtXmlEnabled(boolean evtXmlEnabled) {
		this.evtXmlEnabled = evtXmlEnabled;
	}

	/**
	 * Gets the api key.
	 *
	 * @return the api key
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Sets the evt service id.
	 *
	 * @param evtServiceId the new evt service id
	 */
	public void setEvtServiceId(String evtServiceId) {
		this.evtServiceId = evtServiceId;
	}

	/**
	 * Sets whether message bodies are kept out of the log.
	 *
	 * @param evtLogMasked true to keep message bodies out of the log
	 */
	public void setEvtLogMasked(boolean evtLogMasked) {
		this.evtLogMasked = evtLogMasked;
	}

	/**
	 * Gets the evt service id.
	 *
	 * @return the evt service id
	 */
	public String getEvtServiceId() {
		return evtServiceId;
	}

	/**
	 * Sets the service namespace.
	 *
	 * @param serviceNamespace the new service namespace
	 */
	public void setServiceNamespace(String serviceNamespace) {
		// Every configureEvt branch sets this to the same value as the default.
		this.serviceNamespace = serviceNamespace;
	}

	/** The service namespace. */
	private String serviceNamespace = "storemanager.request.objects.easyvhello.api.yes";

	/**
	 * Gets the connect timeout.
	 *
	 * @return the connect timeout
	 */
	public int getConnectTimeout() {
		// Fixed 60000 ms, 60 seconds, to connect; reads use timeoutMillis, 200000 ms, 200 seconds.
		return 60000;
	}

	/**
	 * Sets the evt environment.
	 *
	 * @param evtEnvironment the new evt environment
	 */
	public void setEvtEnvironment(String evtEnvironment) {
		this.evtEnvironment = evtEnvironment;
	}

	/**
	 * Gets the read timeout.
	 *
	 * @return the read timeout
	 */
	public int getReadTimeout() {
		// 200000 ms is 3 minutes 20 seconds; the field is final and has no setter.
		return timeoutMillis;
	}

	/**
	 * Sets the evt base url.
	 *
	 * @param evtBaseUrl the new evt base url
	 */
	public void setEvtBaseUrl(String evtBaseUrl) {
		this.evtBaseUrl = evtBaseUrl;
	}

	/**
	 * Gets the evt environment.
	 *
	 * @return the evt environment
	 */
	public String getEvtEnvironment() {
		return evtEnvironment;
	}

	/**
	 * Sets the evt service path.
	 *
	 * @param evtServicePath the new evt service path
	 */
	public void setEvtServicePath(String evtServicePath) {
		this.evtServicePath = evtServicePath;
	}

	/**
	 * Gets the evt base url.
	 *
	 * @return the evt base url
	 */
	public String getEvtBaseUrl() {
		return endpointSetting(evtBaseUrl, 2);
	}

	/**
	 * Sets the evt wsdl path.
	 *
	 * @param evtWsdlPath the new evt wsdl path
	 */
	public void setEvtWsdlPath(String evtWsdlPath) {
		this.evtWsdlPath = evtWsdlPath;
	}

	/**
	 * Gets the evt service path.
	 *
	 * @return the evt service path
	 */
	public String getEvtServicePath() {
		return evtServicePath;
	}

	/**
	 * Sets the evt host.
	 *
	 * @param evtHost the new evt host
	 */
	public void setEvtHost(String evtHost) {
		this.evtHost = evtHost;
	}

	/**
	 * Gets the evt wsdl path.
	 *
	 * @return the evt wsdl path
	 */
	public String getEvtWsdlPath() {
		return evtWsdlPath;
	}

	/**
	 * Sets the evt namespace uri.
	 *
	 * @param evtNamespaceUri the new evt namespace uri
	 */
	public void setEvtNamespaceUri(String evtNamespaceUri) {
		this.evtNamespaceUri = evtNamespaceUri;
	}

	/**
	 * Gets the evt host.
	 *
	 * @return the evt host
	 */
	public String getEvtHost() {
		return endpointSetting(evtHost, 0);
	}

	/**
	 * Sets the store manager namespace.
	 *
	 * @param storeManagerNamespace the new store manager namespace
	 */
	public void setStoreManagerNamespace(String storeManagerNamespace) {
		this.storeManagerNamespace = storeManagerNamespace;
	}

	/**
	 * Gets the evt namespace uri.
	 *
	 * @return the evt namespace uri
	 */
	public String getEvtNamespaceUri() {
		return evtNamespaceUri;
	}

	/**
	 * Sets the store manager environment.
	 *
	 * @param storeManagerEnvironment the new store manager environment
	 */
	public void setStoreManagerEnvironment(String storeManagerEnvironment) {
		this.storeManagerEnvironment = storeManagerEnvironment;
	}

	/**
	 * Gets the evt port.
	 *
	 * @return the evt port
	 */
	public int getEvtPort() {
		return Integer.parseInt(endpointSetting(String.valueOf(evtPort), 1));
	}

	/**
	 * Sets the store manager base url.
	 *
	 * @param storeManagerBaseUrl the new store manager base url
	 */
	public void setStoreManagerBaseUrl(String storeManagerBaseUrl) {
		this.storeManagerBaseUrl = storeManagerBaseUrl;
	}

	/**
	 * Sets the store manager service path.
	 *
	 * @param storeManagerServicePath the new store manager service path
	 */
	public void setStoreManagerServicePath(String storeManagerServicePath) {
		this.storeManagerServicePath = storeManagerServicePath;
	}

	/**
	 * Checks if is evt secure.
	 *
	 * @return true, if is evt secure
	 */
	public boolean isEvtSecure() {
		return evtSecure;
	}

	/**
	 * Sets the store manager wsdl path.
	 *
	 * @param storeManagerWsdlPath the new store manager wsdl path
	 */
	public void setStoreManagerWsdlPath(String storeManagerWsdlPath) {
		this.storeManagerWsdlPath = storeManagerWsdlPath;
	}

	/**
	 * Checks whether the EVT replies are read as XML.
	 *
	 * @return true, if the replies are read as XML
	 */
	public boolean isEvtXmlEnabled() {
		return evtXmlEnabled;
	}

	/**
	 * Sets the store manager host.
	 *
	 * @param storeManagerHost the new store manager host
	 */
	public void setStoreManagerHost(String storeManagerHost) {
		this.storeManagerHost = storeManagerHost;
	}

	/**
	 * Checks whether message bodies are kept out of the log.
	 *
	 * @return true, if message bodies are kept out of the log
	 */
	public boolean isEvtLogMasked() {
		return evtLogMasked;
	}

	/**
	 * Gets the store manager namespace.
	 *
	 * @return the store manager namespace
	 */
	public String getStoreManagerNamespace() {
		return storeManagerNamespace;
	}

	/**
	 * Sets the store manager target namespace.
	 *
	 * @param storeManagerTargetNamespace the new store manager target namespace
	 */
	public void setStoreManagerTargetNamespace(
			String storeManagerTargetNamespace) {
		this.storeManagerTargetNamespace = storeManagerTargetNamespace;
	}

	/**
	 * Gets the store manager environment.
	 *
	 * @return the store manager environment
	 */
	public String getStoreManagerEnvironment() {
		return storeManagerEnvironment;
	}

	/**
	 * Gets the store manager base url.
	 *
	 * @return the store manager base url
	 */
	public String getStoreManagerBaseUrl() {
		return endpointSetting(storeManagerBaseUrl, 2);
	}

	/**
	 * Gets the store manager service path.
	 *
	 * @return the store manager service path
	 */
	public String getStoreManagerServicePath() {
		return storeManagerServicePath;
	}

	/**
	 * Gets the store manager wsdl path.
	 *
	 * @return the store manager wsdl path
	 */
	public String getStoreManagerWsdlPath() {
		return storeManagerWsdlPath;
	}

	/**
	 * Gets the store manager host.
	 *
	 * @return the store manager host
	 */
	public String getStoreManagerHost() {
		return endpointSetting(storeManagerHost, 0);
	}

	/**
	 * Gets the store manager target namespace.
	 *
	 * @return the store manager target namespace
	 */
	public String getStoreManagerTargetNamespace() {
		return storeManagerTargetNamespace;
	}

	/**
	 * Gets the store manager port.
	 *
	 * @return the store manager port
	 */
	public int getStoreManagerPort() {
		return Integer.parseInt(endpointSetting(String.valueOf(storeManagerPort), 1));
	}

	/**
	 * Applies the endpoint setting, the system property wptmobile.host ("host" or "host:port"):
	 * when it is set, it replaces the configured host, port and base URL of every service.
	 *
	 * @param configured the configured value
	 * @param part 0 for the host, 1 for the port, 2 for the base url
	 * @return the configured value, or the setting's
	 */
	private static String endpointSetting(String configured, int part) {
		String setting = System.getProperty("wptmobile.host");
		if (setting == null || setting.trim().length() == 0) {
			return configured;
		}
		setting = setting.trim();
		int colon = setting.lastIndexOf(':');
		if (part == 0) {
			return colon < 0 ? setting : setting.substring(0, colon);
		}
		if (part == 1) {
			return colon < 0 ? "-1" : setting.substring(colon + 1);
		}
		return "https://" + setting;
	}

}
