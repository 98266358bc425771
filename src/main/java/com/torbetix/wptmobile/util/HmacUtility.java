package com.torbetix.wptmobile.util;

import com.torbetix.crypto.CryptoHelper;
import com.torbetix.wptmobile.context.ContextManager;

/*** Singleton wrapper around the crypto helper used
 * to compute hash values.
 * 
 * ***/
public class HmacUtility {

	/** Singleton Instance of HmacUtility. **/
	public static HmacUtility instance = null;

	/** Algorithm to be used for computing MessageDigests. **/
	private final String macAlgorithm = "HmacSHA512";
	
	/** Hex Encoding character set. */
	private final String charsetName = "ASCII";
	
	/** Name of Time Zone ID to be used for time conversion. */
	private final String timeZoneId = "UTC";

	/** Holds the reference of the crypto helper object. **/
	private CryptoHelper hmacEngine=null;

	/** Returns the default singleton instance of this HmacUtility.
	 * 
	 * @return The default singleton instance of this HmacUtility. 
	 */
	public static HmacUtility getInstance() {
		// instanceof is false for null, so the first call creates the shared instance.
		if (!(instance instanceof HmacUtility))
			instance = new HmacUtility();
		return instance;
	}
	
	/** This method is used to compute the Hash on the given expression.
	 * 
	 * @param jsonExpression expression to hash
	 * @param saltLen length passed to the helper
	 * @return the hash, or null if the input is blank, saltLen is negative or the computation fails.
	 */
	public String computeHmac(String jsonExpression, int saltLen)
	{
		String computedHash= null;

		/** Create helper object if not created already. **/
		if(CommonUtils.isNull(hmacEngine))
		{
			// Created on first use and reused by both compute methods.
			hmacEngine = new CryptoHelper(ContextManager.getContext());
		}		

		try
		{			
			// Blank input or a negative saltLen returns null without calling the helper. Any
			// exception from the helper also yields null.
			if(!CommonUtils.isBlank(jsonExpression) && saltLen >= 0)
				computedHash=hmacEngine.computeHmac(jsonExpression,saltLen);


		}
		catch(Exception ex)
		{
		}		


		return computedHash;
	}
	
	/**
	 * Same guards and null results as computeHmac, but delegates to the helper's variant method.
	 */
	public String computeHmacVariant(String jsonExpression, int saltLen)
	{
		String computedHash= null;

		/** Create helper object if not created already. **/
		if(CommonUtils.isNull(hmacEngine))
		{
			hmacEngine = new CryptoHelper(ContextManager.getContext());
		}		

		try
		{			
			if(!CommonUtils.isBlank(jsonExpression) && saltLen >= 0)
				computedHash=hmacEngine.computeHmacVariant(jsonExpression,saltLen);


		}
		catch(Exception ex)
		{
		}			


		return computedHash;
	}		
}
