/*
 * Fetches terminal configuration data sets from a remote service through one shared
 * ConfigurationCaller object. Each public get method builds an XML request from the
 * WebServiceContext it is given, sends it by operation name through MobileEVTServiceHelper, logs
 * the reply, and passes a non-blank reply to a parser whose return value becomes the result. A
 * blank request, a blank reply or an exception sends the context to the matching ResponseFallback
 * method instead, except that getKeyChange may resend its request first. The retry budget and the
 * helper objects are kept in instance fields, so calls on the singleton share them.
 */
package com.torbetix.evt.webservice.config;

import com.torbetix.evt.parsing.AcquirerDataSetParser;
import com.torbetix.evt.parsing.CtlsConfigurationParser;
import com.torbetix.evt.parsing.EftDatasetStatusParser;
import com.torbetix.evt.parsing.EmvConfigurationExParser;
import com.torbetix.evt.parsing.EmvConfigurationParser;
import com.torbetix.evt.parsing.IssuerDatasetParser;
import com.torbetix.evt.parsing.KeyChangeParser;
import com.torbetix.evt.parsing.KeyStatusParser;
import com.torbetix.evt.parsing.MerchantDatasetParser;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.helper.MobileEVTServiceHelper;
import com.torbetix.evt.fallback.ResponseFallback;
import com.torbetix.validation.ResponseLogger;
import com.torbetix.session.SessionHolder;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public class ConfigurationCaller {
	/*
	 * Static Properties
	 */
	public static ConfigurationCaller instance = null;

	/*
	 * Private Properties
	 */
	private MobileEVTServiceHelper webService = null;
	/**
	 * Replaced with a new ResponseFallback at the start of every public get method, so a fallback
	 * always uses the object made by the call that is running.
	 */
	private ResponseFallback responseFallback = null;
	/**
	 * The constructor leaves this null. Every public get method and retryKeyChangeRequest assign
	 * it from SessionHolder.getInstance() before their first log line.
	 */
	private SessionHolder logger = null;
	/**
	 * Retry budget for getKeyChange. It is read and lowered only on the key change path, and it
	 * lasts as long as the singleton does.
	 */
	private int retryCount = 0;
	/**
	 * Replaced with a new ResponseLogger in every public get method. It is used only to print a
	 * non-blank reply before that reply is parsed.
	 */
	private ResponseLogger responseHandler = null;

	/*
	 * Constructor
	 */
	private ConfigurationCaller() {
		// The only service helper. It is made once here and reused by every call on the singleton.
		this.webService = new MobileEVTServiceHelper();
		this.responseFallback = null;
		this.logger = null;
		// The starting value of 2 matches the upper bound that retryKeyChangeRequest accepts.
		this.retryCount = 2;
		this.responseHandler = null;
	}

	public static ConfigurationCaller getInstance() {
		// The instanceof test is false only while the field is null, so the first call creates the
		// object and later calls return that same one.
		if (!(ConfigurationCaller.instance instanceof ConfigurationCaller)) {
			ConfigurationCaller.instance = new ConfigurationCaller();
		}
		return ConfigurationCaller.instance;
	}

	/*
	 * KeyChange
	 */
	// Retries the key change request while the retry count is within 1..2
	private void retryKeyChangeRequest(int retryCount,
			WebServiceContext configuration) {
		// The session prefix is loaded again here, and the nested getKeyChange loads it once more
		// before logging.
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> retryKeyChangeRequest()");
		// A count of 0, or one above 2, only logs. getKeyChange calls this only with a count
		// above 0, and the field never goes above 2.
		if (retryCount > 0 && retryCount <= 2) {
			// The field is lowered before the recursive call, so the nested getKeyChange sees the
			// smaller count. Without this, an empty response would recurse forever.
			this.retryCount = retryCount - 1;
			// The nested result is not passed back, because this method returns nothing. The outer
			// getKeyChange goes on with its own configuration reference.
			this.getKeyChange(configuration);
		} else {
			this.logger.appendText("Limit get exceeded.");
		}
		// This line runs only after the nested getKeyChange has returned, so with several retries
		// the log lines of the inner calls come before it.
		this.logger.setText("EXITING=> retryKeyChangeRequest()");
	}

	/**
	 * Fetches the EMV configuration data set. A non-blank reply yields whatever the parser
	 * returns. A blank request, a blank reply or an exception yields emvConfigurationFallback's
	 * result. A null context is logged and returned as null.
	 */
	public WebServiceContext getEMVConfiguration(
			WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getEMVConfiguration()");

		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		EmvConfigurationParser emvConfigurationParser = null;

		// A fresh fallback and logger are made for each call. They are stored in shared fields, so
		// the next call on the singleton replaces them.
		this.responseFallback = new ResponseFallback();
		this.responseHandler = new ResponseLogger();

		if (configuration != null) {
			// The request is built outside the try block, so an exception thrown by
			// XmlRequestBuilder reaches the caller rather than the fallback.
			request = xmlBuilder.buildEmvConfigurationRequest(configuration);
			try {
				// A null request, or one that is only whitespace, counts as missing, and no
				// service call is made.
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					// The first argument names the remote operation, and the same context is sent
					// along with the request.
					response = this.webService.callService(
							"getEMVConfiguration", request, configuration);
					// Unmarshalling response
					if (response != null && response.trim().length() > 0) {
						// response has data
						this.logger
								.appendText("EMVConfigurationDataSet response is not null");
						// The reply is printed before it is parsed, so it reaches the log even
						// when the parser then throws and the catch block takes over.
						emvConfigurationParser = EmvConfigurationParser
								.getInstance();

						/*
						 * START=> Printing EMVConfigurationDataSet response
						 */
						this.responseHandler.printResponse(response, false);
						// END=> Printing EMVConfigurationDataSet response

						configuration = emvConfigurationParser.parse(response,
								configuration);
					} else {
						// response is null
						this.logger
								.appendText("EMVConfigurationDataSet response is null");
						configuration = this.responseFallback
								.emvConfigurationFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null");
					// The mode is set to 5005 before the fallback runs, so the fallback sees that
					// mode only on this path. A blank reply or an exception leaves the mode as it
					// was.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.emvConfigurationFallback(configuration);
				}
			} catch (Exception ex) {
				// Any Exception from the service call, the printing or the parser ends up here.
				// The fallback gets the context as it was before the failed parse, because the
				// assignment never took place.
				this.logger.setRaw("Exception in getEMVConfiguration() :: "
						+ ex);
				configuration = this.responseFallback
						.emvConfigurationFallback(configuration);
			}
		} else {
			// No request is built and no service is called. Here, and only here, the exit line is
			// logged before null is returned.
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getEMVConfiguration()");
		}
		return configuration;
	}

	/**
	 * Follows the same steps as getEMVConfiguration for the issuer data set. The reply goes to
	 * IssuerDatasetParser.parseString, and every failure path ends in issuerDatasetFallback.
	 */
	public WebServiceContext getIssuerDataset(
			WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getIssuerDataset()");
		this.responseFallback = new ResponseFallback();
		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		IssuerDatasetParser issuerDatasetParser = null;
		this.responseHandler = new ResponseLogger();
		if (configuration != null) {
			// This call sits outside the try block as well, so a failure while building the
			// request is not turned into a fallback.
			request = xmlBuilder.buildIssuerDatasetRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					response = this.webService.callService("getIssuerDataset",
							request, configuration);
					// A reply that is null or only whitespace is treated as empty and is never
					// parsed.
					if (response != null && response.trim().length() > 0) {

						// response contains data
						this.logger
								.appendText("IssuerDataSet response is not null");
						issuerDatasetParser = IssuerDatasetParser.getInstance();
						/*
						 * START=> Printing issuer dataset response
						 */
						this.responseHandler.printResponse(response, false);

						// END=> Printing issuer dataset response

						configuration = issuerDatasetParser.parseString(response,
								configuration);
					} else {
						// response is empty
						this.logger
								.appendText("IssuerDataSet response is null");
						configuration = this.responseFallback
								.issuerDatasetFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null.");
					// This is the only branch that sets mode 5005 before issuerDatasetFallback.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.issuerDatasetFallback(configuration);
				}
			} catch (Exception ex) {
				// The context that reaches the fallback is the one from before any parse that
				// threw.
				this.logger.setRaw("Exception in getIssuerDataset() :: " + ex);
				configuration = this.responseFallback
						.issuerDatasetFallback(configuration);
			}
		} else {
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getIssuerDataset()");
		}
		return configuration;
	}

	/**
	 * Fetches the acquirer data set in the same way. AcquirerDataSetParser.parseString builds the
	 * result, and acquirerDatasetFallback covers a blank request, a blank reply and exceptions.
	 */
	public WebServiceContext getAcquirerDataset(
			WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getAcquirerDataset()");
		this.responseFallback = new ResponseFallback();
		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		AcquirerDataSetParser acquirerDataSetParser = null;
		this.responseHandler = new ResponseLogger();
		if (configuration != null) {
			request = xmlBuilder.buildAcquirerDatasetRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					// Uses the operation name getAcquirerDataset, which is the same as this
					// method's name.
					response = this.webService.callService(
							"getAcquirerDataset", request, configuration);
					if (response != null && response.trim().length() > 0) {
						// response contains data
						this.logger
								.appendText("AcquirerDataSet response is not null");
						acquirerDataSetParser = AcquirerDataSetParser
								.getInstance();
						/*
						 * START=> Printing acquirer dataset response
						 */
						this.responseHandler.printResponse(response, false);

						// END=> Printing acquirer dataset response

						configuration = acquirerDataSetParser.parseString(response,
								configuration);
					} else {
						// response is empty
						this.logger
								.appendText("AcquirerDataSet response is null");
						configuration = this.responseFallback
								.acquirerDatasetFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null");
					// Mode 5005 is set before the fallback, just as in the other get methods.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.acquirerDatasetFallback(configuration);
				}
			} catch (Exception ex) {
				this.logger
						.setRaw("Exception in getAcquirerDataset() :: " + ex);
				configuration = this.responseFallback
						.acquirerDatasetFallback(configuration);
			}
		} else {
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getAcquirerDataset()");
		}
		return configuration;
	}

	/**
	 * Fetches the merchant data set. A non-blank reply goes to
	 * MerchantDatasetParser.parseMerchantDataSet. Every failure path returns
	 * merchantDatasetFallback's result, and a null context comes back as null.
	 */
	public WebServiceContext getMerchantDataset(
			WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getMerchantDataset()");

		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		MerchantDatasetParser merchantDatasetParser = null;

		this.responseFallback = new ResponseFallback();
		this.responseHandler = new ResponseLogger();

		if (configuration != null) {
			// A null result or whitespace-only text from buildMerchantDatasetRequest leads to the
			// request-is-null branch below.
			request = xmlBuilder.buildMerchantDatasetRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					response = this.webService.callService(
							"getMerchantDataset", request, configuration);
					// Unmarshalling response
					if (response != null && response.trim().length() > 0) {
						// response contains data
						this.logger
								.appendText("MerchantDataSet response is not null");
						merchantDatasetParser = MerchantDatasetParser
								.getInstance();

						/*
						 * START=> Printing Merchant dataset response
						 */
						this.responseHandler.printResponse(response, false);
						// END=> Printing Merchant dataset response

						configuration = merchantDatasetParser.parseMerchantDataSet(response,
								configuration);
					} else {
						// response is empty
						this.logger
								.appendText("MerchantDataSet response is null");
						configuration = this.responseFallback
								.merchantDatasetFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null");
					// The fallback receives the context with its mode already set to 5005.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.merchantDatasetFallback(configuration);
				}
			} catch (Exception ex) {
				this.logger
						.setRaw("Exception in getMerchantDataset() :: " + ex);
				configuration = this.responseFallback
						.merchantDatasetFallback(configuration);
			}
		} else {
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getMerchantDataset()");
		}
		return configuration;
	}

	/**
	 * Fetches key change data. Unlike the other get methods, it may send the request again when
	 * the reply is blank and the context's mode is -1. Every failure branch returns early, and the
	 * parsed path, the retry path and the null-context path all log the exit line at the end.
	 */
	public WebServiceContext getKeyChange(WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getKeyChange()");

		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;

		KeyChangeParser keyChangeParser = null;
		this.responseFallback = new ResponseFallback();
		this.responseHandler = new ResponseLogger();
		if (configuration != null) {

			// A failure while building the request is thrown to the caller, because this line is
			// outside the try block.
			request = xmlBuilder.buildKeyChangeRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					response = this.webService.callService("getKeyChange",
							request, configuration);
					if (response != null && response.trim().length() > 0) {
						// response contains data
						this.logger.appendText("KeyChange response is not null");
						// The reply is printed with false as the second argument, as in the EMV,
						// issuer, acquirer and merchant calls.
						keyChangeParser = KeyChangeParser.getInstance();
						/*
						 * START=> Printing Key Change response
						 */
						this.responseHandler.printResponse(response, false);
						// END=> Printing Key Change response

						configuration = keyChangeParser.parseString(response,
								configuration);
					} else {
						// Only mode -1 leads to a retry. Any other mode goes straight to
						// keyChangeFallback and returns, so the retry budget is left untouched.
						if (!(configuration.getMode() == -1)) {
							configuration = this.responseFallback
									.keyChangeFallback(configuration);
							return configuration;
						}
						// response is null
						this.logger.appendText("getKeyChange response is null");
						// Retries come from the instance field, which starts at 2 and is lowered
						// only by retryKeyChangeRequest, never raised again. The budget is
						// therefore shared by every key change call on the singleton. Worked
						// through: empty, empty, empty uses the field 2 then 1 then 0, so three
						// service calls in all, and the third ends in keyChangeFallback.
						if (this.retryCount > 0) {
							// retryRequest
							this.retryKeyChangeRequest(this.retryCount,
									configuration);
						} else {
							// Reached once the shared budget is 0. From then on, each blank reply
							// under mode -1 costs one service call and ends in the fallback, since
							// no code in this class raises the budget again.
							this.logger.appendText("Limit get exceeded.");
							configuration = this.responseFallback
									.keyChangeFallback(configuration);
							return configuration;
						}
					}
				} else {
					this.logger.appendText("request is null");
					// The mode is set to 5005 before the fallback. This early return, like those
					// on the other failure paths, skips the exit log line.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.keyChangeFallback(configuration);
					return configuration;
				}
			} catch (Exception ex) {
				this.logger.setRaw("Exception in getKeyChange() :: " + ex);
				// The fallback gets the context held before the failed step. The nested calls made
				// by a retry are not wrapped by this catch block, because each of them has its own
				// try.
				configuration = this.responseFallback
						.keyChangeFallback(configuration);
				return configuration;
			}
		} else {
			// No service call is made. Control falls through to the exit log, and null is
			// returned.
			this.logger.appendText("configuration object is null.");
		}
		// Reached after a parsed reply, after a retry has returned, or with a null context.
		this.logger.setText("EXITING=> getKeyChange()");
		return configuration;
	}

	/**
	 * Fetches the extended EMV configuration through the getEMVConfigurationEx operation.
	 * EmvConfigurationExParser.parse builds the result, and emvConfigurationExFallback covers a
	 * blank request, a blank reply and exceptions.
	 */
	public WebServiceContext getEMVConfigurationEx(
			WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getEMVConfigurationEx()");

		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		EmvConfigurationExParser emvConfigurationExParser = null;

		this.responseFallback = new ResponseFallback();
		this.responseHandler = new ResponseLogger();

		if (configuration != null) {
			// The request is built outside the try block, so an exception here reaches the caller.
			request = xmlBuilder
					.buildEmvConfigurationExRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					response = this.webService.callService(
							"getEMVConfigurationEx", request, configuration);
					// Unmarshalling response
					if (response != null && response.trim().length() > 0) {
						// response has data
						this.logger
								.appendText("EFTConfigurationEx response is not null");
						emvConfigurationExParser = EmvConfigurationExParser
								.getInstance();

						/*
						 * START=> Printing EFTConfigurationEx response
						 */
						this.responseHandler.printResponse(response, false);

						// END=> Printing EFTConfigurationEx response

						configuration = emvConfigurationExParser.parse(
								response, configuration);
					} else {
						// response is null
						this.logger
								.appendText("EFTConfigurationEx response is null");
						configuration = this.responseFallback
								.emvConfigurationExFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null");
					// This is the only path where the mode becomes 5005 before
					// emvConfigurationExFallback runs.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.emvConfigurationExFallback(configuration);
				}
			} catch (Exception ex) {
				this.logger.setRaw("Exception in getEMVConfigurationEx() :: "
						+ ex);
				configuration = this.responseFallback
						.emvConfigurationExFallback(configuration);
			}
		} else {
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getEMVConfigurationEx()");
		}
		return configuration;
	}

	/**
	 * Fetches key status. The request comes from buildKeyStatusRequest, is sent as getKeyStatusEx,
	 * and a non-blank reply is parsed by KeyStatusParser.parseKeyStatus. Failures go to
	 * keyStatusExFallback, with no retry.
	 */
	public WebServiceContext getKeyStatusEx(WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getKeyStatusEx()");

		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		KeyStatusParser keyStatusParser = null;
		this.responseFallback = new ResponseFallback();
		this.responseHandler = new ResponseLogger();
		if (configuration != null) {
			request = xmlBuilder.buildKeyStatusRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					response = this.webService.callService("getKeyStatusEx",
							request, configuration);
					if (response != null && response.trim().length() > 0) {

						this.logger
								.appendText("KeyStatusEx response is not null");

						// From here on the reply is printed with true as the second argument, as
						// in the EFT dataset status and contactless configuration calls.
						keyStatusParser = KeyStatusParser.getInstance();
						/*
						 * START=> Printing Key Status response
						 */
						this.responseHandler.printResponse(response, true);
						// END=>Printing Key Status response
						configuration = keyStatusParser.parseKeyStatus(response,
								configuration);
					} else {
						this.logger.appendText("KeyStatusEx response is null");
						configuration = this.responseFallback
								.keyStatusExFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null");
					// The mode is set to 5005 before keyStatusExFallback runs.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.keyStatusExFallback(configuration);
				}
			} catch (Exception ex) {
				// An exception from the call, the printing or the parser leaves the context as it
				// was before parsing.
				this.logger.setRaw("Exception in getKeyStatusEx() :: " + ex);
				configuration = this.responseFallback
						.keyStatusExFallback(configuration);
			}
		} else {
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getKeyStatusEx()");
		}
		return configuration;
	}

	/**
	 * Fetches EFT dataset status through the getEFTDatasetStatusEx operation.
	 * EftDatasetStatusParser.parse builds the result, and eftDatasetStatusFallback covers a blank
	 * request, a blank reply and exceptions. A null context is returned as null.
	 */
	public WebServiceContext getEFTDatasetStatusEx(
			WebServiceContext configuration) {
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getEFTDatasetStatusEx()");

		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		EftDatasetStatusParser eftDataSetStatusExParser = null;

		this.responseFallback = new ResponseFallback();
		this.responseHandler = new ResponseLogger();
		if (configuration != null) {
			// A failure in buildEftDatasetStatusRequest is not caught, because this line is
			// outside the try block.
			request = xmlBuilder.buildEftDatasetStatusRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					response = this.webService.callService(
							"getEFTDatasetStatusEx", request, configuration);
					if (response != null && response.trim().length() > 0) {
						// response contains data
						this.logger
								.appendText("EFTDataSetStatusEx response is not null");
						eftDataSetStatusExParser = EftDatasetStatusParser
								.getInstance();
						/*
						 * START=> Printing EFT Dataset Status response
						 */
						this.responseHandler.printResponse(response, true);

						// END=> Printing EFT Dataset Status response
						configuration = eftDataSetStatusExParser.parse(response,
								configuration);
					} else {
						// response is empty
						this.logger
								.appendText("EFTDataSetStatusEx response is null");
						configuration = this.responseFallback
								.eftDatasetStatusFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null");
					// The fallback sees mode 5005 only when the request was blank.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.eftDatasetStatusFallback(configuration);
				}
			} catch (Exception ex) {
				this.logger
						.setRaw("Exception in getEFTDatasetStatusEx() :: " + ex);
				configuration = this.responseFallback
						.eftDatasetStatusFallback(configuration);
			}
		} else {
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getEFTDatasetStatusEx()");
		}
		return configuration;
	}

	/**
	 * @return configuration
	 */
	public WebServiceContext getCtlsConfiguration(
			WebServiceContext configuration) {
		// Fetches the contactless configuration. Every failure path returns
		// ctlsConfigurationFallback's result, and a null context comes back as null.
		this.logger = SessionHolder.getInstance();
		this.logger.loadSession("MobileEVTWebServiceConfigurationCaller=> ");
		this.logger.setText("ENTERING=> getCtlsConfiguration()");

		XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
		String request = null;
		String response = null;
		CtlsConfigurationParser ctlsConfigurationParser = null;
		this.responseFallback = new ResponseFallback();
		this.responseHandler = new ResponseLogger();

		if (configuration != null) {
			// The request comes from buildCtlsEmvConfigurationRequest and is built outside the try
			// block, so an exception here reaches the caller.
			request = xmlBuilder
					.buildCtlsEmvConfigurationRequest(configuration);
			try {
				if (request != null && request.trim().length() > 0) {
					this.logger.appendText("request is not null");
					// The operation name sent is getCTLSConfiguration, which differs in case from
					// this method's name.
					response = this.webService.callService(
							"getCTLSConfiguration", request, configuration);
					// Unmarshalling response
					if (response != null && response.trim().length() > 0) {
						// response has data
						this.logger
								.appendText("CTLSEMVConfiguration response is not null");
						ctlsConfigurationParser = CtlsConfigurationParser
								.getInstance();

						/*
						 * START=> Printing Ctls EMV Configuration response
						 */
						this.responseHandler.printResponse(response, true);

						// END=> Printing Ctls EMV Configuration response
						configuration = ctlsConfigurationParser.parseResponse(response,
								configuration);
					} else {
						// response is null
						this.logger
								.appendText("CTLSEMVConfiguration response is null");
						configuration = this.responseFallback
								.ctlsConfigurationFallback(configuration);
					}
				} else {
					this.logger.appendText("request is null");
					// The mode is set to 5005 before the fallback, matching the other get methods.
					configuration.setMode(5005);
					configuration = this.responseFallback
							.ctlsConfigurationFallback(configuration);
				}
			} catch (Exception ex) {
				this.logger.setRaw("Exception in getCtlsConfiguration() :: "
						+ ex);
				configuration = this.responseFallback
						.ctlsConfigurationFallback(configuration);
			}
		} else {
			this.logger.appendText("configuration object is null.");
			this.logger.setText("EXITING=> getCtlsConfiguration()");
		}
		return configuration;
	}

}
