/*
 * Builds a SOAP request around a caller's XML string, can attach a signed digest header, sends it
 * through a transport built from ServiceConfig, and reads the reply's child values back out as a
 * string. Each public callService overload runs setValues, getEnvelope, callWebservice (digest and
 * certificate pinning), the transport call, and then parseData. The two overloads differ only in
 * whether status codes go to a TransactionWebService or a WebServiceContext. Parsed names and
 * values go into static lists shared by all instances, while endpoint, namespace, envelope and
 * transport sit in instance fields that each call overwrites. Failures inside the call are caught
 * and reported as status codes, not thrown.
 */
package com.torbetix.evt.webservice.helper;

import com.torbetix.evt.util.MessageSigner;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.pinning.CertificatePinner;
import com.torbetix.session.SessionHolder;
import com.torbetix.soap.SoapRequestBuilder;
import com.torbetix.webservice.DoubleMarshaller;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.c.a.i;
import org.c.a.j;
import org.c.a.k;
import org.c.a.l;
import org.c.b.d;
import org.xmlpull.v1.XmlPullParserException;

/**
 * There is no explicit constructor. All setup happens in setValues at the start of each
 * callService, which reloads the config singletons and resets the response state.
 */
public class MobileEVTServiceHelper {

	private  String endpointUrl = null;
	private  String namespace = null;
	/**
	 * This field is static, so the names and values collected by parseData are shared by all
	 * instances. Index n of elementNames pairs with index n of elementValues.
	 */
	private static ArrayList<Object> elementNames = null;
	private static ArrayList<Object> elementValues = null;
	/**
	 * Static scratch object that parseData refills for each child before it reads that child's
	 * name. setValues recreates it.
	 */
	private static i property_info = null;
	private static j responseBody = null;
	/**
	 * Holds the last value parseData found. setValues resets it to null, and nothing else sets it
	 * before parseData, so every early return in callService yields null.
	 */
	private  String responseValue = null;
	private  ServiceConfig config = null;
	private  MessageSigner sessionManager = null;
	/**
	 * The digest fields are used only between signing and header building in prepareDigest.
	 */
	private  String digestValue = null;
	private  String digestNonce = null;
	private  String digestKeyId = null;
	private  String digestSeed = null;
	private  String digestIdentifier = null;
	private  SoapRequestBuilder digestHelper = null;
	private  l soapEnvelope = null;
	private  j requestBody = null;
	private  d transport = null;
	/**
	 * Reassigned from SessionHolder.getInstance() at the top of every method, so any method can
	 * run first.
	 */
	private  SessionHolder logger = null;

