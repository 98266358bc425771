/*
 * Sends one SOAP request to the Store Manager or log service and returns the parsed reply, or
 * null, leaving a numeric status in the RequestContext. callStoreManager runs the steps in a fixed
 * order: blank SC properties when EVT security is on, buildRequest to fill the transport and
 * create the envelope, prepareDigest3 to attach digest headers, then invokeWebService to register
 * types, call CertificatePinner and choose the HTTP transport. It then posts to a URL picked by
 * method name and environment and hands the envelope to parseResponse. The steps pass data through
 * instance fields of the single shared instance, so each relies on the fields the step before it
 * set.
 */
package com.torbetix.webservice;

import com.torbetix.evt.util.MessageSigner;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.pinning.CertificatePinner;
import com.torbetix.session.SessionHolder;
import com.torbetix.soap.SoapRequestBuilder;
import com.torbetix.storemanager.webservice.RequestContext;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.c.a.h;
import org.c.a.i;
import org.c.a.j;
import org.c.a.l;
import org.c.b.d;

/**
 * This Class is used to build, sign and send requests to the Store Manager
 * and log services.
 * 
 */
public class StoreManagerServiceHelper {

	/**
	 * Created on the first getInstance call; the fields below are shared by every call made
	 * through it.
	 */
	private static StoreManagerServiceHelper instance;

	/**
	 * Cleared in buildRequest and set only when parseResponse gets a non-null reply, so a fault or
	 * an empty reply returns null.
	 */
	private j response = null;
	private ServiceConfig serviceConfig = null;
	private MessageSigner sessionManager = null;
	/**
	 * digest, nonce, timestamp and secretKey hold values only inside prepareDigest3, which nulls
	 * them after building the headers; userId keeps its value.
	 */
	private String digest = null;
	private String nonce = null;
	private String timestamp = null;
	private String secretKey = null;
	private String userId = null;
	private SoapRequestBuilder soapBuilder = null;
	private l envelope = null;
	/**
	 * Set in buildRequest only when the matching URL or namespace is configured; otherwise it
	 * keeps the previous call's value, which is null on the first call.
	 */
	private j transport = null;
	private d httpTransport = null;
	private SessionHolder logger = null;

	/**
	 * Creates instance of StoreManagerServiceHelper Class.
	 */
	public static StoreManagerServiceHelper getInstance() {
		if (!(instance instanceof StoreManagerServiceHelper)) {
			instance = new StoreManagerServiceHelper();
		}
		return instance;
	}

