/*
 * Builds the request payloads for the configuration web calls made by EftDatasetHandler. Most
 * prepare methods fetch the context from WebServiceContext.getInstance(), attach one request
 * object carrying the store id as merchant id and the terminal id from AppState, and return that
 * context. The EMV configuration Ex method instead reuses the context already held in the response
 * field. The factory is a lazily created singleton that reset discards, so the next getInstance
 * reads AppState and the context again.
 */
package com.torbetix.wptmobile.handlers;

import android.os.Build;

import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.request.ConfirmRequest;
import com.torbetix.evt.webservice.request.ExtendedDetails;
import com.torbetix.evt.webservice.request.NameValueListRequest;
import com.torbetix.evt.webservice.request.NameValuePair;
import com.torbetix.evt.webservice.request.PlainRequest;
import com.torbetix.evt.webservice.request.QueryRequest;
import com.torbetix.evt.webservice.request.ReportRequest;
import com.torbetix.evt.webservice.request.StatusRequest;
import com.torbetix.evt.webservice.request.StringHolder;
import com.torbetix.evt.webservice.request.SubmitRequest;
import com.torbetix.transaction.Transaction;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

public class RequestFactory {

	private static RequestFactory instance = null;
	/**
	 * Overwritten by every prepare method except prepareConfigurationExRequest, which relies on
	 * the context that the previous call or initialize left here.
	 */
	private WebServiceContext response = null;
	/**
	 * Holds the AppState instance captured once in initialize. Every prepare method except the EFT
	 * one reads store and terminal ids from it; the EFT one fetches AppState again.
	 */
	private AppState merchantSettings = null;
	private Logger log = null;

	/** FEATURE: CONSTRUCTOR */
	private RequestFactory() {
		initialize();
	}

	/**
	 * FEATURE: PROVIDES SINGLETON INSTANCE
	 */
	public static RequestFactory getInstance() {
		if (CommonUtils.isNull(instance)) {
			instance = new RequestFactory();
		}
		return instance;
	}

	/**
	 * FEATURE: PERFORMS THE INITIALIZATION
	 */
	private void initialize() {
		merchantSettings = AppState.getInstance();
		response = WebServiceContext.getInstance();
		log = LogConfigurator.getLogger("MobileEVTRequestCreator()=>");
	}

