/*
 * Sends configuration and key requests to the web service and hands each result to one registered
 * listener. Each request method asks RequestFactory to fill a WebServiceContext, stores it in the
 * shared response field and, if it is not null, starts an asynchronous task. The task's
 * doInBackground step replaces response with the ConfigurationCaller result, and its onPostExecute
 * step passes response to the first listener. Each request type is tied to a different
 * WebServiceListener callback, so a caller tells results apart by which method fires.
 * clearConfigurationData discards the singleton and resets its helpers.
 */
package com.torbetix.wptmobile.handlers;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.config.ConfigurationCaller;
import com.torbetix.evt.webservice.request.NameValuePair;
import com.torbetix.transaction.Transaction;
import com.torbetix.wptmobile.listener.WebServiceListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.ui.utils.ExecutableTask.ExecutionMode;
import com.torbetix.wptmobile.util.CommonUtils;

public class EftDatasetHandler {

	/**
	 * Created by getInstance and set back to null by clearConfigurationData, after which the next
	 * getInstance builds a fresh handler with an empty listener list.
	 */
	private static EftDatasetHandler instance = null;
	/**
	 * Shared by every request method and task: it first holds the prepared request and is then
	 * overwritten with the service result. A listener receives whatever the field holds when its
	 * task completes, and overlapping requests use the same field.
	 */
	private WebServiceContext response = null;
	private ConfigurationCaller service = null;
	/**
	 * Holds at most one listener, since setListener clears before adding and only index 0 is ever
	 * read.
	 */
	private ArrayList<WebServiceListener> listeners = new ArrayList<WebServiceListener>();
	private Logger log = null;
	/**
	 * Captured once in init; it is not refreshed when RequestFactory.reset drops the factory
	 * singleton.
	 */
	private RequestFactory requestFactory = null;

	/** FEATURE: CONSTRUCTOR */
	private EftDatasetHandler() {
		init();
	}

	/**
	 * FEATURE: PROVIDES SINGLETON INSTANCE
	 * 
	 */
	public static EftDatasetHandler getInstance() {

		// The instanceof test is false only for null here, so this works as a lazy null check.
		if (!(instance instanceof EftDatasetHandler)) {
			instance = new EftDatasetHandler();
		}

		return instance;
	}

	/**
	 * FEATURE: PERFORM THE INITIALIZATION
	 * 
	 */
	private void init() {
		log = LogConfigurator.getLogger("ConfigurationHandler()=>");
		log.info("ENTERING => init()");
		// Every request method calls this factory without a null check, so it must be set before
		// any request.
		requestFactory = RequestFactory.getInstance();
	}

