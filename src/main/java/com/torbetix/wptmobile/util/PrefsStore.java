/*
 * Saves and loads app data in Android SharedPreferences files reached through
 * ContextManager.getContext(), with objects turned to and from JSON by Gson. The per-key string
 * and boolean methods use a file named after the key itself, and their writers clear it first, so
 * each such file holds one entry. Data sets and resource strings each share one file and are
 * written key by key without clearing. Configuration, application resource, capture array and
 * transaction data each sit under a fixed key in their own file, and a reader must use the same
 * file name and key as its writer. Writes go through commit, which saves synchronously.
 */
package com.torbetix.wptmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class stores data in the respective shared preference.
 *
 */
public class PrefsStore {

	/**Used to store data sets in shared prefs
	 *  
	 */

	SharedPreferences dataSetsPreferences; 
	/**
	 * Both fields are replaced by storeDataSet on every call.
	 */
	SharedPreferences.Editor dataSetsEditor;

	/**
	 * Static, yet reassigned by each constructor call, so all instances share the logger most
	 * recently obtained.
	 */
	private static Logger logger = null;

	public PrefsStore() {

		logger = LogConfigurator.getLogger(
				"SharedPreferenceStoreHandler");
	}
	

	/**
	 * Reads the JSON written by storeConfiguration and parses it as clazz; with nothing stored,
	 * Gson gets the empty default and returns null.
	 */
	public <T> Object getConfiguration(Class<?> clazz) {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences("PrefConfigurationFile",
						Context.MODE_PRIVATE);

		String config = prefs.getString("CONFIGURATIONSETTINGS",
				"");

		Gson gson = new Gson();
		Object object = gson.fromJson(config, clazz);

		return object;
		
	}

	/**
	 * This method stores the capture request in shared preferences
	 * @param captureRequest String array
	 */
	public void storeCaptureObject(String[] captureRequest) {

		// Stores the array as one JSON array string in its own "storecapture" file. A null or
		// empty array writes null, which removes the key, so getCaptureRequest then returns null.
		logger.info("ENTERING=> storeCaptureObject()");

		SharedPreferences prefs = null;
		SharedPreferences.Editor editor;

		prefs = ContextManager.getContext().getSharedPreferences(
				"storecapture", Context.MODE_PRIVATE);

		JSONArray jsonArray = new JSONArray();

		// Each element is put at its own index, so order is kept and getCaptureRequest rebuilds
		// the same array.
		if (!CommonUtils.isNull(captureRequest) && captureRequest.length > 0) {

			for (int i = 0; i < captureRequest.length; i++) {
				try {
					jsonArray.put(i, captureRequest[i]);
				} catch (JSONException exp) {
					logger.error("JSONException :: " + exp);
				}
			}
			editor = prefs.edit();
			editor.putString("storecapture", jsonArray.toString());
			editor.commit();
		} else {
			logger.debug("captureReq is null in storeCaptureObject().");
			editor = prefs.edit();
			editor.putString("storecapture", null);
			editor.commit();
		}
		logger.info("EXITING=> storeCaptureObject()");
	}

	/**
	 * This method returns the captureRequest object stored in shared preferences
	 * @return String array captureRequest
	 */
	public String[] getCaptureRequest() {

		logger.info("ENTERING => getCaptureRequest()");

		JSONArray jsonArray2 = null;
		String[] captReq = null;

		SharedPreferences prefs = ContextManager.getContext().getSharedPreferences("storecapture", Context.MODE_PRIVATE);

		try {

			// Returns null when the entry is missing or empty, or when it holds an empty JSON
			// array; malformed JSON throws into the outer catch, which also leaves the result
			// null.
			if (!CommonUtils.isNull(prefs) && prefs.getString("storecapture", "").length() > 0) {

				logger.debug("prefs is not null.");
				jsonArray2 = new JSONArray(prefs.getString("storecapture", ""));

				if (!CommonUtils.isNull(jsonArray2) && jsonArray2.length() > 0) {

					logger.debug("jsonArray2 is not null.");
					captReq = new String[jsonArray2.length()];
					for (int i = 0; i < jsonArray2.length(); i++) {
						try {
							// An element that fails to read leaves null at its index, while the
							// remaining elements are still filled.
							captReq[i] = jsonArray2.getString(i);
						} catch (JSONException exp) {
							logger.error("JSONException int getCaptureRequest() :: " + exp);
						}
					}
				}

			} else {
				logger.debug("prefs length is null.");
			}
		} catch (Exception exp) {
			logger.error("Exception int getCaptureRequest() :: " + exp);
		}
		logger.info("EXITING => getCaptureRequest()");
		return captReq;
	}

	/**
	 * The key names both the preferences file and the entry in it, matching storePreferenceString;
	 * an unset key returns an empty string.
	 */
	public String getPreferenceString(String key) {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences(key, Context.MODE_PRIVATE);
		String value = prefs.getString(key, "");
		return value;
	}

