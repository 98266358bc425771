/*
 * Keeps a static lookup from tag number to a readable label, filled once when the class is first
 * used and extended at run time through register. TlvTag calls describe from both of its
 * constructors and stores the result, so a label registered after a tag object exists does not
 * change that object's description. Keys use the same form passed to new TlvTag(int), which keeps
 * the bytes from the first non-zero one, so 0x5F20 is the tag with bytes 5F 20.
 */
package com.torbetix.tlv;

import android.util.SparseArray;

public class TagDescriptions {
     
    /**
     * SparseArray keeps its keys sorted and finds them by binary search; put replaces the label of
     * a key already present, so a repeated key keeps only its last label.
     */
    private static SparseArray<String> descriptions = new SparseArray<>();

	static {
        // Populate the tag list
		descriptions.put(0x48, "Card Status");
		descriptions.put(0x4F, "AID");
		descriptions.put(0x50, "Application Label");
		descriptions.put(0x57, "Track 2 Equivalent Data");
		descriptions.put(0x5A, "Application Primary Account Number (PAN)");
		// A first byte of 5F has all five low bits set, so readTag reads one more byte, and 20 has
		// bit 8 clear, which ends the tag at two bytes; the 9F entries below are read the same
		// way.
		descriptions.put(0x5F20, "Cardholder Name");
		descriptions.put(0x5F2D, "Language Preference");
		descriptions.put(0x5F24, "Application Expiration Date");
		descriptions.put(0x5F25, "Application Effective Date");
		descriptions.put(0x5F28, "Issuer Country Code");
		descriptions.put(0x5F2A, "Transaction Currency Code");
		descriptions.put(0x5F30, "Service Code");
		descriptions.put(0x5F34, "Application Primary Account Number (PAN) Sequence Number");
		descriptions.put(0x5F36, "Transaction Currency Exponent");
		// TlvTag treats a first byte with bit 0x20 set as constructed, so 0x61, 0x6F, 0x70 and
		// 0x77 are parsed as containers whose value is split into child tags, while 0x48, 0x4F,
		// 0x50, 0x57 and 0x5A stay raw values.
		descriptions.put(0x61, "Application Template");
		descriptions.put(0x6F, "FCI Template");
		descriptions.put(0x70, "Read Record response");
		descriptions.put(0x77, "Response Message Template Format 2");
		descriptions.put(0x80, "Response Message Template Format 1");
		descriptions.put(0x81, "Amount, Authorised (Binary");
		descriptions.put(0x82, "Application Interchange Profile");
		descriptions.put(0x84, "DF Name");
		descriptions.put(0x86, "Issuer Script Command");
		descriptions.put(0x87, "Application Priority Indicator");
		descriptions.put(0x88, "SFI");
		descriptions.put(0x8A, "Authorisation Response Code");
		descriptions.put(0x8C, "Card Risk Management Data Object List 1 (CDOL1)");
		descriptions.put(0x8D, "Card Risk Management Data Object List 2 (CDOL2)");
		descriptions.put(0x8E, "Cardholder Verification Method (CVM) List");
		descriptions.put(0x8F, "Certification Authority Public Key Index");
		descriptions.put(0x90, "Issuer Public Key Certificate");
		descriptions.put(0x92, "Issuer Public Key Remainder");
		descriptions.put(0x93, "Signed Static Application Data");
		descriptions.put(0x94, "Application File Locator (AFL)");
		descriptions.put(0x95, "Terminal Verification Results");
		descriptions.put(0x97, "Transaction Certificate Data Object List (TDOL)");
		descriptions.put(0x9B, "Transaction Status Information");
		descriptions.put(0x9C, "Transaction Type");
        // A first byte of 9C has low five bits 1C, so readTag stops after it and parsed data never
        // forms these two-byte keys; they serve tags built directly from these numbers, such as
        // new TlvTag(0x9C01).
        descriptions.put(0x9C00, "Transaction Information Status sale");
        descriptions.put(0x9C01, "Transaction Information Status cash");
        descriptions.put(0x9C09, "Transaction Information Status cashback");
		descriptions.put(0x9F01, "Acquirer Identifier");
		descriptions.put(0x9F02, "Amount, Authorised (Numeric)");
		descriptions.put(0x9F03, "Amount, Other (Numeric)");
		descriptions.put(0x9F04, "Amount, Other (Binary)");
		descriptions.put(0x9F05, "Application Discretionary Data");
		descriptions.put(0x9F06, "Application Identifier (AID) - terminal");
		descriptions.put(0x9F07, "Application Usage Control");
		descriptions.put(0x9F08, "ICC Application Version Number");
		descriptions.put(0x9F09, "Term Application Version Number");
		descriptions.put(0x9F0B, "Cardholder Name Extended");
		descriptions.put(0x9F0D, "Issuer Action Code - Default");
		descriptions.put(0x9F0E, "Issuer Action Code - Denial");
		descriptions.put(0x9F0F, "Issuer Action Code - Online");
		descriptions.put(0x9F10, "Issuer Application Data");
		descriptions.put(0x9F11, "Issuer Code Table Index");
		descriptions.put(0x9F12, "Application Preferred Name");
		descriptions.put(0x9F13, "Last Online Application Transaction Counter (ATC) Register");
		descriptions.put(0x9F14, "Lower Consecutive Offline Limit");
		descriptions.put(0x9F17, "Personal Identification Number (PIN) Try Counter");
		descriptions.put(0x9F1A, "Terminal Country Code");
		descriptions.put(0x9F1B, "Terminal Floor Limit");
		descriptions.put(0x9F1C, "Terminal ID");
		descriptions.put(0x9F1E, "Interface Device Serial Number");
		descriptions.put(0x9F1F, "Track 1 Discretionary Data");
		descriptions.put(0x9F20, "Track 2 Discretionary Data");
		descriptions.put(0x9F23, "Upper Consecutive Offline Limit");
		descriptions.put(0x9F26, "Application Cryptogram");
		descriptions.put(0x9F27, "Cryptogram Information Data");
		descriptions.put(0x9F2D, "ICC PIN Encipherment Public Key Certificate");
		descriptions.put(0x9F2E, "ICC PIN Encipherment Public Key Exponent");
		descriptions.put(0x9F2F, "ICC PIN Encipherment Public Key Remainder");
		descriptions.put(0x9F32, "Issuer Public Key Exponent");
		descriptions.put(0x9F33, "Terminal Capabilities");
		descriptions.put(0x9F34, "Cardholder Verification Method (CVM) Results");
		descriptions.put(0x9F35, "Terminal Type");
		descriptions.put(0x9F36, "Application Transaction Counter (ATC)");
		descriptions.put(0x9F37, "Unpredictable Number");
		descriptions.put(0x9F38, "Processing Options Data Object List (PDOL)");
		descriptions.put(0x9F3B, "Application Reference Currency");
		descriptions.put(0x9F40, "Terminal Capabilities Additional");
		descriptions.put(0x9F42, "Application Currency Code");
		descriptions.put(0x9F43, "Application Reference Currency Exponent");
		descriptions.put(0x9F44, "Application Currency Exponent");
		descriptions.put(0x9F46, "ICC Public Key Certificate");
		descriptions.put(0x9F47, "ICC Public Key Exponent");
		descriptions.put(0x9F48, "ICC Public Key Remainder");
		descriptions.put(0x9F49, "Dynamic Data Authentication Data Object List (DDOL)");
		descriptions.put(0x9F4A, "Static Data Authentication Tag List");
		descriptions.put(0x9F4B, "Signed Dynamic Application Data");
		descriptions.put(0x9F4C, "ICC Dynamic Number");
		descriptions.put(0x9F5B, "Issuer Script Results");
		descriptions.put(0xA5, "FCI Proprietary Template");
		// BF sets both the five low bits and bit 0x20, so this two-byte tag is parsed as a
		// container, as is the one-byte 0xA5 above.
		descriptions.put(0xBF0C, "File Control Information (FCI) Issuer Discretionary Data");
		descriptions.put(0xC0, "Decision");
		descriptions.put(0xC2, "Acquirer Index");
		descriptions.put(0xC3, "Status Code");
		descriptions.put(0xC4, "Status Text");
		descriptions.put(0xC5, "PIN Retry Counter");
		// Lowercase hex gives the same int as uppercase; DF has bit 0x20 clear, so DF tags hold
		// raw values.
		descriptions.put(0xdf0d, "Identifier");
		descriptions.put(0xdf7f, "Version");
		// E0 through EF all have bit 0x20 set, so each of these is parsed as a container of child
		// tags.
		descriptions.put(0xE0, "Command Data");
		descriptions.put(0xE1, "Response Data");
		descriptions.put(0xE2, "Decision Required");
		descriptions.put(0xE3, "Transaction Approved");
		descriptions.put(0xE4, "Online Authorisation Required");
		descriptions.put(0xE5, "Transaction Declined");
		descriptions.put(0xE6, "Terminal Status Changed");
		descriptions.put(0xED, "Configuration Information");
		descriptions.put(0xEF, "Software Information");
		// FF marks a multi-byte tag and also has bit 0x20 set, so these two-byte tags are
		// containers.
		descriptions.put(0xff0d, "Terminal Action Code DEFAULT");
		descriptions.put(0xff0e, "Terminal Action Code OFFLINE");
		descriptions.put(0xff0f, "Terminal Action Code ONLINE");
		// Three-byte tags: after DF the second byte A1 has bit 8 set, so readTag takes one more
		// byte, and 01 with bit 8 clear ends the tag; DFDF00 reads the same way since DF also has
		// bit 8 set.
		descriptions.put(0xdfa101, "PIN Digit Status");
		descriptions.put(0xdfa102, "PIN Entry Status");	
		descriptions.put(0xdfa203, "Configure TRM Stage");
		descriptions.put(0xdfa204, "Configure Application Selection");
		descriptions.put(0xdfa205, "Keyboard Data");
		descriptions.put(0xdfa206, "Secure Prompt");
		descriptions.put(0xdfa207, "Number Format");
		descriptions.put(0xdfa208, "Numeric Data");
		descriptions.put(0xdfa209, "Battery Data");
		descriptions.put(0xDFA301, "Stream Offset");
		descriptions.put(0xDFA302, "Stream Size");	
		descriptions.put(0xDFA303, "Stream timeout");	
		descriptions.put(0xDFA304, "File md5sum");	
		descriptions.put(0xDFAE01, "P2PE Status");
		descriptions.put(0xDFAE04, "Online PIN Data");
		descriptions.put(0xDFAE05, "Online PIN KSN");
		descriptions.put(0xDFDF00, "Transaction Info Status bits");
		descriptions.put(0xDFDF01, "Revoked certificates list");
		descriptions.put(0xDFDF02, "Online DOL");
		descriptions.put(0xDFDF03, "Referral DOL");
		descriptions.put(0xDFDF04, "ARPC DOL");
		descriptions.put(0xDFDF05, "Reversal DOL");
		descriptions.put(0xDFDF06, "AuthResponse DO");
		descriptions.put(0xDFDF09, "PSE Directory");
		descriptions.put(0xDFDF10, "Threshold Value for Biased Random Selection");
		descriptions.put(0xDFDF11, "Target Percentage for Biased Random Selection");
		descriptions.put(0xDFDF12, "Maximum Target Percentage for Biased Random Selection");
		descriptions.put(0xDFDF16, "Issuer script size limit");
		descriptions.put(0xDFDF17, "Log DOL");
		// E0 alone is a complete tag to readTag, as its low five bits are zero, so parsed data
		// yields E0 here rather than E001; this entry serves tags built directly from the number.
		descriptions.put(0xE001, "Partial AID Selection Allowed");
		descriptions.put(0x9A, "Date YYMMDD");
		descriptions.put(0x9f21, "Time HHMMSS");
		descriptions.put(0x9F41, "Transaction Sequence Counter");
		descriptions.put(0x91, "Issuer Authentication Data");
		// 0x71 and 0x72 have bit 0x20 set, so their values are parsed into child tags, while 0x91
		// has it clear and stays raw.
		descriptions.put(0x71, "Issuer Script Template 1");
		descriptions.put(0x72, "Issuer Script Template 2");
		descriptions.put(14659179, "Contactless Masked Track 2");
		descriptions.put(40814, "Contactless Form Factor Content");
		descriptions.put(0x9f7c, "Contactless Discretionary Data");
		descriptions.put(14656016, "Secure Data");
    }
 
    /**
     * Looks the tag up by getTagNumber, so the tag's bytes must already be set; TlvTag calls this
     * as the last step of each constructor.
     */
    public static String describe(TlvTag tag) {
		String result = "";
		
		Object o = descriptions.get(tag.getTagNumber());
		if (o != null) {
			result = o.toString();
		}
		
		// A missing key and a label registered as an empty string both lead to the placeholder, so
		// callers never get an empty string.
		return (result.equalsIgnoreCase("") || result.isEmpty()) ? "** No Description **" : result;
	}
	
	/**
	 * SparseArray.append is tuned for keys above every existing key; for a lower or existing key
	 * it acts as put, replacing any earlier label.
	 */
	public static void register(int tag, String description) {
		descriptions.append(tag, description);
	}
	
}
