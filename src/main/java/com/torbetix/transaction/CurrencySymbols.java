package com.torbetix.transaction;

import android.util.SparseArray;

/*
 * This class provides a means to retrieve a currency symbol
 * for a given currency code
 */
public class CurrencySymbols {

	private static CurrencySymbols instance = null;
	
	/**
	 * Keys are ISO 4217 numeric codes.
	 */
	private static SparseArray<String> symbols = new SparseArray<String>();
	static {
		symbols.put(826,"£");
		symbols.put(978,"€");
		symbols.put(840,"$");
	}
	
	private CurrencySymbols() { }
	
	public static CurrencySymbols getInstance() {
		if(instance==null) instance = new CurrencySymbols();
		return instance;
	}
	
	/*
	 * Method retrieves the currency symbol for a specified currency code
	 * 
	 * @param String representing the currency code
	 */
	public String symbolFor(String currencyCode) {
		String result = null;
		if (currencyCode != null && currencyCode.trim().length() > 0) {
			// parseInt does not trim, so " 826" or "GBP" throws NumberFormatException. Unknown
			// numeric codes give null.
			Object value = symbols.get(Integer.parseInt(currencyCode));
			result = (value!=null) ? value.toString() : null;
		} else
			result = symbols.get(826).toString();
		return result;
	}
}
