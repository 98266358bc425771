/*
 * Reads a merchant-details response whose data sits in a nested merchantDetailsResponse object,
 * fills an AccountDetails, and stores a ValueListResponse on the RequestContext through
 * setMerchantDetails. The nested statusCode chooses the path: 0 copies every merchant field
 * through b, while other codes keep only the code and message through c. The outer object supplies
 * valid, valueListCount and valueList. The singleton's fields are rewritten per call, and a null
 * input or caught exception stores null.
 */
package com.torbetix.response.parsers;

import org.c.a.i;
import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.AccountDetails;
import com.torbetix.dto.ValueListResponse;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class MerchantDetailsExParser represents parser for merchant details external
 * 
 * @see ValueListResponse
 * @see RequestContext
 * @see AccountDetails
 * @see SessionHolder
 */
public class MerchantDetailsExParser {

	static MerchantDetailsExParser instance = null;
	private ValueListResponse response = null;
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of MerchantDetailsExParser
	 * 
	 * @return MerchantDetailsExParser Instance
	 */
	public static MerchantDetailsExParser getInstance() {
		if (!(instance instanceof MerchantDetailsExParser))
			instance = new MerchantDetailsExParser();
		return instance;
	}

	/**
	 * Method parse() represents parser for merchant details external
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see ValueListResponse
	 * @see AccountDetails
	 * @see RequestContext
	 * @see SessionHolder
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext)

	{
		logger = SessionHolder.getInstance();
		logger.loadSession("MerchantDetailsExHelper=> ");
		logger.setText("ENTERING=> parse()");
		// accountDetails reaches the response only inside the two statusCode branches.
		AccountDetails accountDetails = new AccountDetails();
		response = new ValueListResponse();

		if (responseJSON != null) {
			try {
				logger.appendText("MerchantDetailsExResponse is not null");
				// If d is false here, or the nested object is null, an empty ValueListResponse
				// with no account is stored rather than null.
				if (responseJSON.d("merchantDetailsResponse")) {
					j responseJSON1 = (j) responseJSON
							.c("merchantDetailsResponse");

					if (responseJSON1 != null) {
						if (responseJSON1.d("statusCode")) {
							if (Integer.parseInt(String.valueOf(responseJSON1
									.c("statusCode"))) == 0) {
								// Keys are copied into AccountDetails setters exactly as paired
								// here, e.g. EMail into setAccountType and accountNumber into
								// setCurrency; changing a key needs its setter changed too.
								accountDetails.setAccountType(String
										.valueOf(responseJSON1.b("EMail", "")));
								accountDetails
										.setAccountName(String.valueOf(responseJSON1
												.b("acceptedCurrencyCodes", "")));
								accountDetails
										.setAccountStatus(String.valueOf(responseJSON1
												.b("acceptedCurrencyNames", "")));
								accountDetails
										.setCurrency(String.valueOf(responseJSON1
												.b("accountNumber", "")));
								accountDetails.setRegion(String
										.valueOf(responseJSON1.b("address1", "")));
								accountDetails
										.setReference(String.valueOf(responseJSON1
												.b("address2", "")));
								accountDetails
										.setBillingStreet(String.valueOf(responseJSON1
												.b("bankName", "")));
								accountDetails
										.setBillingCity(String.valueOf(responseJSON1
												.b("branchName", "")));

								accountDetails.setBillingPostcode(String
										.valueOf(responseJSON1.b("city", "")));

								accountDetails
										.setBillingCountry(String.valueOf(responseJSON1
												.b("contactPerson", "")));

								accountDetails
										.setContactEmail(String.valueOf(responseJSON1
												.b("country", "")));

								accountDetails.setContactPhone(String
										.valueOf(responseJSON1.b("faxNo", "")));

								accountDetails
										.setContactName(String.valueOf(responseJSON1
												.b("geoLocationLatitude", "")));

								accountDetails
										.setCompanyName(String.valueOf(responseJSON1
												.b("geoLocationLongitude", "")));

								accountDetails
										.setCardholderName(String.valueOf(responseJSON1
												.b("merchantID", "")));

								accountDetails
										.setCardholderCountry(String.valueOf(responseJSON1
												.b("merchantName", "")));

								accountDetails
										.setMerchantId(String.valueOf(responseJSON1
												.b("modeOfOperation", "")));

								accountDetails.setTerminalId(String
										.valueOf(responseJSON1.b("postCode", "")));

								accountDetails
										.setBatchNumber(String.valueOf(responseJSON1
												.b("remittanceCurrencyCode",
														"")));

								accountDetails
										.setInvoiceNumber(String.valueOf(responseJSON1
												.b("remittanceCurrencyName", "")));

								// OrderNumber carries responseMessage on both status paths.
								accountDetails
										.setOrderNumber(String.valueOf(responseJSON1
												.b("responseMessage", "")));

								accountDetails
										.setDescription(String.valueOf(responseJSON1
												.b("serviceOperatorName", "")));

								accountDetails.setNotes(String
										.valueOf(responseJSON1.b("sortCode", "")));

								accountDetails.setChannel(String
										.valueOf(responseJSON1.b("state", "")));

								accountDetails.setSource(String.valueOf(responseJSON1
										.b("status", "")));

								// CreditLimit carries the status code: 0 on this path, the service
								// code on the other, and -1 from addMerchantFilter until a parse
								// replaces the object.
								accountDetails.setCreditLimit(Integer
										.parseInt(String.valueOf(responseJSON1
												.b("statusCode", ""))));

								accountDetails
										.setAccessToken(String.valueOf(responseJSON1
												.b("telephoneNo", "")));

								// Boolean.parseBoolean turns anything but a case-insensitive
								// "true" into false.
								accountDetails
										.setEnabled(Boolean.parseBoolean(String
												.valueOf(responseJSON1.b("valid",
														""))));

								response.setAccount(accountDetails);

							} else {
								// The failure path reads through c, not b; e.g. statusCode 12
								// gives creditLimit 12 and the message in orderNumber.
								accountDetails.setCreditLimit(Integer
										.parseInt(String.valueOf(responseJSON1
												.c("statusCode"))));
								accountDetails.setOrderNumber(String
										.valueOf(responseJSON1
												.c("responseMessage")));
								response.setAccount(accountDetails);
							}
							// valid, valueListCount and valueList come from the outer object on
							// both status paths.
							if (responseJSON.d("valid")) {

								response.setValid(Boolean.parseBoolean(String
										.valueOf(responseJSON.c("valid"))));
							}
							if (responseJSON.d("valueListCount")) {

								response.setValueListCount(Integer.parseInt(String
										.valueOf(responseJSON
												.c("valueListCount"))));

							}
							// The array length is valueListCount, and index advances only for
							// entries whose i, filled by a(i, ...), returns valueList from b().
							// With count 2 and three such entries, the third write throws
							// ArrayIndexOutOfBoundsException, so 5037 is set and the result
							// becomes null.
							if (responseJSON.d("valueList")
									&& response.getValueListCount() > 0) {

								String[] valueList = new String[response
										.getValueListCount()];
								int index = 0;

								for (int i = 0; i < responseJSON.a(); i++) {

									i jsonArray = new i();
									responseJSON.a(i, jsonArray);
									if (jsonArray.b().equals("valueList")) {
										valueList[index] = String
												.valueOf(responseJSON.a(i));
										index++;
									}
								}
								response.setValueList(valueList);

							}

						} else {
							// Without a nested statusCode only valueListCount is set, from the
							// outer object, and no account is attached.
							response.setValueListCount(Integer
									.parseInt(String
											.valueOf(responseJSON
													.c("valueListCount"))));
						}
					}
				}
			} catch (NullPointerException e) {
				// Catch order gives 5036 and 5037 ahead of the general 5034, which also covers
				// NumberFormatException from a non-numeric code.
				response = null;
				requestContext.setStatusCode(5036);
				logger.setRaw("NullPointer Exception in parse :: " + e);
			} catch (ArrayIndexOutOfBoundsException e) {
				response = null;
				requestContext.setStatusCode(5037);
				logger.setRaw("Array Index OutOfBounds Exception in parse :: "
						+ e);
			} catch (Exception e) {
				response = null;
				requestContext.setStatusCode(5034);
				logger.setRaw("Exception in parse :: " + e);
			}
		} else {
			logger.appendText("MerchantDetailsExResponse is null");
			// A null input stores null without setting a status code.
			response = null;
		}
		requestContext.setMerchantDetails(response);
		logger.setText("EXITING=> parse()");
		return requestContext;
	}

}
