/*
 * Converts between transaction data and a line protocol of newline-terminated "id=value" pairs.
 * toMessage runs buildMessageBody over a Transaction, which picks the ids to write from the
 * transaction level, its status and the AppState transaction type, and ends the text with id 99.
 * parseMessage goes the other way: it folds incoming lines into a Receipt kept in instance fields
 * across calls, until an id 99 line hands it back. buildTransaction fills a Transaction from
 * AppState, stored preferences and the merchant data set, and maskSensitiveFields rewrites a
 * message with selected values overwritten by X.
 */
package com.torbetix.wptmobile.message;

import com.torbetix.evt.webservice.response.DeviceResult;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.util.PrefsStore;
import com.torbetix.wptmobile.util.DateUtils;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.CardRangeUtility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import yes.worldpaytotal.R;

public class TransactionMessage {

	/**
	 * Static scratch value that buildMessageBody assigns just before each read, so all instances
	 * share the last formatted amount.
	 */
	private static String lastFormatted = null;

	/**
	 * Text carried between parseMessage calls and put in front of the next chunk. It holds the
	 * line read last, plus a newline when that chunk ended with one. Lines without a numeric id
	 * and ids 63 and 99 empty it.
	 */
	private String pendingRemainder = "";
	/**
	 * Receipt being filled across parseMessage calls. It is created on first use and set back to
	 * null when id 99 completes it, so the next call starts a fresh receipt.
	 */
	private Receipt response = null;
	/**
	 * Reused for every start date (id 6). Only month, day and year are set, so the other fields
	 * keep the time this object was constructed; expiryCalendar is reused the same way for id 10.
	 */
	private Calendar validFromCalendar = Calendar.getInstance();
	private Calendar expiryCalendar = Calendar.getInstance();
	/**
	 * Assigned by parseMessage; buildTransaction and buildMessageBody read their own local
	 * AppState instead.
	 */
	private AppState settings = null;
	/**
	 * Both this field and dataStore are replaced at the start of every buildTransaction call and
	 * read by its branches.
	 */
	private DeviceResult merchantData = null;
	private PrefsStore dataStore = null;
	private Transaction transaction = null;


	public static String padTwoDigits(int number) {

		String sValue = null;

		// Negative numbers give null. buildMessageBody checks getResponseCode() >= 0 before
		// calling, so it never passes one. For example, 7 gives "07", while 42 and 123 stay as
		// they are.
		if (number >= 0) {

			sValue = String.valueOf(number);

			if (!CommonUtils.isBlank(sValue)) {

				if (sValue.length() == 1) {

					sValue = "0"+sValue;

				}

			} else {

				sValue = null;

			}

		}

		return sValue;

	}


	public static String formatAmount(long minorUnits) {

		DecimalFormat df = null;
		String formatted = null;

		df = new DecimalFormat("0.00");

		// Zero and negative amounts give null, and callers drop the field when the result is
		// blank. For example, 1234 minor units gives "12.34" and 5 gives "0.05".
		if (minorUnits > 0) {

			formatted = df.format(minorUnits / 100.0);

		}

		return formatted;

	}


	/*************************************************************************************************
	 * Format merchant name and address
	 *************************************************************************************************/

	private String formatMerchant(DeviceResult result) {

		StringBuilder sb = null;

		// Joins contact email and phone and splits that text after 31 characters by inserting a
		// space. It then appends address, city and postcode, each after a space. A 40-character
		// contact line becomes its first 31 characters, a space and the last 9. A null result
		// gives null.
		if (!CommonUtils.isNull(result)) {

			sb = new StringBuilder();

			sb.append(result.getPayload().getEmail()).append(" ");
			sb.append(result.getPayload().getPhone());

			String mAddress = sb.toString();

			// The builder is cleared and reused for the final text, so mAddress holds the contact
			// line in the meantime.
			sb.setLength(0);

			if (!CommonUtils.isBlank(mAddress)) {

				// Long lines are split after 31 characters
				if (mAddress.length() > 31) {

					String addressPart1 = (String) mAddress.subSequence(0, 31);
					String addressPart2 = (String) mAddress.subSequence(31, mAddress.length());

					sb.append(addressPart1).append(" ").append(addressPart2);

				} else {

					sb.append(mAddress);

				}

			}

			sb.append(" ").append(result.getPayload().getAddress());
			sb.append(" ").append(result.getPayload().getCity());
			sb.append(" ").append(result.getPayload().getPostcode());

			return sb.toString();

		} else {

			return null;

		}

	}


	/*************************************************************************************************
	 * Message factory
	 *************************************************************************************************/

	public static String toMessage(Transaction txn) {

		String result = null;

		result = buildMessageBody(txn);
		// Every field line from buildMessageBody already ends in a newline. The 99=0 line is
		// always appended, and 99 is the id parseMessage treats as the end of a message.
		result += "99=0\n";

		return result;

	}


	/*************************************************************************************************
	 * Get the protocol version
	 *************************************************************************************************/

	private String getProtocolVersion() {

		String protocolVersion = null;

		// Turns the fixed version "7.15" into "7-15". buildTransaction stores it as the IAD, which
		// buildMessageBody sends as id 67.
		protocolVersion = String.valueOf("7.15");
		protocolVersion = protocolVersion.replace('.', '-');

		return protocolVersion;

	}


	/*************************************************************************************************
	 * Build message body
	 *************************************************************************************************/