	/**
	 * FEATURE: PREPARES THE EFT DATASET STATUS EX REQUEST
	 * 
	 * @param track2
	 */
	public WebServiceContext prepareEftDatasetRequest(Transaction track2) {
		log.info("ENTERING => prepareEFTDataSetsExRequest()");
		response = WebServiceContext.getInstance();

		// Build.VERSION.RELEASE is the Android release string; it is sent in the message field.
		String locale = Build.VERSION.RELEASE;
		AppState state = AppState.getInstance();
		ResponseController controller = ResponseController.getInstance();

		// When no store manager host is stored yet, ResponseController.storeAppVersion runs first;
		// the host is then read again for the name field.
		if (CommonUtils.isBlank(state.getStoreManagerHost())) {
			controller.storeAppVersion();
		}

		ExtendedDetails details = new ExtendedDetails();
		details.setMerchantId(state.getStoreId());
		details.setTerminalId(state.getTerminalId());
		// The track 2 data travels in the type field, and the transaction's serial number goes in
		// the reference field further down.
		details.setType(track2.getTrack2());
		details.setMessage(locale);
		details.setName(state.getStoreManagerHost());
		// getTerminalModel must return non-null here, because it is upper-cased without a check.
		details.setDescription(state.getTerminalModel().toUpperCase());
		details.setCode(state.getProductName());
		details.setStatus(state.getOsLabel());
		details.setReference(track2.getSerialNumber());
		response.setPaymentRequest(details);

		log.info("EXITING => prepareEFTDataSetsExRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE KEY CHANGE REQUEST
	 * 
	 * @param array
	 */
	public WebServiceContext prepareKeyChangeRequest(NameValuePair[] array) {
		log.info("ENTERING => prepareKeyChangeRequest()");
		response = WebServiceContext.getInstance();
		NameValueListRequest callAuditDetails = new NameValueListRequest();
		// The array is passed on as given; no copy or null check happens here.
		callAuditDetails.setItems(array);
		callAuditDetails.setMerchantId(merchantSettings.getStoreId());
		callAuditDetails.setTerminalId(merchantSettings.getTerminalId());
		response.setAuditInfo(callAuditDetails);

		log.info("EXITING => prepareKeyChangeRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE ACQUIRER DATASET REQUEST
	 */
	public WebServiceContext prepareAcquirerRequest() {
		log.info("ENTERING => prepareAcquirerRequest()");
		response = WebServiceContext.getInstance();
		// The plain builders all follow this pattern: a fresh request object carrying store id as
		// merchant id and terminal id, set on its own slot of the shared context.
		PlainRequest billingInfo = new PlainRequest();
		billingInfo.setMerchantId(merchantSettings.getStoreId());
		billingInfo.setTerminalId(merchantSettings.getTerminalId());
		response.setBillingInfo(billingInfo);

		log.info("EXITING => prepareAcquirerRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE ISSUER DATASET REQUEST
	 */
	public WebServiceContext prepareIssuerRequest() {
		log.info("ENTERING => prepareIssuerRequest()");
		response = WebServiceContext.getInstance();
		SubmitRequest resultInfo = new SubmitRequest();
		resultInfo.setMerchantId(merchantSettings.getStoreId());
		resultInfo.setTerminalId(merchantSettings.getTerminalId());
		response.setShippingDetails(resultInfo);

		log.info("EXITING => prepareIssuerRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE MERCHANT DATASET REQUEST
	 */
	public WebServiceContext prepareMerchantDatasetRequest() {
		log.info("ENTERING => prepareMerchantDatasetRequest()");
		response = WebServiceContext.getInstance();
		ConfirmRequest taxDetails = new ConfirmRequest();
		taxDetails.setMerchantId(merchantSettings.getStoreId());
		taxDetails.setTerminalId(merchantSettings.getTerminalId());
		response.setTaxDetails(taxDetails);

		log.info("EXITING => prepareMerchantDatasetRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE EMV CONFIGURATION REQUEST
	 */
	public WebServiceContext prepareConfigurationDataSetRequest() {
		log.info("ENTERING => prepareConfigurationDataSetRequest()");
		response = WebServiceContext.getInstance();
		ReportRequest merchantInfo = new ReportRequest();
		merchantInfo.setMerchantId(merchantSettings.getStoreId());
		merchantInfo.setTerminalId(merchantSettings.getTerminalId());
		response.setMerchantInfo(merchantInfo);

		log.info("EXITING => prepareConfigurationDataSetRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE EMV CONFIGURATION EX REQUEST
	 */
	public WebServiceContext prepareConfigurationExRequest() {
		log.info("ENTERING => prepareConfigurationExRequest()");
		// Unlike the other builders, this one does not call WebServiceContext.getInstance(), so it
		// adds to the context left in the response field by the last prepare call or by
		// initialize.
		StringHolder customerDetails = new StringHolder();
		// Only the terminal id is sent; no merchant id is set for this request.
		customerDetails.setValue(merchantSettings.getTerminalId());
		response.setCustomerDetails(customerDetails);

		log.info("EXITING => prepareConfigurationExRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE CTLS EMV CONFIGURATION REQUEST
	 */
	public WebServiceContext prepareCtlsEmvConfigurationRequest() {
		log.info("ENTERING => prepareCTLSEMVConfigurationRequest()");
		response = WebServiceContext.getInstance();
		StatusRequest cardDetails = new StatusRequest();
		cardDetails.setTerminalId(merchantSettings.getTerminalId());
		cardDetails.setMerchantId(merchantSettings.getStoreId());
		response.setCardDetails(cardDetails);

		log.info("EXITING => prepareCTLSEMVConfigurationRequest()");
		return response;
	}

	/**
	 * FEATURE: PREPARES THE EXTENDED KEY STATUS REQUEST
	 */
	public WebServiceContext prepareKeyStatusExRequest() {
		log.info("ENTERING => prepareKeyStatusExRequest()");
		response = WebServiceContext.getInstance();
		QueryRequest lineItems = new QueryRequest();
		lineItems.setMerchantId(merchantSettings.getStoreId());
		lineItems.setTerminalId(merchantSettings.getTerminalId());
		response.setLineItems(lineItems);

		log.info("EXITING => prepareKeyStatusExRequest()");
		return response;
	}
	
	/* ===========================================================================================
	 * Other Methods.
	 * ==========================================================================================*/

	/**
	 * FEATURE: RESETS THE INSTANCE
	 * 
	 */
	public void reset() {
		// Only the static reference is cleared; objects already holding this factory keep using it
		// and the AppState it captured.
		instance = null;
	}
}
