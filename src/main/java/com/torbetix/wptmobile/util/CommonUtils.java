/*
 * Static helpers for string checks and cleanup, amount parsing, preparing a thread's Looper, and
 * building device and network description text. parseAmountToMinorUnits relies on the private
 * isValidDecimal and containsNonNumeric to reject input before any arithmetic. The other helpers
 * reuse isNull and isBlank as their guards. The class holds no state, and getNetworkInfo reads
 * system services through the context held by ContextManager.
 */
package com.torbetix.wptmobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torbetix.wptmobile.context.ContextManager;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

	/**
	 * Builds a copy of value with every '/' dropped and all other characters kept in order, so
	 * "a/b/c" becomes "abc"; value must not be null, since toCharArray is called on it directly.
	 */
	public static String removeSlashes(String value) {

		char[] charValue = value.toCharArray();
		String valueToBeReplaced = "";
		for (int i = 0; i < charValue.length; i++) {
			if (charValue[i] == '/') {
				valueToBeReplaced = valueToBeReplaced + "";
			} else {
				valueToBeReplaced = valueToBeReplaced + charValue[i];
			}
		}
		return valueToBeReplaced;
	}

	/**
	 * Looper.prepare throws if the calling thread already has a Looper, so it is only called when
	 * myLooper returns null, and repeated calls on one thread do nothing after the first.
	 */
	public static void prepareLooper() {
		if (CommonUtils.isNull(Looper.myLooper()))
			Looper.prepare();
	}

	public static boolean isNull(Object object) {
		return (object == null);
	}

	/**
	 * Method that compares the Strings, trims any white spaces and ignores the
	 * case.
	 * 
	 * @param strOne
	 *            String one to be compared.
	 * @param strTwo
	 *            String two to be compared.
	 * @return true if Strings are equal after trim is applied, else false.
	 */
	public static boolean equalsIgnoreCaseTrimmed(String strOne, String strTwo) {

		// A null or blank string on either side returns false, so two empty strings do not count
		// as equal; otherwise both sides are trimmed and compared ignoring case, so " Abc" matches
		// "aBC ".
		if (strOne == null || strOne.trim().length() <= 0 || strTwo == null
				|| strTwo.trim().length() <= 0) {
			return false;
		}

		if (strOne.trim().equalsIgnoreCase(strTwo.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the amount to internal representation.
	 * 
	 * @param amountAsString
	 *            in major units.
	 * @return amount in minor units, -1 if invalid.
	 */
	public static long parseAmountToMinorUnits(String amountAsString) {

		// -1 doubles as the invalid result, so value stays -1 when validation fails or parseLong
		// throws; length counts the digits after the dot and stays -1 when there is no dot.
		int decimalIndex = -1;
		int length = -1;
		long value = -1;

		try {

			// isValidDecimal accepts only digits and at most one dot, so null, signs, spaces and
			// commas all leave value at -1.
			if (isValidDecimal(amountAsString)
					&& amountAsString.length() > 0) {
				decimalIndex = amountAsString.indexOf(".");

				if (decimalIndex >= 0) {
					length = amountAsString.substring((decimalIndex + 1))
							.length();
				} else if (decimalIndex > 0
						&& amountAsString.trim().length() > 0) {
					return -1;
				}

				int tmpLength = amountAsString.length();

				// A trailing dot such as "12." has zero fraction digits; setting length to -1
				// sends it down the padding branch below.
				if (length == 0) {

					length = -1;

				}

				// Fewer than two fraction digits: pad with zeros up to exactly two, then drop the
				// dot.
				if (length < 2) {
					StringBuffer stringBufferValue = new StringBuffer(
							amountAsString);

					if (decimalIndex < 0) {
						// No dot at all: "12" becomes "1200", that is 12 major units as 1200 minor
						// units.
						stringBufferValue = stringBufferValue.append("00");
					} else {
						// tmpLength - decimalIndex - length is the number of zeros needed: for
						// "12.5" it is 4 - 2 - 1 = 1, giving "12.50"; for "12." it is 3 - 2 + 1 =
						// 2, giving "12.00".
						for (int dec = 0; dec < tmpLength - decimalIndex
								- length; dec++) {
							stringBufferValue = stringBufferValue.append("0");
						}
					}

					amountAsString = stringBufferValue.toString();

					if (decimalIndex >= 0) {
						amountAsString = amountAsString.substring(0,
								decimalIndex)
								+ amountAsString.substring((decimalIndex + 1),
										amountAsString.length());
					}
				} else if (length == 2) {
					// Exactly two fraction digits only need the dot removed, so "12.34" becomes
					// "1234".
					amountAsString = amountAsString.substring(0, decimalIndex)
							+ amountAsString.substring((decimalIndex + 1),
									amountAsString.length());

				} else {
					// More than two fraction digits are cut, not rounded, to the first two, so
					// "12.345" becomes "1234".
					amountAsString = amountAsString.substring(0, decimalIndex)
							+ amountAsString.substring(decimalIndex + 1,
									decimalIndex + 3);
				}
				// A digit string too long for a long makes parseLong throw NumberFormatException,
				// which the empty catch absorbs, so the method returns -1.
				value = Long.parseLong(amountAsString);

				if (value < 0) {
					value = -1;
				}
			}

		} catch (NumberFormatException exp) {

		}
		return value;
	}

	/**
	 * Null and whitespace-only strings both count as blank.
	 */
	public static boolean isBlank(String string) {
		return (string == null || string.trim().length() <= 0);
	}

	public static String stripNonAlphanumeric(String value) {

		if (!isBlank(value)) {

			// Null or blank input returns an empty string rather than null; otherwise every
			// character outside the class is removed, so spaces, '.' and '@' disappear.
			Matcher m = Pattern.compile("[^A-Za-z0-9-_]").matcher(value);
			
			return m.replaceAll("");
			
		} else {
			return "";
		}
	}

	public static String sanitizeText(String value) {

		if (!isBlank(value)) {

			// Truncation to 50 characters happens before filtering, so the result never exceeds 50
			// characters and can be shorter once disallowed characters are deleted.
			if (value.length() > 50) {
				value = value.substring(0, 50);
			}
			
			Matcher m = Pattern.compile("[^A-Za-z0-9-.,@#_ \"\"]").matcher(
					value);
			return m.replaceAll("");
			
		} else {
			return "";
		}
	}
	
	
	/**
	 * Builds multi-line text of manufacturer, model and release, then finds the name of the
	 * running API level by reflection over the public constants of Build.VERSION_CODES.
	 */
	public static String getDeviceInfo() {

		StringBuilder deviceInfo = new StringBuilder();

		deviceInfo.append("\nManufacturer :: " + Build.MANUFACTURER + "\n");
		deviceInfo.append("Model :: " + Build.MODEL + "\n");
		deviceInfo.append("Android OS Version :: " + Build.VERSION.RELEASE + "\n");

		Field[] fields = Build.VERSION_CODES.class.getFields();

		if (!isNull(fields)) {
			for (Field field : fields) {

				String fieldName = field.getName();
				int fieldValue = -1;

				try {
					// For a static field the object passed to getInt is ignored; a field that is
					// not an int makes getInt throw, leaving fieldValue at -1, which never matches
					// SDK_INT.
					fieldValue = field.getInt(new Object());
				} catch (Exception exp) {
					exp.printStackTrace();
				}

				// Every constant whose value equals SDK_INT appends its name and level, so
				// constants that share one value each add to the text.
				if (fieldValue == Build.VERSION.SDK_INT) {
					deviceInfo.append("Android Os Name  :: " + fieldName + "\n");
					deviceInfo.append("Api Level :: " + fieldValue);

				}

			}
		}
		return deviceInfo.toString();
	}

	/**
	 * Describes the current mobile data or WiFi connection.
	 */
	public static String getNetworkInfo() {

		StringBuilder netStr = new StringBuilder();

		// A null context skips every lookup, and the method returns an empty string.
		Context ctx = ContextManager.getContext();

		if (!CommonUtils.isNull(ctx)) {

			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobile = null;
			NetworkInfo wifi = null;

			if (!isNull(cm)) {
				mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}

			// A missing ConnectivityManager or network entry counts as not connected.
			boolean hastMobileConection = !isNull(mobile) ? mobile.isConnected()
					: false;
			boolean wifiConected = !isNull(wifi) ? wifi.isConnected() : false;

			// Mobile data is checked first, so when both mobile and WiFi are connected only the
			// mobile details are reported.
			if (hastMobileConection) {

				TelephonyManager telephonyManager = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);

				if (!isNull(telephonyManager)) {
					netStr.append("\nNetwork Operator Name :: "
							+ telephonyManager.getNetworkOperatorName());

					// getNetworkType returns an int code, which is appended as a number rather
					// than a name.
					netStr.append("\nMobile Data :: " + telephonyManager.getNetworkType());

				}

			} else if (wifiConected) {

				WifiManager wifiManager = (WifiManager) ctx
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if (wifiInfo != null) {

					netStr.append("\nWiFi :: " + wifiInfo.getSSID());
					netStr.append("\nSignal Strength :: " + wifiInfo.getRssi() + " RSSI");
				}
			} else {
				netStr.append("\nWiFi and/or Mobile Data Not Available\n");
			}
		}
		return netStr.toString();
	}
	
	/**
	 * Finds any character other than a digit or '.', so "1,5", "-3" and " 7" all count as
	 * non-numeric.
	 */
	private static boolean containsNonNumeric(String value) {

		return (Pattern.compile("[^.0-9]").matcher(value).find());

	}

	private static boolean isValidDecimal(String value) {

		boolean result = false;

		if (value != null && value.trim().length() > 0) {

			if (!containsNonNumeric(value)) {

				int countDot = 0;

				char[] arrValue = value.toCharArray();

				if (arrValue != null) {
					int len = arrValue.length;

					if (len > 0) {
						for (int index = 0; index < len; index++) {

							if (arrValue[index] == '.') {
								countDot++;
							}

						}
						// Only text of digits and dots with no more than one dot passes, so
						// "1.2.3" fails while "5." and "." alone pass.
						if (countDot > 1) {
							result = false;
						} else {
							result = true;
						}
					}

				}

			}
		}
		return result;
	}

}