	/**
	 * This method is used to call the backend Store Manager service.
	 * 
	 * @param objects
	 *            the request objects
	 * @param methodName
	 *            the service method name
	 * @param typeNames
	 *            the type names of the request objects
	 * @param propertyNames
	 *            the property names of the request objects
	 * @param requestContext
	 *            the request context
	 * @return the response object, or null on failure
	 */
	public j callStoreManager(Object[] objects,
			String methodName, String[] typeNames,
			String[] propertyNames, RequestContext requestContext) {
	    
	       try {	                                                                     
		     
		// Each method fetches the same SessionHolder and loads the same prefix before logging.
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileStoreManagerWebServiceHelper=> ");
		logger.setText("ENTERING=> storeManagerServicesHelper()");

		soapBuilder = SoapRequestBuilder.getInstance();
		// serviceConfig must be set here, because buildRequest reads it without fetching it.
		serviceConfig = ServiceConfig.getInstance();

		Object[] requestObjects;
		// With EVT security on, SC properties are blanked in place before building, so both the
		// sent body and the signed text carry "" for them.
		if (serviceConfig.isEvtSecure()) {
			requestObjects = soapBuilder.clearSecureValues(objects);
		} else {
			requestObjects = objects;
		}

		envelope = buildRequest(requestObjects, methodName,
				propertyNames);
		// Must follow buildRequest, because the headers are written into the envelope that call
		// just created.
		if (serviceConfig.isEvtSecure()) {
			prepareDigest3(requestObjects, methodName, typeNames,
					propertyNames, envelope, requestContext);
		}

		try {
			httpTransport = invokeWebService(requestObjects, methodName,
					typeNames, envelope, requestContext);

			// Set to -1 after invokeWebService returns, so a 5005 set there does not survive; a
			// later handler or parseResponse replaces it with a 5xxx code on failure.
			requestContext.setStatusCode(-1);

			if ((serviceConfig.getStoreManagerBaseUrl() != null)
					&& (serviceConfig.getStoreManagerBaseUrl().trim().length() > 0)) {
				// The log method (exact case here) posts to the base URL plus a log path: with EVT
				// security and environment LIVE the non-secure path, with security and any other
				// environment the secure path, and without security the plain log path. Any other
				// method posts to the base URL plus the Store Manager path, and nothing is sent if
				// that path is blank.
				if (methodName.equals("userAppLogRetrieval")) {
					if (serviceConfig.isEvtSecure()) {
						if (serviceConfig.getStoreManagerEnvironment()
								.equalsIgnoreCase("LIVE")) {
							logger.appendText("URL ::::: "
									+ serviceConfig.getStoreManagerBaseUrl());
							httpTransport
									.a(serviceConfig
											.getStoreManagerBaseUrl()
											+ serviceConfig
													.getNonSecureLogServicePath(),
											envelope);
						} else {
							logger.appendText("URL ::::: "
									+ serviceConfig.getStoreManagerBaseUrl());
							httpTransport.a(serviceConfig
									.getStoreManagerBaseUrl()
									+ serviceConfig.getSecureLogServicePath(),
									envelope);
						}
					} else {
						logger.appendText("URL ::::: "
								+ serviceConfig.getStoreManagerBaseUrl());
						httpTransport.a(serviceConfig
								.getStoreManagerBaseUrl()
								+ serviceConfig.getLogServicePath(), envelope);
					}
				} else if ((serviceConfig.getStoreManagerServicePath() != null)
						&& (serviceConfig.getStoreManagerServicePath().trim()
								.length() > 0)) {
					logger.appendText("URL ::::: "
							+ serviceConfig.getStoreManagerBaseUrl());
					httpTransport.a(serviceConfig
							.getStoreManagerBaseUrl()
							+ serviceConfig.getStoreManagerServicePath(),
							envelope);
				}

				// Bodies are logged only while isEvtLogMasked() is false, and the request body
				// is always skipped for userAppLogRetrieval.
				if (!serviceConfig.isEvtLogMasked()) {
				    if(!methodName.equalsIgnoreCase("userAppLogRetrieval")){
					logger.appendText("REQUEST ::::: "
							+ httpTransport.h);}
					logger.appendText("RESPONSE ::::: "
							+ httpTransport.i);
				}
			} else {
				// With a blank base URL nothing is sent; status stays -1 and parsing still runs on
				// the envelope.
				logger.appendText("URL is null");
			}
		} catch (SocketTimeoutException socketTimeoutException) {
			// SocketTimeoutException, UnknownHostException and SSLHandshakeException are
			// IOException subclasses, so these handlers must stay ahead of the IOException one;
			// they set 5001, 5002 and 5003.
			logger.setRaw("SocketTimeoutException in httpsTransport.call :: "
					+ socketTimeoutException);
			requestContext.setStatusCode(5001);

			return null;
		} catch (UnknownHostException unknownHostException) {
			logger.setRaw("UnknownHostException in httpsTransport.call :: "
					+ unknownHostException);
			requestContext.setStatusCode(5002);

			return null;
		} catch (SSLHandshakeException sslHandshakeException) {
			logger.setRaw("SSLHandshakeException in httpsTransport.call :: "
					+ sslHandshakeException);
			requestContext.setStatusCode(5003);

			return null;
		} catch (IOException ioException) {
			logger.setRaw("IOException in httpsTransport.call :: "
					+ ioException);

			// For other IOExceptions, CertificatePinner's static flags choose the status:
			// certificateValid false gives 5031, else hashVerified false gives 5003, else 5031.
			if (!CertificatePinner.certificateValid) {
				requestContext.setStatusCode(5031);
				logger.setText("EXITING=> storeManagerServicesHelper()");

				return null;
			}
			if (!CertificatePinner.hashVerified) {
				requestContext.setStatusCode(5003);

				return null;
			}
			logger.appendText("returing null.");
			requestContext.setStatusCode(5031);
			logger.setText("EXITING=> storeManagerServicesHelper()");

			return null;
		} catch (Exception exception) {
			// Anything else thrown while sending, including during URL selection, gives 5034.
			logger.setRaw("Exception is :: " + exception);

			requestContext.setStatusCode(5034);

			return null;
		}
		
						
				    // Runs outside the inner try, so a failure while parsing, such as a
				    // non-numeric fault code, lands in the Throwable handler with 5035.
				    response = parseResponse(envelope, requestContext);
				
			
			    } catch (Throwable throwable) {
				logger.setText("EXITING=> storeManagerServicesHelper()");
			
				// Also catches failures in the setup steps that run before the inner try.
				requestContext.setStatusCode(5035);
		
				return null;
			}

			logger.setText("EXITING=> storeManagerServicesHelper()");

		
			return response;
	}

