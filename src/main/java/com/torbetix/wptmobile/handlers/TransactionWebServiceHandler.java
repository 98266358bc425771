package com.torbetix.wptmobile.handlers;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.config.TransactionCaller;
import com.torbetix.wptmobile.util.CommonUtils;

// Singleton class, only single object creation can be made
public class TransactionWebServiceHandler {

	private static TransactionWebServiceHandler instance = null;
	private TransactionCaller client = null;

	private TransactionWebServiceHandler() {
		// Prevents others to access the default constructor
	} // end default constructor

	/**
	 * The instanceof test fails only when instance is null, so this is plain lazy creation, and
	 * later calls return the same handler.
	 */
	public static TransactionWebServiceHandler getInstance() {
		if (!(instance instanceof TransactionWebServiceHandler)) {
			instance = new TransactionWebServiceHandler();
		}
		return instance;
	} // end getInstance() method

	/**
	 * Apply authorisation method to calling agent
	 * 
	 * @param service
	 * @return service
	 */
	public TransactionWebService applyAuthorisation(
			TransactionWebService service) {

		// The given object comes back unchanged when it is null or carries no authorisation
		// request. Otherwise the caller's result is returned. The other apply methods follow the
		// same rule for their own request.
		if (!CommonUtils.isNull(service)
				&& !CommonUtils.isNull(service.getAuthorisationRequest())) {
			// The caller is fetched again on every call and stored in client, replacing any
			// earlier one.
			client = TransactionCaller.getInstance();
			service = client.performAuthorisation(service);
		} // end if block
		return service;
	} // end applyAuthorisation(TransactionWebService) method

	/**
	 * Apply capture method to calling agent
	 * 
	 * @param service
	 * @return service
	 */
	public TransactionWebService applyCapture(TransactionWebService service) {
		if (!CommonUtils.isNull(service)
				&& !CommonUtils.isNull(service.getCaptureRequest())) {
			client = TransactionCaller.getInstance();
			service = client.performCapture(service);
		} // end if block
		return service;
	} // end applyCapture(TransactionWebService) method

	/**
	 * Apply receipt method to calling agent
	 * 
	 * @param service
	 * @return service
	 */
	public TransactionWebService applyReceipt(TransactionWebService service) {
		if (!CommonUtils.isNull(service)
				&& !CommonUtils.isNull(service.getReceiptRequest())) {
			client = TransactionCaller.getInstance();
			service = client.sendReceipt(service);
		} // end if
		return service;
	} // end applyReceipt(TransactionWebService) method

	/**
	 * Apply chargeEPOS method to calling agent
	 * 
	 * @param service
	 * @return service
	 */
	public TransactionWebService applyMobileChargeEPOS(
			TransactionWebService service) {
		if (!CommonUtils.isNull(service)
				&& !CommonUtils.isNull(service.getMobileChargeEPOSAccountRequest())) {
			client = TransactionCaller.getInstance();
			service = client.chargeEPOSAccount(service);
		} // end if block
		return service;
	} // end applyMobileChargeEPOS(TransactionWebService) method

} // end <code>TransactionWebServiceHandler</code>
