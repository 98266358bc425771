/*
 * Reads one XML reply into a PaymentRequest and installs it, wrapped in a ChargeResult, as the
 * context's error info. Application entries fill the payment list and parameter entries fill the
 * shipping address list, each in document order. A status-0 reply therefore always yields a
 * payload holding both lists, either of which may be empty. As in the sibling parsers, the
 * singleton's status and payload fields hold the result only within one call.
 */
package com.torbetix.evt.parsing;

import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.payload.PaymentDetails;
import com.torbetix.evt.webservice.payload.PaymentDetailsList;
import com.torbetix.evt.webservice.payload.PaymentRequest;
import com.torbetix.evt.webservice.payload.ShippingAddress;
import com.torbetix.evt.webservice.payload.ShippingAddressList;
import com.torbetix.evt.webservice.response.ChargeResult;
import com.torbetix.session.SessionHolder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the EMV configuration reply into the context's ChargeResult:
 * <code>&lt;MobileEMVConfigurationResponse&gt;&lt;Status&gt;0&lt;/Status&gt;</code>, then any number of
 * <code>&lt;EMVApplication&gt;&lt;AID&gt;..&lt;/AID&gt;&lt;Key&gt;..&lt;/Key&gt;&lt;/EMVApplication&gt;</code>
 * (a payment entry: merchant code AID, currency key) and
 * <code>&lt;EMVParameter&gt;&lt;Name&gt;DF0D.key&lt;/Name&gt;&lt;Value&gt;..&lt;/Value&gt;&lt;/EMVParameter&gt;</code>
 * (a shipping entry: line1 name, city value).
 */
public class EmvConfigurationParser {

	public static EmvConfigurationParser instance = null;

	private String status = null;
	private PaymentRequest payload = null;
	private SessionHolder logger = null;

	public static EmvConfigurationParser getInstance() {
		if (!(instance instanceof EmvConfigurationParser)) {
			instance = new EmvConfigurationParser();
		}
		return instance;
	}

	/**
	 * Always gives the context a new ChargeResult; the payload is set only for status 0. Any
	 * exception gives status -1 and mode 5034.
	 */
	public WebServiceContext parse(String xmlString, WebServiceContext context) {
		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("EMVConfigurationAction=> ");
			logger.setText("ENTERING=> parse()");
			XmlUtils utility = new XmlUtils();
			if (xmlString != null && xmlString.trim().length() > 0) {
				if (ServiceConfig.getInstance().isEvtXmlEnabled()) {
					Document document = utility.parseDocument(xmlString);
					NodeList responseNodes = document
							.getElementsByTagName("MobileEMVConfigurationResponse");
					if (responseNodes.getLength() > 0) {
						Element response = (Element) responseNodes.item(0);
						status = utility.getElementText((Element) response
								.getElementsByTagName("Status").item(0));
						if (status.trim().equals("0")) {
							NodeList applications = response.getElementsByTagName("EMVApplication");
							// The array is sized from the node count, so zero EMVApplication
							// elements give an empty array, not null.
							PaymentDetails[] payments = new PaymentDetails[applications.getLength()];
							for (int i = 0; i < payments.length; i++) {
								Element application = (Element) applications.item(i);
								payments[i] = new PaymentDetails();
								// Only the first AID and first Key found anywhere inside the
								// application are read, because getElementsByTagName also matches
								// nested elements.
								payments[i].setMerchantCode(utility.getElementText((Element) application
										.getElementsByTagName("AID").item(0)));
								payments[i].setCurrency(utility.getElementText((Element) application
										.getElementsByTagName("Key").item(0)));
							}
							// The search covers the whole response, so an EMVParameter nested
							// inside an EMVApplication is counted here as well.
							NodeList parameters = response.getElementsByTagName("EMVParameter");
							ShippingAddress[] values = new ShippingAddress[parameters.getLength()];
							for (int i = 0; i < values.length; i++) {
								Element parameter = (Element) parameters.item(i);
								values[i] = new ShippingAddress();
								// For example, an EMVParameter with Name N and Value V gives an
								// address whose line1 is N and whose city is V.
								values[i].setLine1(utility.getElementText((Element) parameter
										.getElementsByTagName("Name").item(0)));
								values[i].setCity(utility.getElementText((Element) parameter
										.getElementsByTagName("Value").item(0)));
							}
							PaymentDetailsList paymentList = new PaymentDetailsList();
							paymentList.setItems(payments);
							ShippingAddressList valueList = new ShippingAddressList();
							valueList.setItems(values);
							// The payload is assigned only after both loops finish, so a failure
							// inside either loop never leaves a half-built payload in the field.
							payload = new PaymentRequest();
							payload.setPayments(paymentList);
							payload.setShippingAddresses(valueList);
						} else {
							logger.appendText("status of EMVConfiguration :: " + status);
						}
					} else {
						logger.appendText("MobileEMVConfigurationResponse is missing");
					}
				} else {
					logger.appendText("JSON Parsing");
				}
			} else {
				logger.appendText("xmlString is null in parse().");
			}
		} catch (Exception e) {
			status = "-1";
			// Dropping the payload keeps a partly read reply from reaching the context.
			payload = null;
			context.setMode(5034);
			logger.setRaw("Exception in parse() :: " + e);
		}
		ChargeResult result = new ChargeResult();
		// A blank status leaves the ChargeResult's status at its default; after an exception it
		// becomes -1.
		if (status != null && status.trim().length() > 0) {
			result.setStatus(XmlUtils.parseStatus(status));
		}
		result.setPayload(payload);
		// The result goes to setErrorInfo even on success, so callers find the configuration
		// there.
		context.setErrorInfo(result);
		// Both fields are cleared so the next call on this shared instance cannot return this
		// payload.
		status = null;
		payload = null;
		logger.setText("EXITING=> parse()");
		return context;
	}
}