	/**
	 * FEATURE: CALL THE WEBSERVICE TO GET THE EFT DATASET STATUS EX
	 * 
	 * @param track2
	 */
	public void callEftDatasetStatus(Transaction track2) {
		log.info("ENTERING=> callEFTDatasetStatusEx()");
		// The Transaction supplies the track 2 value and serial number that RequestFactory copies
		// into the request details.
		response = requestFactory.prepareEftDatasetRequest(track2);
		
		// If the factory returns null, no task starts and no listener callback fires for this
		// call.
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					// Sends the prepared context and stores the returned one in the shared field
					// that onPostExecute reads.
					response = service.getEFTDatasetStatusEx(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The result is dropped if no listener is registered when the task ends.
					// This request's result always arrives through onRequestStarted.
					if (!listeners.isEmpty()) {
						listeners.get(0).onRequestStarted(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callEFTDatasetStatusEx()");
	}

	/**
	 * FEATURE: REGISTER WEBSERVICE LISTENERS WHEN A REQUEST IS EXECUTED
	 * 
	 * @param l
	 */
	public void setListener(WebServiceListener l) {
		// Replaces any earlier listener instead of adding to it, so registering a second one
		// silences the first.
		if (!CommonUtils.isNull(listeners)) {
			listeners.clear();
			listeners.add(l);
		}
	}
	
	/**
	 * FEATURE: CALL TO GET THE KEY CHANGE
	 * 
	 * @param array
	 */
	public void requestKeyChange(NameValuePair[] array) {
		log.info("ENTERING=> callKeyChange()");
		// The name-value pairs go unchanged into the request's item list, together with the stored
		// merchant and terminal ids.
		response = requestFactory.prepareKeyChangeRequest(array);

		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					response = service.getKeyChange(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// Key change results arrive through onTerminalResponse.
						listeners.get(0).onTerminalResponse(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callKeyChange()");

	}

	/**
	 * FEATURE: CLEARS/UNREGISTERS THE REGISTERED WEBSERVICE LISTENERS
	 */
	public void clearListener() {
		// Tasks still running after this call drop their results, because each completion step
		// calls back only when the list is non-empty.
		if (!CommonUtils.isNull(listeners)) {
			listeners.clear();
		}
	}

	/**
	 * FEATURE: CALL TO GET THE ACQUIRER DATASET
	 * 
	 */
	public void requestAcquirerDataset() {
		log.info("ENTERING => callAcquirerDataset()");
		response = requestFactory.prepareAcquirerRequest();
		
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					response = service.getAcquirerDataset(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// Acquirer dataset results arrive through onRequestSucceeded.
						listeners.get(0).onRequestSucceeded(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callAcquirerDataset()");
	}

	/**
	 * FEATURE: CALL TO GET THE ISSUER DATASET
	 */
	public void requestIssuerDataset() {
		log.info("ENTERING=> callIssuerDataset()");
		response = requestFactory.prepareIssuerRequest();
		
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					// Unlike the other request methods, this one fetches the context again from
					// WebServiceContext.getInstance() here, instead of sending the value
					// prepareIssuerRequest put in response.
					response = WebServiceContext.getInstance();
					service = ConfigurationCaller.getInstance();
					response = service.getIssuerDataset(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// Issuer dataset results arrive through onRequestFailed, so a listener has
						// to route by callback and not by the callback's name.
						listeners.get(0).onRequestFailed(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callIssuerDataset()");
	}

	/**
	 * FEATURE: CALL TO GET THE MERCHANT DATASET
	 */
	public void requestMerchantDataset() {
		log.info("ENTERING=> callMerchantDataset()");
		response = requestFactory.prepareMerchantDatasetRequest();
		
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					response = service.getMerchantDataset(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// Merchant dataset results arrive through onNetworkError.
						listeners.get(0).onNetworkError(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callMerchantDataset()");
	}

	/**
	 * FEATURE: CALL TO GET THE EMV CONFIGURATION
	 */
	public void requestEmvConfiguration() {
		log.info("ENTERING=> callEMVConfiguration()");
		response = requestFactory.prepareConfigurationDataSetRequest();
		
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					response = service.getEMVConfiguration(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// EMV configuration results arrive through onTimeout.
						listeners.get(0).onTimeout(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callEMVConfiguration()");
	}

	/**
	 * FEATURE: CALL TO GET THE EMV CONFIGURATION EX
	 */
	public void requestEmvConfigurationEx() {
		log.info("ENTERING=> callEMVConfigurationEx()");
		// This builder fetches no new context; it adds customer details to whatever context the
		// factory last held.
		response = requestFactory.prepareConfigurationExRequest();
		
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					response = service.getEMVConfigurationEx(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// EMV configuration Ex results arrive through onAuthenticationFailed.
						listeners.get(0).onAuthenticationFailed(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callEMVConfigurationEx()");
	}

	/**
	 * FEATURE: CALL TO GET THE CTLS EMV CONFIGURATION
	 */
	public void requestCtlsConfiguration() {
		log.info("ENTERING=> callCTLSConfiguration()");
		response = requestFactory.prepareCtlsEmvConfigurationRequest();
		
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					response = service.getCtlsConfiguration(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// Contactless configuration results arrive through onMerchantResponse.
						listeners.get(0).onMerchantResponse(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callCTLSConfiguration()");
	}

	/**
	 * FEATURE: CALL TO GET THE EXTENDED KEY STATUS DETAILS
	 */
	public void requestKeyStatusEx() {
		log.info("ENTERING=> callKeyStatusEx()");
		response = requestFactory.prepareKeyStatusExRequest();
		
		if (!CommonUtils.isNull(response)) {
			ExecutableTask<Void, Void, Void> requestTask = new ExecutableTask<Void, Void, Void>(
					ExecutionMode.ASYNCHRONOUS) {
				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					service = ConfigurationCaller.getInstance();
					response = service.getKeyStatusEx(response);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!listeners.isEmpty()) {
						// Extended key status results arrive through onCancelled.
						listeners.get(0).onCancelled(response);
					}
				}
			};

			requestTask.startTask(new Void[0]);
		}
		log.info("EXITING=> callKeyStatusEx()");
	}

	/* ===========================================================================================
	 * Other Methods.
	 * ==========================================================================================*/

	/**
	 * FEATURE: CLEANS THE DATA FROM CACHE
	 */
	public void clearConfigurationData() {
		log.info("ENTERING=> clearConfigurationData()");
		// Dropping the singleton first makes the next getInstance call build a new handler, while
		// this object and any task it started keep working with their old fields.
		instance=null;
		clearListener();
		ConfigurationProcessHandler.getInstance().destroy();
		// getInstance creates a factory if none exists and reset then nulls it, so the next
		// RequestFactory.getInstance builds one that reads AppState and the context again. This
		// handler's own requestFactory still points at the old one.
		RequestFactory.getInstance().reset();
		
		log.info("EXITING=> clearConfigurationData()");
	};

}