	/**
	 * This method is used to parse the response.
	 * 
	 * @param soapEnvelope
	 *            the envelope holding the response
	 * @param requestContext
	 *            the request context
	 * @return response
	 */
	private j parseResponse(l soapEnvelope,
			RequestContext requestContext) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileStoreManagerWebServiceHelper=> ");
		logger.setText("ENTERING=> parseData()");
		// A null envelope, from buildRequest rejecting its input, skips parsing and returns the
		// response field as it stands.
		if (soapEnvelope != null) {
			try {
				if (soapEnvelope.a() != null) {
					// A result that is not a j throws ClassCastException here, which only
					// callStoreManager's Throwable handler catches.
					response = (j) soapEnvelope.a();
				} else {
					logger.appendText("soap object is null");
				}
			} catch (org.c.c soapFault) {
				logger.setRaw("SoapFault :: " + soapFault);
				// 5004 is set first; with EVT security on it is replaced by fault.b parsed as an
				// int, so "5102" gives 5102, while a non-numeric value throws
				// NumberFormatException out of this method.
				requestContext.setStatusCode(5004);
				if (serviceConfig.isEvtSecure()) {
					// Fault details are read from the envelope's a field, not from the caught
					// object.
					org.c.c fault = (org.c.c) soapEnvelope.a;
					logger.appendText("faultString :: " + fault.b);

					if (!serviceConfig.isEvtLogMasked()) {
						logger.appendText("message :: "
								+ fault.getMessage());
						logger.appendText("faultCode :: " + fault.a);
					}

					requestContext.setStatusCode(Integer
							.parseInt(fault.b));
				}
			}
		}

		logger.setText("EXITING=> parseData()");

