/*
 * Holds one shared, static table from tag name to value; populateFormats replaces it with a new
 * empty map and discards any earlier entries.
 */
package com.torbetix.wptmobile.tags;

import java.util.HashMap;
import java.util.Map;

/**
 * Terminal tag values (tag name to value, e.g. "5F2A" to the currency code) taken from the stored
 * EMV configuration data set by ResponseController.loadCardTables.
 */
public class TagFormats {

	/** Null until populateFormats runs. */
	public static Map<String, String> formats = null;

	/**
	 * Starts an empty table; the caller fills it.
	 */
	public static void populateFormats() {
		formats = new HashMap<String, String>();
	}

}
