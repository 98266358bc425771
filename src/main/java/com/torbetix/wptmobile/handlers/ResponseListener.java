/*
 * Declares one callback per configuration result, from dataset status through key status, each
 * receiving the RequestContext of the finished call.
 */
package com.torbetix.wptmobile.handlers;

import com.torbetix.storemanager.webservice.RequestContext;

public interface ResponseListener {

	void onDatasetStatus(RequestContext requestContext);

	void onAcquirerDataset(RequestContext requestContext);

	void onIssuerDataset(RequestContext requestContext);

	void onMerchantDataset(RequestContext requestContext);

	void onEmvConfiguration(RequestContext requestContext);

	void onEmvConfigurationEx(RequestContext requestContext);

	void onCtlsConfiguration(RequestContext requestContext);

	void onKeyStatus(RequestContext requestContext);

}
