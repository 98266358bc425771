package com.torbetix.evt.parsing;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.payload.CustomerDetails;
import com.torbetix.evt.webservice.response.DeviceResult;
import com.torbetix.session.SessionHolder;

/**
 * This class parses the MerchantDataSet response string.
 */
public class MerchantDatasetParser {

	/**
	 * The instance of the <code>MerchantDatasetParser</code> class.
	 */
	public static MerchantDatasetParser instance = null;

	/**
	 * The Status flag for the method.
	 */
	private String status = null;

	/**
	 * The DocumentBuilderFactory object of the
	 * <code>MerchantDatasetParser</code> class.
	 */
	private DocumentBuilderFactory factory;

	/**
	 * The Document object of the <code>MerchantDatasetParser</code> class.
	 */
	private Document document;

	/**
	 * The <code>ServiceConfig</code> instance.
	 */
	private ServiceConfig config = null;

	/**
	 * The merchant data set parsed from the response.
	 */
	private CustomerDetails merchantDataSet = null;

	/**
	 * The <code>SessionHolder</code> object to hold the logging layer.
	 */
	private SessionHolder logger = null;

	/**
	 * The <code>MerchantDatasetParser</code> constructor.
	 */
	public MerchantDatasetParser() {

		super();
	}

	/**
	 * Returns the instance of <code>MerchantDatasetParser</code> class.
	 * 
	 * @return the object of <code>MerchantDatasetParser</code>.
	 */
	public static MerchantDatasetParser getInstance() {

		// The instanceof test is false only while instance is null, so the first call creates the
		// parser and later calls return that same object, whose fields carry over from one parse
		// to the next.
		if (!(instance instanceof MerchantDatasetParser)) {
			instance = new MerchantDatasetParser();
		}
		return instance;
	}