	/**
	 * Reads the same per-key file as storeBooleanPreference and storeFlag, but an unset key reads
	 * as true.
	 */
	public boolean getBooleanDefaultTrue(String key) {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences(key, Context.MODE_PRIVATE);
		boolean value = prefs.getBoolean(key, true);
		return value;
	}

	
	/**
	 * Uses false as the default, so a key never stored reads as disabled.
	 */
	public boolean isSettingEnabled(String key) {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences(key, Context.MODE_PRIVATE);
		boolean value = prefs.getBoolean(key, false);
		return value;
	}

	/**
	 * Same lookup as isSettingEnabled: false unless true was stored under this key.
	 */
	public boolean isPreferenceSet(String key) {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences(key, Context.MODE_PRIVATE);
		boolean value = prefs.getBoolean(key, false);
		return value;
	}

	/**
	 * Clears the file named by key first, so after the second commit it holds only this entry; a
	 * null value removes the key, and getPreferenceString then returns an empty string.
	 */
	public void storePreferenceString(String key, String value) {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences(key, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Removes one data set and leaves the others; if the key is one of the four that
	 * hasAllDataSets checks, it then returns false.
	 */
	public void clearDataSet(String key) {
		logger.info("ENTERING => clearSpecificDatasetsPref()");

		ContextManager.getContext()
		.getSharedPreferences("PrefDataSetsFile",
				Context.MODE_PRIVATE).edit().remove(key).commit();

		logger.info("EXITING => clearSpecificDatasetsPref()");
	}

	/**
	 * Empties the whole data set file, so hasAllDataSets returns false until all four sets are
	 * stored again.
	 */
	public void clearDataSets() {

		logger.info("ENTERING => clearDatasetsPref()");

		ContextManager.getContext()
		.getSharedPreferences("PrefDataSetsFile",
				Context.MODE_PRIVATE).edit().clear().commit();

		logger.info("EXITING => clearDatasetsPref()");

	}

	/**
	 * Like storePreferenceString, the per-key file is cleared so that it keeps only this boolean.
	 */
	public void storeBooleanPreference(String key, boolean value) {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences(key, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		editor.putBoolean(key, value);
		editor.commit();
	}


	/**
	 * Lets the caller choose what an unset key reads as, unlike the fixed-default boolean readers.
	 */
	public boolean getBooleanPreference(String key, boolean defaultValue) {
		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences(key, Context.MODE_PRIVATE);

		boolean enabled = prefs.getBoolean(key, defaultValue);
		return enabled;
	}

	
	/**
	 * Writes exactly as storeBooleanPreference does, so any of the per-key boolean readers can
	 * read the flag back.
	 */
	public void storeFlag(String flagName, boolean flagValue) {
		SharedPreferences flagPrefs = ContextManager.getContext()
				.getSharedPreferences(flagName, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = flagPrefs.edit();
		editor.clear();
		editor.commit();
		editor.putBoolean(flagName, flagValue);
		editor.commit();

	}


	/**
	 * Turns the object into Gson JSON, passes it through HmacUtility.computeHmac with 99, and
	 * stores the result as the only entry in its file. getStoredTransactions reverses this with
	 * computeHmacVariant and the same 99, so the two calls must stay paired.
	 */
	public void storeEncryptedTransactions(Object object) {

		HmacUtility hmacUtility = HmacUtility.getInstance();

		SharedPreferences encryptedTransSharedPreferences = ContextManager.getContext()
				.getSharedPreferences("storecapturewptmobile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = encryptedTransSharedPreferences.edit();
		editor.clear();
		editor.commit();
		editor.putString("storecapturewptmobile", hmacUtility.computeHmac(
				new Gson().toJson(object), 99));
		editor.commit();
	}


	/**
	 * Parses whatever computeHmacVariant returns as an array of TransactionWebService.
	 */
	public <T> Object getStoredTransactions(Class<?> clazz) {

		HmacUtility hmacUtility = HmacUtility.getInstance();

		SharedPreferences encryptedTransSharedPreferences = ContextManager.getContext()
				.getSharedPreferences("storecapturewptmobile", Context.MODE_PRIVATE);
		String string = encryptedTransSharedPreferences.getString("storecapturewptmobile", "");
		String fromSharedPrefs = hmacUtility.computeHmacVariant(string, 99);
		return new Gson().fromJson(fromSharedPrefs, TransactionWebService[].class);
	}

	/**
	 * Stores the object's Gson JSON as the only entry in its file, for getApplicationResource to
	 * read back.
	 */
	public void storeApplicationResource(Object object) {
		SharedPreferences applicationResourceSharedPreferences = ContextManager.getContext()
				.getSharedPreferences("PREFS_APPLICATION_RESOURCE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = applicationResourceSharedPreferences.edit();
		editor.clear();
		editor.commit();
		editor.putString("PREFS_APPLICATION_RESOURCE", new Gson().toJson(object));
		editor.commit();
	}

	/**
	 * Looks up one data set by key in the shared data set file; for an unstored key Gson receives
	 * the empty default and returns null.
	 */
	public <T> Object getDataSet(String key, Class<?> clazz) {
		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences("PrefDataSetsFile",
						Context.MODE_PRIVATE);

		String dataSetString = prefs.getString(key,
				"");
		return new Gson().fromJson(dataSetString, clazz);
	}

	/**
	 * True only when all four named data sets hold non-blank text; an object stored as null is
	 * saved as the text "null", which counts as present.
	 */
	public boolean hasAllDataSets() {

		SharedPreferences prefs = ContextManager.getContext()
				.getSharedPreferences("PrefDataSetsFile",
						Context.MODE_PRIVATE);

		String emvConfig = prefs.getString(
				"EMVCONFIGURATIONDATASET", "");

		String issuer = prefs.getString("ISSUERDATASET",
				"");
		String acquirer = prefs.getString("ACQUIRERDATASET",
				"");
		String merchant = prefs.getString("MERCHANTDATASET",
				"");

		if (CommonUtils.isBlank(emvConfig) || CommonUtils.isBlank(issuer) || CommonUtils.isBlank(acquirer)
				|| CommonUtils.isBlank(merchant)) {
			return false;
		}
		return true;
	}


	/**
	 * Does not clear the file, so other data sets survive and storing under an existing key
	 * replaces only that value; the first commit has no pending edits to save.
	 */
	public void storeDataSet(String key, Object dataSet) {


		logger.info("ENTERING => storeDataSets()");

		dataSetsPreferences = ContextManager.getContext()
				.getSharedPreferences("PrefDataSetsFile", Context.MODE_PRIVATE);
		dataSetsEditor = dataSetsPreferences.edit();

		dataSetsEditor.commit();

		Gson gson = new Gson();
		String dataSetString = gson.toJson(dataSet);
		dataSetsEditor.putString(key, dataSetString);
		dataSetsEditor.commit();
		logger.info("EXITING => storeDataSets()");
	}
	
	/**
	 * Adds or replaces one key in the shared resource file, leaving the other keys in place.
	 */
	public void storeEvtResourceString(String key, String value) {
		SharedPreferences evtResourcePreferences = ContextManager.getContext()
				.getSharedPreferences("PREFS_EVT_RESOURCE_DATA_FILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor evtResourceEditor = evtResourcePreferences.edit();
		evtResourceEditor.commit();
		evtResourceEditor.putString(key, value);
		evtResourceEditor.commit();
	}


	/**
	 * Unset keys read as an empty string.
	 */
	public String getEvtResourceString(String key) {
		SharedPreferences evtResourcePreferences = ContextManager.getContext()
				.getSharedPreferences("PREFS_EVT_RESOURCE_DATA_FILE", Context.MODE_PRIVATE);
		String value = evtResourcePreferences.getString(key, "");
		return value;
	}


	/**
	 * Clears the configuration file and writes the whole object as one JSON string, so
	 * getConfiguration reads the latest full object.
	 */
	public void storeConfiguration(Object configObject) {
		
		Gson gson2 = new Gson();
		String settings = gson2.toJson(configObject);

		SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(
				"PrefConfigurationFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.clear();
		editor.commit();

		editor.putString("CONFIGURATIONSETTINGS", settings);
		editor.commit();
	}


	
	/**
	 * Reads through the passed context rather than ContextManager. It returns null when that
	 * context is null or the stored text is blank; otherwise it parses the JSON written by
	 * storeApplicationResource as merchantInfo.
	 */
	public <T> Object getApplicationResource(Context applicationContext, Class<?> merchantInfo) {

		logger.info("ENTERING => getApplicationResourceObject()");
		Object applicationResource = null;
		/**
		 * Retrieve the application resource object from shared preference.
		 */
		if (!CommonUtils.isNull(applicationContext)) {

			SharedPreferences settings = applicationContext.getSharedPreferences(
					"PREFS_APPLICATION_RESOURCE", Context.MODE_PRIVATE);

			if (!CommonUtils.isNull(settings)) {


				String dataset = settings.getString("PREFS_APPLICATION_RESOURCE", "");

				if (!CommonUtils.isBlank(dataset)) {
					Gson gson = new Gson();
					applicationResource = gson.fromJson(dataset, merchantInfo);
				} else {
					logger.debug("dataset is null.");
				}

			} else {
				logger.debug("settings is null.");
			}


		} else {
			logger.debug("ctx is null.");
		}

		logger.info("EXITING=> getApplicationResourceObject()");

		return applicationResource;
	}


}
