/*
 * Marker interface with no methods, implemented by MobileStoreManagerWebServiceCaller.
 */
package com.torbetix.storemanager.webservice;

public interface ServiceCaller {
	
}