	/**
	 * This method parse the xml string and set the value in the MerchantDataSet.
	 * 
	 * @param xmlString
	 *            the XML response string.
	 * @param context
	 *            the WebServiceContext object.
	 * @return the WebServiceContext object.
	 */
	public WebServiceContext parseMerchantDataSet(String xmlString,
			WebServiceContext context) {

		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("MerchantDataSetAction=> ");
			logger.setText("ENTERING=> parseString()");
			XmlUtils utilty = new XmlUtils();
			// Null, empty or whitespace-only input skips parsing; status and merchantDataSet stay
			// null, so the context gets a DeviceResult with neither a status nor a payload.
			if (xmlString != null && xmlString.trim().length() > 0) {
				logger.appendText("xmlString is not null");
				config = ServiceConfig.getInstance();
				// Choose between XML and JSON parsing.
				if (config.isEvtXmlEnabled()) {
					logger.appendText("Going to do XML Parsing");
					// Applying the parsing for XML.
					factory = DocumentBuilderFactory.newInstance();
					
					// All features are set in one try, so the first one a parser rejects skips
					// every one after it; secure processing goes first so it is applied before the
					// parser-specific names.
					try {
						factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

						/*Following features are not supported on all parsers! 
						 */
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch (Exception e) {
						//do not throw exception due to the above mentioned reason
					}
					// construct a document builder.
					DocumentBuilder builder = factory.newDocumentBuilder();
					// Using the input source object.
					InputSource is = new InputSource();
					// Using the String reader for reading the XML String.
					is.setCharacterStream(new StringReader(xmlString));
					// Applying the parsing for XML.
					document = builder.parse(is);
					// create a node list which searches the tag name
					// MobileEFTMerchantDatasetResponse
					NodeList statusNode = document
							.getElementsByTagName("MobileEFTMerchantDatasetResponse");
					// EFTMerchantDataSet is counted over the whole document, and before the status
					// is known.
					NodeList custDetailNode = document
							.getElementsByTagName("EFTMerchantDataSet");
					Element statusElement = null;
					// parse the node list when node list is not a null.
					if (statusNode != null) {
						int merchantDSLen = custDetailNode.getLength();
						// parse the Status tag.
						for (int len = 0; len < statusNode.getLength(); len++) {
							// With several MobileEFTMerchantDatasetResponse elements each pass
							// overwrites status, so the last one wins.
							statusElement = (Element) statusNode.item(len);
							NodeList statusList = statusElement
									.getElementsByTagName("Status");
							statusElement = (Element) statusList.item(0);
							// get the text value of status tag.
							status = utilty.getElementText(statusElement);
						}
						if (status != null && status.trim().length() > 0
								&& status.trim().equalsIgnoreCase("0")) {
							// With status "0" but no EFTMerchantDataSet element, merchantDataSet
							// stays null and no payload is set.
							if (merchantDSLen > 0) {
								// One CustomerDetails is shared by every data set, so a later
								// EFTMerchantDataSet overwrites the fields it carries and keeps
								// the others from earlier sets.
								merchantDataSet = new CustomerDetails();
								for (int len = 0; len < merchantDSLen; len++) {
									Element nodeElement = null;
									nodeElement = (Element) custDetailNode.item(len);
									// parse the ID tag.
									NodeList idList = nodeElement.getElementsByTagName("Id");
									// getElementsByTagName searches all descendants and only the
									// first match is read; a missing tag leaves that field as it
									// was.
									if (idList != null && idList.getLength() > 0) {
										Element idElement = (Element) idList.item(0);
										merchantDataSet.setFirstName(utilty.getElementText(idElement));
									}
									// parse the Name tag.
									NodeList nameList = nodeElement.getElementsByTagName("Name");
									if (nameList != null && nameList.getLength() > 0) {
										Element nameElement = (Element) nameList.item(0);
										merchantDataSet.setLastName(utilty.getElementText(nameElement));
									}
									// parse the AddressLine1 tag.
									NodeList addressLine1List = nodeElement.getElementsByTagName("AddressLine1");
									if (addressLine1List != null && addressLine1List.getLength() > 0) {
										Element addressLine1Element = (Element) addressLine1List.item(0);
										merchantDataSet.setEmail(utilty.getElementText(addressLine1Element));
									}
									// parse the AddressLine2 tag.
									NodeList addressLine2List = nodeElement.getElementsByTagName("AddressLine2");
									if (addressLine2List != null && addressLine2List.getLength() > 0) {
										Element addressLine2Element = (Element) addressLine2List.item(0);
										merchantDataSet.setPhone(utilty.getElementText(addressLine2Element));
									}
									// parse the City tag.
									NodeList cityList = nodeElement.getElementsByTagName("City");
									if (cityList != null && cityList.getLength() > 0) {
										Element cityElement = (Element) cityList.item(0);
										merchantDataSet.setAddress(utilty.getElementText(cityElement));
									}
									// parse the State tag.
									NodeList stateList = nodeElement.getElementsByTagName("State");
									if (stateList != null && stateList.getLength() > 0) {
										Element stateElement = (Element) stateList.item(0);
										merchantDataSet.setCity(utilty.getElementText(stateElement));
									}
									// parse the ZipCode tag.
									NodeList zipCodeList = nodeElement.getElementsByTagName("ZipCode");
									if (zipCodeList != null && zipCodeList.getLength() > 0) {
										Element zipCodeElement = (Element) zipCodeList.item(0);
										merchantDataSet.setPostcode(utilty.getElementText(zipCodeElement));
									}
									// parse the Message tag.
									NodeList messageList = nodeElement.getElementsByTagName("Message");
									if (messageList != null && messageList.getLength() > 0) {
										Element messageElement = (Element) messageList.item(0);
										merchantDataSet.setCountry(utilty.getElementText(messageElement));
									}
								}
							}
						} else {
							// A non-zero status is only logged; it still reaches the DeviceResult,
							// but no payload is built.
							logger.appendText("status of "
									+ "getMerchantDataSetAction() :: " + status);
						}
					} else {
						logger
								.appendText("statusNode is null.");
					}
				}  else {
					logger.appendText("JSON Parsing");
				}
			} else {
				logger.appendText("xmlString is null in parseString().");
			}
		} catch (Exception ae) {
			// Any exception reports status -1 and mode 5034; a partly filled merchantDataSet is
			// still applied as the payload.
			status = "-1";
			context.setMode(5034);
			logger.setRaw("Exception in parseString() :: " + ae);
		}
		// Runs on every path, so the context always gets a new DeviceResult; reset must follow, or
		// the shared instance would carry these values into the next call.
		applyResponse(context);
		reset();
		logger.setText("EXITING=> parseString()");
		return context;
	}

	/**
	 * This method sets the parsed values in a
	 * <code>DeviceResult</code> object.
	 * 
	 * @param context
	 *            the WebServiceContext object.
	 */
	private void applyResponse(WebServiceContext context) {

		DeviceResult merchantDSResult = new DeviceResult();
		// Integer.parseInt does not trim: "0" gives 0, while " 0" is reported as -1.
		if ((status != null) && (status.trim().length() > 0))
			merchantDSResult.setStatus(XmlUtils.parseStatus(status));
		if (merchantDataSet != null)
			merchantDSResult.setPayload(merchantDataSet);
		context.setPaymentResult(merchantDSResult);
	}

	/**
	 * Reinitialise the objects.
	 */
	private void reset() {

		status = null;
		merchantDataSet = null;
	}

}