	private static String buildMessageBody(Transaction txn) {

		AppState settings = null;

		String body = "";
		settings = AppState.getInstance();

		// The level picks the id set. TYPE_UNKNOWN chooses one of three sets by its status.
		// TYPE_REFUND writes only the entry mode. TYPE_CREDIT writes flags, entry mode, status and
		// last error. TYPE_NONE gets the full set in the final branch. Any other level writes
		// approval, entry mode, scheme, description and account type.
		if (txn.getLevel() == Transaction.TYPE_UNKNOWN) {

			// Statuses 0, 71, 72, 73, 20, 12 and 13 get the full set here; status 28 and all other
			// statuses get the shorter sets below.
			if (txn.getStatus() == 0 ||
					txn.getStatus() == 71 ||
					txn.getStatus() == 72 ||
					txn.getStatus() == 73 ||
					txn.getStatus() == 20 ||
					txn.getStatus() == 12 ||
					txn.getStatus() == 13) {

				if (!CommonUtils.isBlank(txn.getDescription())) {

					body += "98=" + txn.getDescription() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getCardholderName())) {

					body += "22=" +txn.getCardholderName()+ "\n";

				}

				if (!CommonUtils.isBlank(txn.getZone())) {

					body += "12=" + txn.getZone() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getAuthorisationCode())) {

					body += "23=" +txn.getAuthorisationCode()+ "\n";

				}

				if (!CommonUtils.isBlank(txn.getLanguage())) {

					body += "13=" +txn.getLanguage()+ "\n";

				}

				// Here and for status, pin tries and account type, -1 marks an unset int field,
				// and such fields are left out.
				if (txn.getEntryMode() != -1) {

					body += "3=" + txn.getEntryMode() + "\n";

				}

				if (txn.getStatus() != -1) {

					body += "2=" + txn.getStatus() + "\n";

				}


				if (!CommonUtils.isBlank(txn.getAid())) {

					body += "65=" +txn.getAid()+ "\n";

				}

				// Statuses 0 and 12 send the sent amount as id 18, and statuses 20 and 13 send the
				// elapsed amount as id 19. buildTransaction fills those fields by transaction
				// type, which it also copies into the status, so the pairs match. A zero amount
				// formats to null and the line is dropped.
				if (txn.getStatus() == 0 ||
						txn.getStatus() == 12) {

					lastFormatted = TransactionMessage.formatAmount(txn.getSentMillis());

					if (!CommonUtils.isBlank(lastFormatted)) {

						body += "18=" + lastFormatted + "\n";

					}

				}

				if (txn.getStatus() == 20 ||
						txn.getStatus() == 13) {

					lastFormatted = TransactionMessage.formatAmount(txn.getElapsedMillis());

					if (!CommonUtils.isBlank(lastFormatted)) {

						body += "19=" + lastFormatted + "\n";

					}

				}

				// The location is written only when the current AppState transaction type is 13,
				// whatever the transaction's own status.
				if (!CommonUtils.isBlank(txn.getTerminalLocation()) && settings.getTransactionType() == 13) {

					body += "28=" + txn.getTerminalLocation() + "\n";

				}

				//Pin and Contactless Tries
				if (txn.getPinTries() != -1) {

					body += "81=" + txn.getPinTries() + "\n";

				}

				//Account Type
				if (txn.getAccountType() != -1) {

					body += "83=" + txn.getAccountType() + "\n";

				}

			}else if (txn.getStatus() == 28) {

				// Status 28 writes description, entry mode and status without blank checks, so a
				// null description is appended as the text "null".
				body = "98=" + txn.getDescription() + "\n";
				body += "3=" + txn.getEntryMode() + "\n";
				body += "2=" + txn.getStatus() + "\n";

				if (txn.getAccountType() != -1) {

					body += "83=" + txn.getAccountType() + "\n";

				}

			} else {

				if (!CommonUtils.isBlank(txn.getDescription())) {

					// Plain assignment works like appending here because body is still empty.
					body = "98=" + txn.getDescription() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getCardholderName())) {

					body += "22=" + txn.getCardholderName() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getZone())) {

					body += "12=" + txn.getZone() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getAuthorisationCode())) {

					body += "23=" + txn.getAuthorisationCode() + "\n";

				}
				if(!CommonUtils.isNull(txn.getEntryMode())) {

					body += "3=" + txn.getEntryMode() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getPinKey())) {

					body += "82=" + txn.getPinKey() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getAid())) {

					body += "65=" + txn.getAid() + "\n";

				}

				if (!CommonUtils.isBlank(txn.getTerminalLocation()) && settings.getTransactionType() == 13) {

					body += "28=" + txn.getTerminalLocation() + "\n";

				}

				//Account Type
				if (txn.getAccountType() != -1) {

					body += "83=" + txn.getAccountType() + "\n";

				}
			}

		} else if(txn.getLevel() == Transaction.TYPE_REFUND)
		{

			// Refund messages carry only the entry mode line.
			body += "3=" + txn.getEntryMode() + "\n";

		}else if(txn.getLevel() == Transaction.TYPE_CREDIT)
		{
			body += "1=" + txn.getFlags() + "\n";

			// Whatever the value, the line carries the entry mode: a nonzero value as is, and zero
			// as 3=0.
			if (txn.getEntryMode() != 0)
				body += "3=" + txn.getEntryMode() + "\n";
			else if (txn.getEntryMode() == 0 )
				body += "3=0\n";
			else
				body += "3=19\n";

			body += "2=" + txn.getStatus() + "\n";

			// For credit messages the last error is written every time, negative values included.
			body += "41=" + txn.getLastError() + "\n";
		}else if(txn.getLevel() != Transaction.TYPE_NONE) {

			// This branch writes approval first, ahead of the entry mode; the TYPE_NONE branch
			// writes it near the end.
			if (txn.isApproved()) {

				body += "" + "95=1\n";

			}

			if (txn.getEntryMode() != 0)
				body += "3=" + txn.getEntryMode() + "\n";
			else if (txn.getEntryMode() == 0 )
				body += "3=0\n";
			else
				body += "3=19\n";

			if (!CommonUtils.isBlank(txn.getCardScheme())) {

				body += "97=" + txn.getCardScheme() + "\n";

			}

			if (!CommonUtils.isBlank(txn.getDescription())) {

				body += "98=" + txn.getDescription() + "\n";

			}

			//Account Type
			if (txn.getAccountType() != -1) {

				body += "83=" + txn.getAccountType() + "\n";

			}
		}else {


			if (!CommonUtils.isBlank(txn.getDescription())) {

				body += "98=" + txn.getDescription() + "\n";

			}

			if (!CommonUtils.isNull(txn.getCreated())) {

				body += "7=" + DateUtils.formatDate(txn.getCreated(), 2) + "\n";

			}

			if (!CommonUtils.isBlank(txn.getRefNumber())) {

				body += "6=" +txn.getRefNumber() + "\n";

			}

			if (!CommonUtils.isBlank(txn.getSessionKey())) {

				body += "5=" +txn.getSessionKey()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getChannel())) {

				body += "4=" +txn.getChannel()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getAgent())) {

				body += "11=" +txn.getAgent()+ "\n";

			}

			if (txn.getVersion() != 0) {

				body += "14=" +txn.getVersion()+ "\n";

			}

			// Under transaction type 30 a zero flag value is still written as 1=0. Under other
			// types zero means no flag line.
			if (settings.getTransactionType() == 30) {

				if (txn.getFlags() >= 0) {

					body += "1=" + txn.getFlags() + "\n";

				}

			} else {

				if (txn.getFlags() != 0) {

					body += "1=" + txn.getFlags() + "\n";

				}

			}

			if (!CommonUtils.isBlank(txn.getCardholderName())) {

				body += "22=" +txn.getCardholderName()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getZone())) {

				body += "12=" + txn.getZone() + "\n";

			}

			if (!CommonUtils.isBlank(txn.getTerminalNumber())) {

				body += "29=" + txn.getTerminalNumber() + "\n";

			}

			if (!CommonUtils.isBlank(txn.getAuthorisationCode())) {

				body += "23=" +txn.getAuthorisationCode()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getTerminalLocation())) {

				body += "28=" + txn.getTerminalLocation() + "\n";

			}

			// Merchant name/address
			if (!CommonUtils.isBlank(txn.getMerchantName())) {

				body += "26=" +txn.getMerchantName() + "\n";

			}

			if (!CommonUtils.isBlank(txn.getMerchantAddress())) {

				body += "27=" +txn.getMerchantAddress()+ "\n";

			}

			if (!CommonUtils.isNull(txn.getExpiry())) {

				body += "15=" + DateUtils.formatDate(txn.getExpiry(), 0) + "\n";

			}

			if (!CommonUtils.isBlank(txn.getLanguage())) {

				body += "13=" +txn.getLanguage()+ "\n";

			}

			// The updated date only decides whether ids 8 and 9 are written. Id 8 carries the
			// session token parsed as yyMMdd, and id 9 carries the AppState merchant id.
			if (!CommonUtils.isNull(txn.getUpdated())) {

				//Session Date
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
				Date sessionDate = null;

				// A blank token or a parse failure leaves sessionDate null. The exception is
				// discarded, and that null is still passed to DateUtils.formatDate.
				try	{

					if  (!CommonUtils.isBlank(AppState.getInstance().getSessionToken())) {

						sessionDate = sdf.parse(AppState.getInstance().getSessionToken());

					}

				}catch (Exception e){

				}

				body += "8=" +DateUtils.formatDate(sessionDate,2)+ "\n";
				body += "9=" +AppState.getInstance().getMerchantId()+ "\n";

			}

			// Zero is written as 3=0. An unset -1 becomes 3=19, except under transaction type 28,
			// where no entry mode line is written at all.
			if (txn.getEntryMode() != 0 && txn.getEntryMode() != -1) {

				body += "3=" + txn.getEntryMode() + "\n";

			} else if (txn.getEntryMode() == 0 ) {

				body += "3=0\n";

			} else {

				if (settings.getTransactionType() != 28) {

					body += "3=19\n";

				}

			}

			// Last error code
			if (txn.getErrorCode() != 0) {

				body += "21=" + txn.getErrorCode() + "\n";

			}

			// Status code
			if (txn.getStatus() >= 0) {

				body += "2=" + txn.getStatus() + "\n";

			}

			if (!CommonUtils.isBlank(txn.getTipAmount())) {

				body += "34=" + txn.getTipAmount()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getCashbackAmount())) {

				body += "33=" + txn.getCashbackAmount()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getTotalAmount())) {

				body += "35=" + txn.getTotalAmount()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getCurrencyCode())) {

				body += "36=" + txn.getCurrencyCode()+ "\n";

			}

			// Transaction date
			if (!CommonUtils.isNull(txn.getTransactionDate())) {

				body += "37=" +DateUtils.formatDate(txn.getTransactionDate(),0)+ "\n";

			}

			// Sequence
			if (txn.getSequenceNumber() != 0) {

				body += "38=" + txn.getSequenceNumber() + "\n";

			}

			// Here the AppState transaction type, not the status, chooses the amount. Types 20 and
			// 13 send the elapsed amount as id 19, types 0 and 12 send the sent amount as id 18,
			// and other types send neither.
			if (settings.getTransactionType() == 20 || settings.getTransactionType() == 13) {

				// Elapsed time
				lastFormatted = TransactionMessage.formatAmount(txn.getElapsedMillis());

				if (!CommonUtils.isBlank(lastFormatted)) {

					body += "19=" + lastFormatted + "\n";

				}

			} else if (settings.getTransactionType() == 0 || settings.getTransactionType() == 12) {

				// Sent time
				lastFormatted = TransactionMessage.formatAmount(txn.getSentMillis());

				if (!CommonUtils.isBlank(lastFormatted)) {

					body += "18=" + lastFormatted + "\n";

				}

			}

			// Start millis hold the tip amount set by buildTransaction, formatted as money: 250
			// goes out as 40=2.50.
			if (txn.getStartMillis() > 0) {

				lastFormatted = TransactionMessage.formatAmount(txn.getStartMillis());

				if (!CommonUtils.isBlank(lastFormatted)) {

					body += "40=" + lastFormatted + "\n";

				}

			}

			// Application label
			if (!CommonUtils.isBlank(txn.getApplicationLabel())) {

				body += "46=" +txn.getApplicationLabel()+ "\n";

			}

			// Response code
			if (txn.getResponseCode() >= 0) {

				// buildTransaction sets -1 when AppState has no connection type, which drops this
				// line. A value of 5 goes out as 30=05.
				body += "30=" + TransactionMessage.padTwoDigits(txn.getResponseCode()) + "\n";

			}

			// Invoice number
			if (!CommonUtils.isBlank(txn.getInvoiceNumber())) {

				body += "31=" +txn.getInvoiceNumber()+ "\n";

			}

			// Receipt text
			if (!CommonUtils.isBlank(txn.getReceiptText())) {

				body += "32=" +txn.getReceiptText()+ "\n";

			}

			// Card scheme name
			if (!CommonUtils.isBlank(txn.getCardScheme())) {

				body += "97=" +txn.getCardScheme()+ "\n";

			}

			if (txn.isApproved()) {

				body +=  "95=1\n";

			}

			// Transaction currency
			if (!CommonUtils.isBlank(txn.getTransactionCurrency())) {

				body += "49=" +txn.getTransactionCurrency()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getPinBlock())) {

				body += "50=" +txn.getPinBlock()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getCryptogram())) {

				body += "51=" +txn.getCryptogram()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getAtc())) {

				body += "52=" +txn.getAtc()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getCardSequence())) {

				body += "59=" +txn.getCardSequence()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getNotes())) {

				body += "10=" +txn.getNotes()+ "\n";

			}

			// Here the last error goes out only under type 30 and only when it is not negative,
			// unlike in the credit branch.
			if (settings.getTransactionType() == 30 && txn.getLastError() >= 0) {

				body += "41=" + txn.getLastError() + "\n";

			}

			if (!CommonUtils.isBlank(txn.getSignatureData())) {

				body += "60=" +txn.getSignatureData()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getAid())) {

				body += "65=" +txn.getAid()+ "\n";

			}

			// The pairing setting decides whether this line is written, but the value is the
			// transaction's pin, which buildTransaction copies from that same setting.
			if (!CommonUtils.isBlank(settings.getPairedDevice())) {

				body += "61=" +txn.getPin()+ "\n";

			}

			// TVR, CVM
			if (!CommonUtils.isBlank(txn.getTvr())) {

				// TVR and IAD share id 67, and CVM and issuer script share id 68. buildTransaction
				// fills TVR and CVM with the app and OS versions on one path, and IAD and issuer
				// script with the protocol and SDK versions on the type-28 path.
				body += "67=" +txn.getTvr()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getCvm())) {

				body += "" + "68=" +txn.getCvm()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getIad())) {

				body += "67=" +txn.getIad()+ "\n";

			}

			if (!CommonUtils.isBlank(txn.getIssuerScript())) {

				body += "68=" +txn.getIssuerScript()+ "\n";

			}

			//Pin Key
			if (txn.getPinKey()!=null) {

				// The pin key is tested for null rather than blank, so an empty string still
				// produces an empty 82= line.
				body += "82=" +txn.getPinKey()+ "\n";

			}
			//Pin and Contactless Tries
			if (txn.getPinTries()!=-1) {

				body += "81=" + txn.getPinTries() + "\n";

			}

			//Account Type
			if (txn.getAccountType() != -1) {

				body += "83=" + txn.getAccountType() + "\n";

			}
		}

		return body;

	}


	/*************************************************************************************************
	 * Get the SDK version
	 *************************************************************************************************/

	private String getSdkVersion() {

		String sdk = null;

		// Turns the fixed SDK version "1.53" into "1-53". buildTransaction stores it as the issuer
		// script, sent as id 68.
		sdk = String.valueOf("1.53");
		sdk = sdk.replace('.', '-');

		return sdk;
	}


	/*************************************************************************************************
	 * Mask card number
	 *************************************************************************************************/

	private String maskCardNumber(String text) {

		String temp = null;
		String front = null;
		String back = null;
		String mask = "";

		AppState settings = AppState.getInstance();

		try {

			// Keeps the first six and last four characters and replaces each character in between
			// with 0 under transaction type 30, or with X otherwise, so "1234567890123456" becomes
			// "123456XXXXXX3456". Text shorter than six characters, or null, makes substring or
			// length throw, and the input comes back unchanged.
			front = text.substring(0, 6);
			back = text.substring(text.length() - 4, text.length());

			for (int i = 6; i < text.length() - 4; i++) {

				if(settings.getTransactionType() == 30) {

					mask += "0";

				}else {

					mask += "X";

				}
			}

			temp = front + mask + back;

		} catch (Exception e) {

			temp = text;

		}

		return temp;

	}


	/*************************************************************************************************
	 * Parse message
	 *************************************************************************************************/

	public Receipt parseMessage(String data) throws MessageException {

		String value = null;
		String line = null;
		String unparsedData = null;
		DelimitedTokenizer lineTokenizer = null;
		DelimitedTokenizer stringTokenizer = null;
		Receipt completed = null;
		int identifier = 0;
		int month = 0;
		int year = 0;
		long seq = 0;
		long amount = 0;

		unparsedData = "";

		// When the chunk ends in a newline, the kept remainder gets one too, so the leftover line
		// stays terminated when it is joined to the next chunk.
		if (data.endsWith("\n")) {

			unparsedData = "\n";

		}

		settings = AppState.getInstance();

		// The receipt lives on between calls, so fields from several chunks build up until id 99
		// arrives.
		if (CommonUtils.isNull(response)) {

			response = new Receipt();

		}

		// Leftover text from the previous call is put in front of this chunk before it is split on
		// newlines.
		lineTokenizer = new DelimitedTokenizer(pendingRemainder + data, "\n");

		while (lineTokenizer.hasMoreElements()) {

			line = lineTokenizer.nextToken();
			// Every line read replaces the remainder. If parsing throws below, the failing line
			// stays there and is read again at the start of the next call.
			pendingRemainder = line + unparsedData;
			stringTokenizer = new DelimitedTokenizer(line,"=");

			try	{

				// Only the text before the first '=' is parsed as the id. A line such as "abc=1"
				// is dropped and the remainder cleared.
				identifier = Integer.parseInt(stringTokenizer.nextToken());

			} catch (Exception e) {

				// Lines without a numeric identifier are skipped
				pendingRemainder = "";
				continue;

			}

			try	{

				// The value is everything after the first '=', so "32=a=b" gives "a=b". A line
				// without '=' gives the whole line, because indexOf returns -1.
				value = line.substring(line.indexOf("=")+1);

				switch (identifier) {

					case 1:

						// The static busy flag of ResponseController decides how id 1 is read.
						// When busy, it is a language code. Otherwise it is a card type that also
						// sets the endpoint URL, with non-alphanumerics stripped, and the log URL.
						if (ResponseController.busy) {

							settings.setLanguageCode(value);

						} else {

							response.setCardType(value);

							settings.setEndpointUrl(CommonUtils.stripNonAlphanumeric(value));

							settings.setLogUrl(value);

						}

						break;


					case 2:

						response.setCount(Integer.parseInt(value.trim()));

						break;


					case 3:

						// The amount is converted to minor units and stored as both the timestamp
						// and the duration.
						amount = CommonUtils.parseAmountToMinorUnits(value);
						response.setTimestamp(amount);
						response.setDuration(response.getTimestamp());

						break;


					//Sequence
					case 4:

						value = value.trim();
						// A sequence without a point gets two zeros appended, so "12" gives 1200.
						// With a point, the point is removed: "12.34" gives 1234 and "12.5" gives
						// 125. A value too large for int throws and ends the call with
						// MessageException.
						seq = value.indexOf('.');

						if (seq == -1) {

							value += "00";
							response.setSequence(Math.round(Integer.parseInt(value)));

						} else {

							String sSeq = value.substring(0, (int)seq)+value.substring((int) seq +1);
							response.setSequence(Math.round(Integer.parseInt(sSeq)));

						}

						break;


					case 5:

						response.setToken(value);

						break;


					case 6:

						// Id 6 depends on id 2 having arrived earlier. A count of 3 makes it a
						// transaction type; any other count makes it a start date.
						if(response.getCount() == 3) {

							response.setTransactionType(value);

						} else {

							// Start date as MMYY
							try	{

								// Reads MMYY. "0425" sets month 3 (Calendar months start at 0),
								// day 1 and year 25 exactly as written. A short or non-numeric
								// value is ignored and leaves the start date unset.
								month = Integer.parseInt(value.substring(0, 2)) - 1;
								year = Integer.parseInt(value.substring(2, 4));

								validFromCalendar.set(Calendar.MONTH, month);
								validFromCalendar.set(Calendar.DAY_OF_MONTH, 1);
								validFromCalendar.set(Calendar.YEAR, year);
								response.setStartDate(validFromCalendar.getTime());

							} catch (Exception e) {

							}

						}

						break;


					case 7:

						response.setRegion(value);

						break;


					case 8:

						response.setVendor(value);

						break;


					case 9:

						response.setStore(value);

						break;


					case 10:

						// End date as YYMM
						try	{

							// Reads YYMM, the reverse of id 6. "2612" gives year 26 and month 11,
							// and bad values are ignored.
							month = Integer.parseInt(value.substring(2, 4)) - 1;
							year = Integer.parseInt(value.substring(0, 2));

							expiryCalendar.set(Calendar.MONTH, month);
							expiryCalendar.set(Calendar.DAY_OF_MONTH, 1);
							expiryCalendar.set(Calendar.YEAR, year);
							response.setEndDate(expiryCalendar.getTime());

						}catch (Exception e) {

						}

						break;


					case 11:

						response.setProduct(value);

						break;


					case 12:

						// Only "1", after trimming, means online; any other value sets offline.
						if(CommonUtils.equalsIgnoreCaseTrimmed(value, "1")) {

							response.setOnline(true);

						} else {

							response.setOnline(false);

						}

						break;


					case 13:

						response.setLocale(value.trim());

						break;


					case 19:

						response.setAmount(value);

						break;


					//Approved
					case 25:

						// Only "true", in any case, approves; any other text clears approval.
						if(CommonUtils.equalsIgnoreCaseTrimmed(value, "true")) {

							response.setApproved(true);

						} else {

							response.setApproved(false);

						}

						break;


					case 26:

						response.setZone(value.trim());

						break;


					case 27:

						response.setTag(value.trim());

						break;


					case 28:

						// A non-numeric limit, like a non-numeric count for id 2, throws
						// NumberFormatException, which is turned into MessageException below.
						response.setLimit(Integer.parseInt(value.trim()));

						break;


					case 29:

						response.setCardLabel(value.trim());

						break;


					//PAN
					case 61:

						response.setPan(value);

						break;


					//Card holder
					case 62:

						response.setHolder(value);

						break;


					// Value runs up to the first blank line of the data
					case 63:

						// The issuer text comes from this call's raw data, not the joined buffer.
						// It runs from after the first "63=" up to the first blank line, so it can
						// span several lines, and the loop still reads those later lines one by
						// one. Without a "\n\n" after it, substring throws and the call ends with
						// MessageException.
						value = data.substring(data.indexOf("63=") + 3, data.indexOf("\n\n"));

						response.setIssuer(value);
						pendingRemainder = "";

						break;


					//Expiry
					case 64:

						response.setExpiry(value);

						break;


					//Network
					case 65:

						response.setNetwork(value);

						break;


					//Memo
					case 66:

						response.setMemo(value);

						break;


					//MID
					case 71:

						response.setMerchantId(value);

						break;


					//TID
					case 72:

						response.setTerminalId(value);

						break;


					//Internal reference
					case 73:

						response.setReference(value);

						break;


					//Response text
					case 74:

						response.setResponseText(value);

						break;


					//Auth code
					case 75:

						response.setAuthCode(value);

						break;


					//Currency
					case 76:

						response.setCurrency(value);

						break;


					case 96:

						response.setLane(value);

						break;


					//Batch
					case 97:

						response.setBatch(value.trim());

						break;


					// End of message: hand back the completed receipt
					case 99:

						// Ends the message. The finished receipt is returned and the field reset,
						// and any lines after 99 in this chunk are discarded along with the
						// remainder.
						response.setEndOfMessage(value);
						pendingRemainder = "";
						completed = response;
						response = null;

						return completed;


					default:

						break;

				}

			} catch (NumberFormatException e) {

				// Both handlers wrap the cause in MessageException. The partly filled receipt
				// stays in place for the next call.
				throw new MessageException("Invalid input: " + e);

			} catch (Exception e) {

				throw new MessageException("Invalid input: " + e);

			}

		}

		// No id 99 has arrived yet, so null means the receipt is not complete.
		return null;

	}


	/*************************************************************************************************
	 * Build transaction record
	 *************************************************************************************************/

	public Transaction buildTransaction() {

		// This local settings hides the field of the same name.
		AppState settings = AppState.getInstance();
		Transaction transaction = null;

		// The preference store and merchant data set are loaded again on every call.
		dataStore = new PrefsStore();

		//Get details of merchant / device
		merchantData = (DeviceResult) dataStore.getDataSet("MERCHANTDATASET",DeviceResult.class);

		{

			// A TYPE_NONE status builds the detailed record read by the TYPE_NONE branch of
			// buildMessageBody. Every other status gets a bare or lightly filled Transaction and
			// returns early.
			if (settings.getTxStatus() == Transaction.TYPE_NONE) {

				// Type 28 has its own record. Without a stored APPLICATION_TID, only description,
				// entry mode 19, status and response code -1 are set. With one, zone, language,
				// AID, merchant details and the protocol and SDK versions are added as well.
				if (settings.getTransactionType() == 28) {

					// Here and in the try blocks below, exceptions are discarded, so the record is
					// returned with whatever fields were set before the failure.
					try	{

						transaction = new Transaction(Transaction.TYPE_NONE);

						if(CommonUtils.isNull(dataStore)) {

							dataStore = new PrefsStore();

						}

						if ((CommonUtils.isBlank(dataStore.getPreferenceString("APPLICATION_TID")))) {

							transaction.setResponseCode(-1);

							transaction.setDescription(settings.getLogUrl());
							transaction.setEntryMode(19);
							transaction.setStatus(settings.getTransactionType());

						} else {

							transaction.setEntryMode(-1);
							transaction.setResponseCode(-1);
							transaction.setDescription(settings.getLogUrl());

							//Zone
							CardRangeUtility cardRangeUtility = new CardRangeUtility();
							String merchantId = cardRangeUtility.getMerchantId();

							// The zone prefers the merchant id from CardRangeUtility and falls
							// back to the endpoint host when that is blank.
							if(CommonUtils.isBlank(merchantId)) {

								transaction.setZone(settings.getEndpointHost());

							}else {

								transaction.setZone(merchantId);

							}

							transaction.setLanguage(settings.getTerminalModel());
							transaction.setStatus(settings.getTransactionType());

							transaction.setAid(settings.getStoreManagerHost());

							//Add merchant information
							if (!CommonUtils.isNull(merchantData) && !CommonUtils.isNull(merchantData.getPayload())) {

								transaction.setCardholderName(formatMerchant(merchantData));
								transaction.setAuthorisationCode(merchantData.getPayload().getFirstName());

							}

							//Add terminal details
							String message = getProtocolVersion();

							if (!CommonUtils.isBlank(message)) {

								transaction.setIad(message);

							}

							message = getSdkVersion();

							if (!CommonUtils.isBlank(message)) {

								transaction.setIssuerScript(message);

							}

						}

					}catch (Exception e){

					}

				} else {

					try	{

						transaction = new Transaction(Transaction.TYPE_NONE);

						if (!CommonUtils.isBlank(settings.getTerminalId())) {

							transaction.setTerminalNumber(settings.getTerminalId());

						}

						if (!CommonUtils.isBlank(settings.getReceiptNumber())) {

							// The receipt number passes through maskCardNumber before it becomes
							// the session key sent as id 5.
							transaction.setSessionKey(maskCardNumber(settings.getReceiptNumber()));

						}

						transaction.setChannel(settings.getPrinterStatus());

						if(!CommonUtils.isBlank(settings.getPairedDevice())) {

							transaction.setPin(settings.getPairedDevice());

						}

						if(!CommonUtils.isBlank(settings.getBatchNumber())) {

							// A batch number other than 91, 92 or 98 becomes the flags only when
							// connect retries is negative. Otherwise connect retries 1 gives flag
							// 7, 0 gives flag 91, and any other count leaves the flags alone. A
							// non-numeric batch number throws and stops the filling.
							int batchNumberToInt = Integer.parseInt(settings.getBatchNumber());

							if(batchNumberToInt != 92 &&
									batchNumberToInt != 98 &&
									batchNumberToInt != 91 &&
									settings.getConnectRetries() < 0) {

								transaction.setFlags(Integer.parseInt(settings.getBatchNumber()));

							}else {

								if (settings.getConnectRetries() == 1) {

									transaction.setFlags(7);

								}else if (settings.getConnectRetries() == 0) {

									transaction.setFlags(91);

								}
							}
						}

						//Zone
						CardRangeUtility cardRangeUtility = new CardRangeUtility();
						String merchantId = cardRangeUtility.getMerchantId();

						if(!CommonUtils.isBlank(merchantId)) {

							transaction.setZone(merchantId);

						}else {

							if(!CommonUtils.isBlank(settings.getEndpointHost())) {

								transaction.setZone(settings.getEndpointHost());

							}
						}

						if (!CommonUtils.isBlank(settings.getSessionId())){

							transaction.setTerminalLocation(settings.getSessionId());

						}

						transaction.setLanguage(settings.getTerminalModel());

						if(!CommonUtils.isBlank(settings.getSessionToken())) {

							Date cardExpiryDate = DateUtils.parseExpiryDate(settings.getSessionToken());
							transaction.setUpdated(cardExpiryDate);

						}

						// The entry mode comes from the retry count. buildMessageBody writes 0 as
						// 3=0 and -1 as 3=19.
						transaction.setEntryMode(settings.getRetryCount());

						int lastErrorCode = settings.getLastStatus();

						// Only positive error codes are stored, matching the nonzero check that
						// writes id 21.
						if(lastErrorCode > 0) {

							transaction.setErrorCode(lastErrorCode);

						}
						transaction.setStatus(settings.getTransactionType());

						// Retry counts 1 and 2 put fixed receipt texts into the cashback and tip
						// fields, sent as ids 33 and 34. The credit wording is used for types 20
						// and 13 and the debit wording otherwise.
						if (settings.getRetryCount() == 1 || settings.getRetryCount() == 2) {

							transaction.setCashbackAmount("PLEASE KEEP THIS RECEIPT FOR YOUR RECORDS");

							if(settings.getTransactionType() == 20 || settings.getTransactionType() == 13) {

								transaction.setTipAmount("PLEASE CREDIT MY ACCOUNT");

							}else {

								transaction.setTipAmount("PLEASE DEBIT MY ACCOUNT");

							}

						}else if(settings.getRetryCount() == 0) {

							transaction.setEntryMode(0);

						}

						// The currency code holds the timeout seconds, except for statuses 71 and
						// 73. Statuses 72 and 74 then get an empty string, which buildMessageBody
						// treats as blank and omits.
						if(transaction.getStatus() != 71 && transaction.getStatus() != 73) {

							transaction.setCurrencyCode(""+settings.getTimeoutSeconds());

						}

						if(transaction.getStatus() == 72 || transaction.getStatus() == 74) {

							transaction.setCurrencyCode("");

						}

						if(!CommonUtils.isBlank(settings.getTransactionDateText())) {

							Date tDate = DateUtils.parseExpiryDate(settings.getTransactionDateText());
							transaction.setTransactionDate(tDate);

						}

						transaction.setDescription(settings.getLogUrl());

						// Type 3 skips the reference number and signature data.
						if(settings.getTransactionType() != 3) {

							if(!CommonUtils.isBlank(settings.getReceiptText())) {

								transaction.setRefNumber(settings.getReceiptText());

							}

							if(!CommonUtils.isBlank(settings.getCurrency())) {

								transaction.setSignatureData(settings.getCurrency());

							}

						}

						// For retry counts 1, 2, 4 and 5, the batch number decides the version
						// first. Batch 2 gives 8 under type 20 and 1 otherwise, and batches 91, 92
						// and 98 give 1, 2 and 8. Failing those, a cardholder setting of 10, 2, 1,
						// 8, 7 or 9 is used as the number. Anything else gives 0, which
						// buildMessageBody leaves out.
						if(settings.getRetryCount() == 1 || settings.getRetryCount() == 4 || settings.getRetryCount() == 2 || settings.getRetryCount() == 5) {

							if (!CommonUtils.isBlank(settings.getBatchNumber()) && Integer.parseInt(settings.getBatchNumber().trim())==2) {

								if(settings.getTransactionType()==20) {

									transaction.setVersion(8);

								} else {

									transaction.setVersion(1);

								}

							}else if(!CommonUtils.isBlank(settings.getBatchNumber()) && (Integer.parseInt(settings.getBatchNumber().trim())== 92 ||
									Integer.parseInt(settings.getBatchNumber().trim())== 98 ||
									Integer.parseInt(settings.getBatchNumber().trim())== 91)) {

								switch (Integer.parseInt(settings.getBatchNumber())) {

									case 91:

										transaction.setVersion(1);
										break;

									case 92:

										transaction.setVersion(2);
										break;

									case 98:

										transaction.setVersion(8);
										break;

								}

							} else if(CommonUtils.equalsIgnoreCaseTrimmed(settings.getCardholderName(), "10")){

								transaction.setVersion(10);

							} else if(CommonUtils.equalsIgnoreCaseTrimmed(settings.getCardholderName(), "2")){

								transaction.setVersion(2);

							} else if(CommonUtils.equalsIgnoreCaseTrimmed(settings.getCardholderName(), "1")){

								transaction.setVersion(1);

							} else if(CommonUtils.equalsIgnoreCaseTrimmed(settings.getCardholderName(), "8")){

								transaction.setVersion(8);

							} else if(CommonUtils.equalsIgnoreCaseTrimmed(settings.getCardholderName(),"7")){

								transaction.setVersion(7);

							} else if(CommonUtils.equalsIgnoreCaseTrimmed(settings.getCardholderName(), "9")){

								transaction.setVersion(9);

							} else {

								transaction.setVersion(0);
							}
						}

						//Store details of transaction timing
						if(settings.getTransactionType() == 20 || settings.getTransactionType() == 13) {

							// The start time goes to elapsed millis for types 20 and 13 and to
							// sent millis for types 0 and 12. This is the same split
							// buildMessageBody uses to choose ids 19 and 18.
							transaction.setElapsedMillis(settings.getStartTime());

						} else if(settings.getTransactionType() == 0 || settings.getTransactionType() == 12) {

							transaction.setSentMillis(settings.getStartTime());

						}

						if (!CommonUtils.isNull(merchantData)) {

							transaction.setCardholderName(formatMerchant(merchantData));
							transaction.setAuthorisationCode(merchantData.getPayload().getFirstName());
						}


						//Set response code
						if (!CommonUtils.isBlank(settings.getConnectionType())) {

							// The connection type, parsed as an int, becomes the response code; -1
							// marks it absent, so id 30 is skipped.
							transaction.setResponseCode(Integer.parseInt(settings.getConnectionType()));

						} else {

							transaction.setResponseCode(-1);

						}

						// Tipping
						if(CommonUtils.equalsIgnoreCaseTrimmed(dataStore.getPreferenceString("PREF_TIP_STATUS"), ContextManager.getContext().getString(R.string.YES))) {

							// The tip is stored as start millis only when the tip preference
							// matches the localized YES string, the tip is positive and the type
							// is 0. buildMessageBody sends it as id 40.
							if(settings.getTipAmount() > 0 && settings.getTransactionType() == 0) {

								transaction.setStartMillis((long) settings.getTipAmount());
							}

						}

						transaction.setAid(settings.getStoreManagerHost());

						// The app and OS versions travel as TVR and CVM, ids 67 and 68.
						transaction.setTvr(settings.getAppVersion());
						transaction.setCvm(settings.getOsVersion());

						if(transaction.getEntryMode()  != 47) {

						}

						//Pin and Contactless Tries
						if(settings.getLastErrorCode()!=-1 ) {

							// A last error code of -1 means none. Any other value becomes the pin
							// tries, sent as id 81.
							transaction.setPinTries(settings.getLastErrorCode());

						}

						//Pin Key
						if(!CommonUtils.isBlank(settings.getHelpUrl())) {

							// The help URL becomes the pin key, sent as id 82.
							transaction.setPinKey(settings.getHelpUrl());
						}
					}catch (Exception e){

					}

				}

			} else {

				// Credit and debit statuses return an empty Transaction of that type. Plain adds a
				// description and entry mode 19. Unknown also gets merchant, zone, language,
				// timing, AID, status and pin tries.
				if (settings.getTxStatus() == Transaction.TYPE_CREDIT) {

					try	{

						return new Transaction(settings.getTxStatus());

					}catch (Exception e){

					}

				} else if (settings.getTxStatus() == Transaction.TYPE_DEBIT) {

					try	{

						return new Transaction(settings.getTxStatus());

					}catch (Exception e){

					}

				} else if (settings.getTxStatus() == Transaction.TYPE_PLAIN) {

					try	{

						transaction = new Transaction(settings.getTxStatus());
						transaction.setDescription(settings.getLogUrl());
						transaction.setEntryMode(19);

						return transaction;

					}catch (Exception e){

					}

				} else if (settings.getTxStatus() == Transaction.TYPE_UNKNOWN) {

					try	{

						// This record feeds the TYPE_UNKNOWN branch of buildMessageBody, whose
						// choice of ids depends on the status copied from the transaction type.
						transaction = new Transaction(Transaction.TYPE_UNKNOWN);
						transaction.setEntryMode(19);
						transaction.setDescription(settings.getLogUrl());

						//Add merchant information
						if(!CommonUtils.isNull(merchantData)) {

							transaction.setCardholderName(formatMerchant(merchantData));
							transaction.setAuthorisationCode(merchantData.getPayload().getFirstName());

						}

						//Zone
						CardRangeUtility cardRangeUtility = new CardRangeUtility();
						String merchantId = cardRangeUtility.getMerchantId();

						if(CommonUtils.isBlank(merchantId)) {

							transaction.setZone(settings.getEndpointHost());

						}else {

							transaction.setZone(merchantId);

						}

						transaction.setLanguage(settings.getTerminalModel());

						if(settings.getTransactionType() == 20 || settings.getTransactionType() == 13) {

							transaction.setElapsedMillis(settings.getStartTime());

						} else if(settings.getTransactionType() == 0 || settings.getTransactionType() == 12) {

							transaction.setSentMillis(settings.getStartTime());

						}

						transaction.setAid(settings.getStoreManagerHost());
						transaction.setStatus(settings.getTransactionType());

						//Pin and Contactless Tries
						if(settings.getLastErrorCode()!=-1 ) {

							transaction.setPinTries(settings.getLastErrorCode());

						}

						return transaction;

					}catch (Exception e){

					}

				} else {

					try	{

						return new Transaction(settings.getTxStatus());

					}catch (Exception e){

					}

				}

				// Fall back to a bare transaction of the current type
				transaction = new Transaction(settings.getTxStatus());

			}
		}

		return transaction;

	}


	/*************************************************************************************************
	 * Mask sensitive fields of a message, one "id=value" line at a time
	 *************************************************************************************************/

	public String maskSensitiveFields(String data) {

		// The result starts with "\n" because a newline is put before every segment, and a
		// trailing newline in the input is not carried over. For example, "5=12345678\n" comes
		// back as "\n5=XXXX5678".
		String finalTrackString = "";
		String segment = null;
		String valueStr = null;


		// Blank input is returned as it is.
		if (!(CommonUtils.isBlank(data))) {

			int fromWhere = -1;
			int toWhich = -1;

			if (data != null && data.length() > 0) {

				for (int i = 0; i < data
						.length(); i++) {

					// fromWhere marks the start of the current line and toWhich its end. The last
					// character sets the end to the string's length, so a final line without a
					// newline is still emitted.
					if (i == 0) {

						fromWhere = 0;

					} else if (i == data.length() - 1) {

						toWhich = data.length();

					}

					// A newline ends the current line at its own index, which overrides the length
					// set for the last character.
					if (data.charAt(i) == '\n') {

						if (fromWhere == -1) {

							fromWhere = i;

						} else {

							toWhich = i;

						}

					}

					if (fromWhere != -1 && toWhich != -1) {

						// The segment excludes the newline. Two newlines in a row produce an empty
						// segment.
						segment = data.substring(fromWhere, toWhich);

						if (segment.contains("=")) {

							int identIndex = segment.indexOf("=");
							String hexId = segment.substring(0, identIndex);
							valueStr = segment.substring(identIndex + 1, segment.length());
							char[] chars = valueStr.toCharArray();

							// Ids 5, 12 and 13, and id 61 when its value is longer than four
							// characters, keep their last four characters. The loop writes X from
							// index length-5 down to 0, so "123456" becomes "XX3456".
							if (Integer.parseInt(hexId.trim()) == 5 || Integer.parseInt(hexId.trim()) == 12
									|| Integer.parseInt(hexId.trim()) == 13 || (Integer.parseInt(hexId.trim()) == 61 && valueStr.length() > 4)) {

								// Keep only the first four characters
								for (int j = 4; j < valueStr.length(); j++) {

									chars[valueStr.length() - 1 - j] = 'X';

								}

								String str = new String(chars);
								segment = hexId + "=" + str;

							} else {

								// Ids 37, 72 and 73, and id 61 of four characters or fewer, are
								// overwritten entirely, while other ids pass through unchanged. A
								// segment whose text before '=' is not an integer makes parseInt
								// throw out of the method.
								if (Integer.parseInt(hexId.trim()) == 37 || Integer.parseInt(hexId.trim()) == 61 || Integer.parseInt(hexId.trim()) == 73 ||
										Integer.parseInt(hexId.trim()) == 72) {

									for (int j = 0; j < valueStr.length(); j++) {

										chars[valueStr.length() - 1 - j] = 'X';

									}

									String str = new String(chars);
									segment = hexId + "=" + str;

								}
							}

						}

						if (toWhich != -1) {

							// The start moves just past the newline, and the end is reset to wait
							// for the next one.
							fromWhere = toWhich + 1;
							toWhich = -1;

						}

						finalTrackString = finalTrackString + "\n" + segment;

					}

				}

			}

		} else {

			finalTrackString = data;

		}

		return finalTrackString;

	}

}