	/**
	 * Called after an IOException from the transport call. For getSoftwareVersion (any case,
	 * surrounding spaces ignored) it leaves the status at the -1 that callService set before the
	 * call. Otherwise it picks 5031 or 5003 from the pinning flags.
	 */
	private  String setResponse(String methodName,
			TransactionWebService transactionWebService) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> setResponse()");
		if (methodName != null
				&& methodName.trim().equalsIgnoreCase("getSoftwareVersion")) {
			return responseValue;
		}
		// The status code depends on the outcome of certificate pinning
		if (CertificatePinner.certificateValid) {
			// Trace: certificateValid true with hashVerified false gives 5003, and every other
			// combination gives 5031.
			if (CertificatePinner.hashVerified) {
				transactionWebService
						.setWebServiceStatusCode(5031);
				logger.setText("EXITING=> setResponse()");
				return responseValue;
			} else {
				transactionWebService
						.setWebServiceStatusCode(5003);
				logger.setText("EXITING=> setResponse()");
				return responseValue;
			}
		} else {
			transactionWebService
					.setWebServiceStatusCode(5031);
			logger.setText("EXITING=> setResponse()");
			return responseValue;
		}
	}

	/**
	 * Makes the same decision as the TransactionWebService overload, but reports it through
	 * context.setMode.
	 */
	private  String setResponse(String methodName, WebServiceContext context) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> setResponse()");
		if (methodName != null
				&& methodName.trim().equalsIgnoreCase("getSoftwareVersion")) {
			return responseValue;
		}
		// The status code depends on the outcome of certificate pinning
		if (CertificatePinner.certificateValid) {
			if (CertificatePinner.hashVerified) {
				context.setMode(
						5031);
				logger.setText("EXITING=> setResponse()");
				return responseValue;
			} else {
				context.setMode(
						5003);
				logger.setText("EXITING=> setResponse()");
				return responseValue;
			}
		} else {
			context.setMode(
					5031);
			logger.setText("EXITING=> setResponse()");
			return responseValue;
		}
	}

	/**
	 * Turns the request into SOAP Body text, used only as the input to signing in prepareDigest.
	 * Returns null for a null or blank requestXml. Example: methodName getBalance with
	 * <ns1:amount>5</ns1:amount> becomes
	 * <soapenv:Body><getBalance><request><amount>5</amount></request></getBalance></soapenv:Body>,
	 * because each nsN: prefix is deleted.
	 */
	private  String getXmlRequest(final String methodName,
			final String requestXml) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> getXmlRequest()");
		String xmlRequest = null;
		// Besides namespaces, the pattern also deletes xsi:nil="true", any quoted http, https, ftp
		// or file URL, and the XML declaration. Each alternative consumes the whitespace around
		// its match.
		if (null != requestXml && requestXml.trim().length() > 0) {
			// Namespace declarations, prefixes and the XML declaration are stripped from the request
			xmlRequest = "<soapenv:Body>"
					+ "<"
					+ methodName
					+ ">"
					+ "<request>"
					+ requestXml.replaceAll(
							"(\\s*xmlns:ns\\d=\"soap.service.example\"\\s*)|(\\s*ns\\d:\\s*)|(\\s*xmlns=\"(http|https?)://soap.service.example\"\\s*)|(\\s*xmlns:soapenv=\"(http|https?)://schemas.xmlsoap.org/soap/envelope/\"\\s*)|(\\s*xsi:nil=\"true\"\\s*)|(\\s*xmlns:xsi=\"(http|https?)://www.w3.org/2001/XMLSchema-instance\"\\s*)|(\\s*\"\\b(http|https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\"\\s*)|(\\s*xmlns:ns\\d=\\s*)|(\\s*<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>\\s*)|(\\s*xsi:type=\"d:string\" xmlns:xsi=\\s*)",
							"")
							+ "</request>" + "</" + methodName + ">"
							+ "</soapenv:Body>";
			logger.setText("EXITING=> getXmlRequest()");
		} else {
			xmlRequest = null;
			logger.setText("EXITING=> getXmlRequest()");
		}
		return xmlRequest;
	}

	/**
	 * Loads the config, signer and header-builder singletons and creates the lists that later
	 * steps use. endpointUrl is set only when both the base URL and the service path are
	 * non-blank, as a plain concatenation with no separator inserted. Otherwise endpointUrl, like
	 * a blank namespace, keeps the value from an earlier call on this instance, which is null on
	 * the first call.
	 */
	private  void setValues(TransactionWebService transactionWebService) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> setValues()");
		responseValue = null;
		elementNames = null;
		property_info = null;
		responseBody = null;
		elementValues = null;
		config = ServiceConfig.getInstance();
		digestHelper = SoapRequestBuilder.getInstance();
		sessionManager = MessageSigner.getInstance();
		if (config.getEvtBaseUrl() != null
				&& config.getEvtBaseUrl().trim().length() > 0) {
			if (config.getEvtServicePath() != null
					&& config.getEvtServicePath().trim().length() > 0) {
				endpointUrl = config.getEvtBaseUrl()
						+ config.getEvtServicePath();
			}
		}
		if (config.getEvtNamespaceUri() != null
				&& config.getEvtNamespaceUri().trim().length() > 0) {
			namespace = config.getEvtNamespaceUri();
		} else {
			logger.appendText("NAMESPACE is null");
		}
		elementValues = new ArrayList<Object>();
		MobileEVTServiceHelper.elementNames = new ArrayList<Object>();
		property_info = new i();
		logger.setText("EXITING=> setValues()");
	}

	/**
	 * Identical to the TransactionWebService overload, except that it also logs the base URL.
	 */
	private  void setValues(WebServiceContext context) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> setValues()");
		responseValue = null;
		elementNames = null;
		property_info = null;
		responseBody = null;
		elementValues = null;
		config = ServiceConfig.getInstance();
		digestHelper = SoapRequestBuilder.getInstance();
		sessionManager = MessageSigner.getInstance();
		if (config.getEvtBaseUrl() != null
				&& config.getEvtBaseUrl().trim().length() > 0) {
			if (config.getEvtServicePath() != null
					&& config.getEvtServicePath().trim().length() > 0) {
				logger.appendText("URL : " + config.getEvtBaseUrl());
				endpointUrl = config.getEvtBaseUrl()
						+ config.getEvtServicePath();
			}
		}
		if (config.getEvtNamespaceUri() != null
				&& config.getEvtNamespaceUri().trim().length() > 0) {
			namespace = config.getEvtNamespaceUri();
		} else {
			logger.appendText("NAMESPACE is null");
		}
		elementValues = new ArrayList<Object>();
		MobileEVTServiceHelper.elementNames = new ArrayList<Object>();
		property_info = new i();
		logger.setText("EXITING=> setValues()");
	}

	/**
	 * Runs only when methodName, requestXml and envelope are present, the service id, API key and
	 * EVT service id are all non-blank, and the method is not getSoftwareVersion. Otherwise the
	 * envelope gets no digest header. The seed is the service id decrypted with the signer's code
	 * value for 'd'. The signature covers the getXmlRequest text, the generated request id, the
	 * API key and that seed.
	 */
	private  void prepareDigest(final String methodName,
			final String requestXml, final l envelope) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> prepareDigest()");
		logger.appendText("Going to check digest is required or not");
		if (methodName != null && methodName.trim().length() > 0
				&& requestXml != null && requestXml.trim().length() > 0
				&& envelope != null && config.getServiceId() != null
				&& config.getServiceId().trim().length() > 0
				&& config.getApiKey() != null
				&& config.getApiKey().trim().length() > 0
				&& config.getEvtServiceId() != null
				&& config.getEvtServiceId().trim().length() > 0
				&& methodName != null
				&& !methodName.equalsIgnoreCase("getSoftwareVersion")) {
			logger.appendText("Setting Digest Values");
			digestSeed = sessionManager.decryptField(config.getServiceId(),
					sessionManager.getCodeValue('d'));
			digestKeyId = config.getApiKey();
			digestNonce = sessionManager.generateRequestId();
			digestIdentifier = config.getEvtServiceId();
			String xml = getXmlRequest(methodName, requestXml);
			try {
				digestValue = sessionManager.sign(xml,
						digestNonce, digestKeyId, digestSeed);
			} catch (Exception exception) {
				logger.setRaw("Exception in Secure Code :: " + exception);
				digestValue = null;
			}
			// The digest travels in the SOAP header
			envelope.d = digestHelper.createDigestHeaders(
					digestValue, digestNonce, digestKeyId, digestIdentifier);
			// Seed, digest, nonce and key id are cleared once they are written into the header.
			// digestIdentifier keeps its value.
			digestSeed = null;
			digestValue = null;
			digestNonce = null;
			digestKeyId = null;
		}
		logger.setText("EXITING=> prepareDigest()");
	}

	/**
	 * Reads the object in envelope.a after the transport call. If it is not a j, the cast fails
	 * and the status becomes 5033. In secure mode the fault's b field is then logged and parsed as
	 * the status code. A non-numeric b throws NumberFormatException, which callService reports as
	 * 5035. Nothing happens when envelope or transactionWebService is null.
	 */
	private  void parseData(final l envelope,
			final TransactionWebService transactionWebService) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> parseData()");
		if (envelope != null && transactionWebService != null) {
			try {
				if (null != envelope.a) {
					responseBody = (j) envelope.a;
				} else {
					logger.appendText("envelope is null");
				}
			} catch (ClassCastException exception) {
				transactionWebService
						.setWebServiceStatusCode(5033);
				logger.setRaw("ClassCastException :: " + exception);
				if (config.isEvtSecure()) {
					logger.appendText("Sending Fault String");
					org.c.c soapFualt = (org.c.c) envelope.a;
					logger.appendText("faultString :: " + soapFualt.b);
					if (!config.isEvtLogMasked()) {
						logger.appendText("message :: "
								+ soapFualt.getMessage());
						logger.appendText("faultCode :: " + soapFualt.a);
					}
					transactionWebService
					.setWebServiceStatusCode(Integer.parseInt(soapFualt.b));
				}
			}
			// Collect each child's name and value; a primitive value becomes the response
			if (null != responseBody) {
				// Each child fills property_info so that its h field can be recorded as the name.
				// A null child stores "", a j stores null, and a k stores its toString and also
				// becomes responseValue, so the last k wins. Example: children null, k "OK", k
				// "42" give values "", "OK", "42" and responseValue "42". Other types add nothing
				// to either list.
				for (int i = 0; i < responseBody.a(); i++) {
					responseBody.a(i, property_info);
					Object x = responseBody.a(i);
					if (x == null) {
						MobileEVTServiceHelper.elementNames.add(i,
								property_info.h);
						elementValues.add(i, "");
					} else if (x instanceof j) {
						MobileEVTServiceHelper.elementNames.add(i,
								property_info.h);
						elementValues.add(i, null);
					} else if (x instanceof k) {
						MobileEVTServiceHelper.elementNames.add(i,
								property_info.h);
						elementValues.add(i, x.toString());
						responseValue = String.valueOf(elementValues.get(i));
					}
				}
			}
			logger.setText("EXITING=> parseData()");
		}
	}

	/**
	 * Same as the TransactionWebService overload, with status codes sent through context.setMode.
	 */
	private  void parseData(final l envelope,
			final WebServiceContext context) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> parseData()");
		if (envelope != null && context != null) {
			try {
				if (null != envelope.a) {
					responseBody = (j) envelope.a;
				} else {
					logger.appendText("envelope is null");
				}
			} catch (ClassCastException exception) {
				context.setMode(
						5033);
				logger.setRaw("ClassCastException :: " + exception);
				if (config.isEvtSecure()) {
					logger.appendText("Sending Fault String");
					org.c.c soapFualt = (org.c.c) envelope.a;
					logger.appendText("faultString :: " + soapFualt.b);
					if (!config.isEvtLogMasked()) {
						logger.appendText("message :: "
								+ soapFualt.getMessage());
						logger.appendText("faultCode :: " + soapFualt.a);
					}
					context.setMode(Integer.parseInt(soapFualt.b));
				}
			}
			// Collect each child's name and value; a primitive value becomes the response
			if (null != responseBody) {
				for (int i = 0; i < responseBody.a(); i++) {
					responseBody.a(i, property_info);
					Object x = responseBody.a(i);
					if (x == null) {
						MobileEVTServiceHelper.elementNames.add(i,
								property_info.h);
						elementValues.add(i, "");
					} else if (x instanceof j) {
						MobileEVTServiceHelper.elementNames.add(i,
								property_info.h);
						elementValues.add(i, null);
					} else if (x instanceof k) {
						MobileEVTServiceHelper.elementNames.add(i,
								property_info.h);
						elementValues.add(i, x.toString());
						responseValue = String.valueOf(elementValues.get(i));
					}
				}
			}
			logger.setText("EXITING=> parseData()");
		}
	}

	/**
	 * Returns null when methodName or requestXml is null or blank. Otherwise it builds a new l
	 * holding a j made from namespace and methodName, with one property named request that carries
	 * requestXml unchanged. It stores the result in soapEnvelope as well as returning it. With a
	 * blank namespace, requestBody is not recreated and the previous one is used.
	 */
	private  l getEnvelope(final String methodName,
			final String requestXml) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> getEnvelope()");
		l envelope = null;
		if (methodName != null && methodName.trim().length() > 0
				&& requestXml != null && requestXml.trim().length() > 0) {
			soapEnvelope = new l(110);
			if (null != namespace && namespace.trim().length() > 0) {
				requestBody = new j(namespace, methodName);
			}
			// Clearing the static lists drops names and values that an earlier call on any
			// instance left behind.
			if (elementNames != null)
				elementNames.clear();
			if (elementValues != null)
				elementValues.clear();
			i propertyInfo = new i();
			propertyInfo.a("request");
			propertyInfo.b((Object) requestXml);
			requestBody.a(propertyInfo);
			soapEnvelope.a(false);
			soapEnvelope.a(requestBody);
			soapEnvelope.q = true;
			soapEnvelope.o = false;
			logger.setText("EXITING=> getEnvelope()");
			envelope = soapEnvelope;
		} else {
			logger.setText("EXITING=> getEnvelope()");
		}
		return envelope;
	}

	/**
	 * Attaches the digest (secure mode only), runs certificate pinning and returns a new d built
	 * from host, port and WSDL path. It makes no call on that d. It returns null when an argument
	 * is missing, host or WSDL path is blank, or the connect timeout is -1. A null result then
	 * makes transport.a in callService throw, which is reported as 5034.
	 */
	private  d callWebservice(final String methodName,
			final String requestXml, final l envelope)
					throws SSLHandshakeException {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> callWebservice()");
		d httpsTransport = null;
		if (methodName != null && methodName.trim().length() > 0 & envelope != null
				& requestXml != null && requestXml.trim().length() > 0) {
			if (config.isEvtSecure()) {
				prepareDigest(methodName, requestXml, envelope);
			}
			// setResponse later reads the certificateValid and hashVerified flags of
			// CertificatePinner.
			CertificatePinner.getInstance().performPinning();
			transport = null;
			if (config.getEvtHost() != null
					&& config.getEvtHost().trim().length() > 0
					&& config.getEvtWsdlPath() != null
					&& config.getEvtWsdlPath().trim().length() > 0
					&& config.getConnectTimeout() != -1) {
				// getKeyChange (any case) gets the read timeout as the fourth constructor
				// argument, and every other method gets the connect timeout.
				if (methodName != null && methodName.trim().length() > 0
						&& methodName.equalsIgnoreCase("getKeyChange")) {
					httpsTransport = new d(config.getEvtHost(), 
							config.getEvtPort(), 
							config.getEvtWsdlPath(), 
							config.getReadTimeout());
				} else {
					httpsTransport = new d(config.getEvtHost(), 
							config.getEvtPort(), 
							config.getEvtWsdlPath(), 
							config.getConnectTimeout());
				}
				httpsTransport.g = true;
				logger.setText("EXITING=> callWebservice()");
			} else {
				logger.appendText("HOSTNAME, URL  or TimeOUT is not available");
			}
		} else {
			logger.setText("EXITING=> callWebservice()");
		}
		return httpsTransport;
	}

	/**
	 * The steps must run in this order because each one reads fields the previous one set. The
	 * status is set to -1 just before transport.a, so -1 remains on success unless parseData
	 * changes it.
	 */
	public String callService(String methodName, String requestXml,
			TransactionWebService transactionWebService) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> mobileEVTServiceHelper()");
		setValues(transactionWebService);
		try {
			soapEnvelope = getEnvelope(methodName, requestXml);
			DoubleMarshaller doubleMarshaller = new DoubleMarshaller();
			doubleMarshaller.a(soapEnvelope);
			try {
				transport = callWebservice(methodName, requestXml, soapEnvelope);
				transactionWebService
				.setWebServiceStatusCode(-1);
				transport.a(endpointUrl, soapEnvelope);
				if (!config
						.isEvtLogMasked()) {
					logger.appendText("URL :: " + endpointUrl);
				}
			} catch (SocketTimeoutException exception) {
				// SocketTimeoutException, UnknownHostException and SSLHandshakeException are all
				// IOException subclasses, so they must be caught before the general IOException
				// handler or they would reach setResponse instead of getting 5001, 5002 and 5003.
				transactionWebService
				.setWebServiceStatusCode(5001);
				logger.setRaw("SocketTimeoutException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (UnknownHostException exception) {
				transactionWebService
				.setWebServiceStatusCode(5002);
				logger.setRaw("UnknownHostException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (SSLHandshakeException exception) {
				transactionWebService
				.setWebServiceStatusCode(5003);
				logger.setRaw("SSLHandshakeException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (IOException exception) {
				logger.setRaw("IOException in httpsTransport.call :: "
						+ exception);
				return setResponse(methodName, transactionWebService);
			} catch (XmlPullParserException exception) {
				transactionWebService
				.setWebServiceStatusCode(5032);
				logger.setRaw("XmlPullParserException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (Exception exception) {
				transactionWebService
				.setWebServiceStatusCode(5034);
				logger.setRaw("Exception in httpsTransport.call :: "
						+ exception);
				return responseValue;
			}
			parseData(soapEnvelope, transactionWebService);
		} catch (Throwable throwable) {
			// Catches what escapes the inner handlers, such as failures in getEnvelope,
			// DoubleMarshaller or parseData. After reporting 5035, execution falls through to the
			// normal return.
			transactionWebService
			.setWebServiceStatusCode(5035);
			logger.setRaw("Throwable in mobileEVTServiceHelper() :: "
					+ throwable);
		}
		// A reply value that reads null in any letter case is treated as no value.
		if (responseValue == null || responseValue.equalsIgnoreCase("null")) {
			responseValue = null;
		}
		logger.setText("EXITING=> mobileEVTServiceHelper()");
		return responseValue;
	}

	/**
	 * Runs the same sequence as the TransactionWebService overload, reporting every status through
	 * context.setMode.
	 */
	public  String callService(final String methodName,
			final String requestXml, final WebServiceContext context) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTWebServiceHelper=> ");
		logger.setText("ENTERING=> mobileEVTServiceHelper()");
		setValues(context);
		try {
			soapEnvelope = getEnvelope(methodName, requestXml);
			DoubleMarshaller doubleMarshaller = new DoubleMarshaller();
			doubleMarshaller.a(soapEnvelope);
			try {
				transport = callWebservice(methodName, requestXml,
						soapEnvelope);
				context.setMode(
						-1);
				transport.a(endpointUrl, soapEnvelope);
				if (!config.isEvtLogMasked()) {
					logger.appendText("URL :: " + endpointUrl);
				}
			} catch (SocketTimeoutException exception) {
				context.setMode(
						5001);
				logger.setRaw("SocketTimeoutException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (UnknownHostException exception) {
				context.setMode(
						5002);
				logger.setRaw("UnknownHostException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (SSLHandshakeException exception) {
				context.setMode(
						5003);
				logger.setRaw("SSLHandshakeException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (IOException exception) {
				logger.setRaw("IOException in httpsTransport.call :: "
						+ exception);
				return setResponse(methodName, context);
			} catch (XmlPullParserException exception) {
				context.setMode(
						5032);
				logger.setRaw("XmlPullParserException in httpsTransport.call :: "
						+ exception);
				return responseValue;
			} catch (Exception exception) {
				context.setMode(
						5034);
				logger.setRaw("Exception in httpsTransport.call :: "
						+ exception);
				return responseValue;
			}
			parseData(soapEnvelope, context);
		} catch (Throwable throwable) {
			context.setMode(
					5035);
			logger.setRaw("Throwable in mobileEVTServiceHelper() :: "
					+ throwable);
		}
		if (responseValue == null || responseValue.equalsIgnoreCase("null")) {
			responseValue = null;
		}
		logger.setText("EXITING => mobileEVTServiceHelper()");
		return responseValue;
	}
}