		return response;
	}

	/**
	 * This method is used to build the request, from the passed parameters.
	 * 
	 * @param objects
	 *            the request objects
	 * @param methodName
	 *            the service method name
	 * @param propertyNames
	 *            the property names of the request objects
	 * @return the soap serialization envelope
	 */
	private l buildRequest(
			Object[] objects, String methodName,
			String[] propertyNames) {
		l soapEnvelope = null;
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileStoreManagerWebServiceHelper=> ");
		logger.setText("ENTERING=> setValues()");

		// Missing or empty arguments return a null envelope and leave response, transport and
		// sessionManager untouched; callStoreManager goes on regardless.
		if ((objects == null) || (objects.length <= 0)
				|| (methodName == null) || (methodName.trim().length() <= 0)
				|| (propertyNames == null)
				|| (propertyNames.length <= 0)) {
			logger.setText("EXITING=> setValues()");
			return soapEnvelope;
		}

		// Cleared so that a reply which fails to parse cannot return the previous call's response.
		response = null;
		sessionManager = MessageSigner.getInstance();

		// The log method builds the transport from the log service URL and other methods from the
		// target namespace; a blank value leaves transport as it was.
		if (methodName.equals("userAppLogRetrieval")) {
			if ((serviceConfig.getLogServiceUrl() != null)
					&& (serviceConfig.getLogServiceUrl().trim().length() > 0))
				transport = new j(serviceConfig.getLogServiceUrl(),
						methodName);
		} else if ((serviceConfig.getStoreManagerTargetNamespace() != null)
				&& (serviceConfig.getStoreManagerTargetNamespace().trim()
						.length() > 0)) {
			transport = new j(
					serviceConfig.getStoreManagerTargetNamespace(), methodName);
		}

		if (objects.length > 0) {
			// propertyNames is indexed alongside objects, so it must be at least as long.
			for (int i = 0; i < objects.length; i++) {
				i propertyInfo = new i();

				propertyInfo.a(propertyNames[i]);
				propertyInfo.b(objects[i]);

				transport.a(propertyInfo);
			}

		}

		envelope = new l(110);

		envelope.a(false);
		envelope.q = true;
		envelope.o = false;

		envelope.e = "http://schemas.xmlsoap.org/soap/encoding/";

		logger.setText("EXITING=> setValues()");

		return envelope;
	}

	/**
	 *This method is used to invoke the web service.
	 * 
	 * @param objects
	 *            the request objects
	 * @param methodName
	 *            the service method name
	 * @param typeNames
	 *            the type names of the request objects
	 * @param soapEnvelope
	 *            the request envelope
	 * @param requestContext
	 *            the request context
	 * @return the transport to send the request with, or null
	 * @throws SSLHandshakeException
	 *             the SSL handshake exception
	 */
	private d invokeWebService(Object[] objects,
			String methodName, String[] typeNames, l soapEnvelope,
			RequestContext requestContext) throws SSLHandshakeException {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileStoreManagerWebServiceHelper=> ");
		logger.setText("ENTERING=> callWebService()");

		// Also returns null when buildRequest produced no envelope.
		if ((objects == null) || (objects.length <= 0)
				|| (methodName == null) || (methodName.trim().length() <= 0)
				|| (typeNames == null)
				|| (typeNames.length <= 0) || (soapEnvelope == null)) {
			logger.setText("EXITING=> callWebService()");

			return null;
		}

		// Uses the transport field from buildRequest, so buildRequest must run first.
		soapEnvelope.a(transport);

		// The log method registers h on the envelope; every other method registers
		// DoubleMarshaller.
		if (methodName.equals("userAppLogRetrieval"))
			new h().a(soapEnvelope);
		else {
			new DoubleMarshaller().a(soapEnvelope);
		}

		if (objects.length > 0) {
			for (int i = 0; i < objects.length; i++) {
				// Each object's class is registered under typeNames[i] in the log or Store Manager
				// namespace; a blank namespace sets 5005, but the loop and the call go on.
				if (methodName.equals("userAppLogRetrieval")) {
					if ((serviceConfig.getLogServiceNamespace() != null)
							&& (serviceConfig.getLogServiceNamespace().trim()
									.length() > 0))
						soapEnvelope.a(serviceConfig.getLogServiceNamespace(),
								typeNames[i], objects[i]
										.getClass());
					else {
						logger.appendText("RolMethodName is null");
						requestContext.setStatusCode(5005);
					}
				} else if ((serviceConfig.getStoreManagerNamespace() != null)
						&& (serviceConfig.getStoreManagerNamespace().trim()
								.length() > 0))
					soapEnvelope.a(serviceConfig.getStoreManagerNamespace(),
							typeNames[i], objects[i]
									.getClass());
				else {
					logger.appendText("METHOD_QNAME is null");
					requestContext.setStatusCode(5005);
				}
			}

		}

		CertificatePinner.getInstance().performPinning();

		try {
			// Catching InterruptedException here clears the thread's interrupt status, so only the
			// log line records it.
			Thread.sleep(1000L);
		} catch (InterruptedException interruptedException) {
			logger.setRaw("Exception in callWebService() :: "
					+ interruptedException);
		}

		// A blank host or a timeout of -1 returns null before any transport is created.
		if ((serviceConfig.getStoreManagerHost() == null)
				|| (serviceConfig.getStoreManagerHost().trim().length() <= 0)
				|| (serviceConfig.getConnectTimeout() == -1)) {
			logger.appendText("HOSTNAME, URL  or TimeOUT is not available");
			return null;
		}
		// For the log method with EVT security, LIVE with a non-blank non-secure WSDL path uses
		// that path, else the secure path; without security it uses the plain log path; other
		// methods use the Store Manager WSDL path. If no path applies, httpTransport keeps its
		// previous value.
		if (methodName.equals("userAppLogRetrieval")) {
			if (serviceConfig.isEvtSecure()) {
				if ((serviceConfig.getStoreManagerEnvironment()
						.equalsIgnoreCase("LIVE"))
						&& (serviceConfig.getNonSecureLogServiceWsdlPath() != null)
						&& (serviceConfig.getNonSecureLogServiceWsdlPath()
								.trim().length() > 0))
					httpTransport = new d(
							serviceConfig.getStoreManagerHost(),
							serviceConfig.getStoreManagerPort(),
							serviceConfig.getNonSecureLogServiceWsdlPath(),
							serviceConfig.getConnectTimeout());
				else if ((serviceConfig.getSecureLogServiceWsdlPath() != null)
						&& (serviceConfig.getSecureLogServiceWsdlPath().trim()
								.length() > 0))
					httpTransport = new d(
							serviceConfig.getStoreManagerHost(),
							serviceConfig.getStoreManagerPort(),
							serviceConfig.getSecureLogServiceWsdlPath(),
							serviceConfig.getConnectTimeout());
			} else if ((!serviceConfig.isEvtSecure())
					&& (serviceConfig.getLogServiceWsdlPath() != null)
					&& (serviceConfig.getLogServiceWsdlPath().trim().length() > 0))
				httpTransport = new d(
						serviceConfig.getStoreManagerHost(),
						serviceConfig.getStoreManagerPort(),
						serviceConfig.getLogServiceWsdlPath(),
						serviceConfig.getConnectTimeout());
		} else if ((serviceConfig.getStoreManagerWsdlPath() != null)
				&& (serviceConfig.getStoreManagerWsdlPath().trim().length() > 0)) {
			httpTransport = new d(
					serviceConfig.getStoreManagerHost(),
					serviceConfig.getStoreManagerPort(),
					serviceConfig.getStoreManagerWsdlPath(),
					serviceConfig.getConnectTimeout());
		}
		httpTransport.g = true;

		logger.setText("EXITING=> callWebService()");

		return httpTransport;
	}

	/**
	 * This method is used to prepare digest.
	 * 
	 * @param objects
	 *            the request objects
	 * @param methodName
	 *            the service method name
	 * @param typeNames
	 *            the type names of the request objects
	 * @param propertyNames
	 *            the property names of the request objects
	 * @param soapEnvelope
	 *            the request envelope
	 * @param requestContext
	 *            the request context
	 */
	private void prepareDigest3(Object[] objects,
			String methodName, String[] typeNames,
			String[] propertyNames, l soapEnvelope,
			RequestContext requestContext) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileStoreManagerWebServiceHelper=> ");
		logger.setText("ENTERING=> prepareDigest()");
		logger.appendText("Going to check digest is required or not");
		// Missing arguments are only logged, and no digest headers are attached.
		if ((objects == null) || (objects.length <= 0)
				|| (methodName == null) || (methodName.trim().length() <= 0)
				|| (typeNames == null)
				|| (typeNames.length <= 0)
				|| (propertyNames == null)
				|| (propertyNames.length <= 0) || (soapEnvelope == null)) {
			logger.appendText("Value is null");
		} else if (((serviceConfig.getServiceId() != null)
				&& (serviceConfig.getServiceId().trim().length() > 0)
				&& (serviceConfig.getApiKey() != null) && (serviceConfig
				.getApiKey().trim().length() > 0))
				&& ((serviceConfig.getEvtServiceId() != null)
						&& (serviceConfig.getEvtServiceId().trim().length() > 0) && (methodName != null))
				&& (!methodName.equalsIgnoreCase("loginExt"))
				&& (!methodName.equalsIgnoreCase("getRandomSecurityQuestion"))
				&& (!methodName
						.equalsIgnoreCase("validateSecurityQuestionAndAnswer"))
				&& (!methodName.equalsIgnoreCase("authenticateUser"))
				&& (!methodName.equalsIgnoreCase("secureAuthenticateUser"))
				&& (!methodName.equalsIgnoreCase("updateForgotUserPassword"))) {
			// Reached only when service ID, API key and EVT service ID are non-blank and the
			// method is none of the six names above, compared ignoring case.
			logger.appendText("Setting Digest Values");
			// The secret comes from decryptField on the service ID, the timestamp field takes the
			// API key, the nonce comes from generateRequestId, and sessionManager is the one
			// buildRequest fetched.
			this.secretKey = sessionManager.decryptField(
					serviceConfig.getServiceId(),
					sessionManager.getCodeValue('d'));
			this.timestamp = serviceConfig.getApiKey();
			this.nonce = sessionManager.generateRequestId();
			this.userId = serviceConfig.getEvtServiceId();
			try {
				// The signed text is buildEnvelope over the same blanked objects, with
				// propertyNames passed as element names and typeNames as types, in the log or
				// Store Manager namespace.
				if (methodName.equalsIgnoreCase("userAppLogRetrieval"))
					this.digest = sessionManager
							.sign(soapBuilder
									.buildEnvelope(
											objects,
											methodName,
											serviceConfig
													.getLogServiceNamespace(),
											propertyNames,
											typeNames),
									this.nonce, this.timestamp, this.secretKey);
				else
					this.digest = sessionManager
							.sign(soapBuilder
									.buildEnvelope(
											objects,
											methodName,
											serviceConfig
													.getStoreManagerNamespace(),
											propertyNames,
											typeNames),
									this.nonce, this.timestamp, this.secretKey);
			} catch (Exception exception) {
				logger.setRaw("Exception in Secure Code :: "
						+ exception);
				// On failure the status becomes 5034, and the headers below are still attached
				// with a null digest.
				requestContext.setStatusCode(5034);

				this.digest = null;
			}

			// Headers are attached before the values are cleared; userId is not cleared.
			soapEnvelope.d = soapBuilder.createDigestHeaders(this.digest,
					this.nonce, this.timestamp, this.userId);
			this.secretKey = null;
			this.digest = null;
			this.nonce = null;
			this.timestamp = null;
		}
		logger.setText("EXITING=> prepareDigest()");
	}
}
