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
import com.torbetix.evt.webservice.response.TokenResponse;
import com.torbetix.session.SessionHolder;

/**
 * This class parses the KeyStatus response string.
 */
public class KeyStatusParser {

	/**
	 * The instance of the <code>KeyStatusParser</code> class.
	 */
	public static KeyStatusParser instance = null;

	/**
	 * The Status of the response.
	 */
	private String status = null;

	/**
	 * The response code of the response.
	 */
	private String responseCode = null;

	/**
	 * The message of the response.
	 */
	private String message = null;

	/**
	 * The DocumentBuilderFactory object of the <code>KeyStatusParser</code>
	 * class.
	 */
	private DocumentBuilderFactory factory;

	/**
	 * The Document object of the <code>KeyStatusParser</code> class.
	 */
	private Document document;

	/**
	 * The <code>ServiceConfig</code> instance.
	 */
	private ServiceConfig config = null;

	/**
	 * The <code>SessionHolder</code> object to hold the logging layer.
	 */
	private SessionHolder logger = null;

	/**
	 * The <code>KeyStatusParser</code> constructor.
	 */
	public KeyStatusParser() {

		super();
	}

	/**
	 * Returns the instance of <code>KeyStatusParser</code> class.
	 * 
	 * @return the object of <code>KeyStatusParser</code>.
	 */
	public static KeyStatusParser getInstance() {

		// The instanceof test is false only while instance is null, so the first call creates the
		// parser and later calls return that same object, whose fields carry over from one parse
		// to the next.
		if (!(instance instanceof KeyStatusParser)) {
			instance = new KeyStatusParser();
		}
		return instance;
	}

	/**
	 * This method parse the xml string and set the value in the KeyStatus.
	 * 
	 * @param xmlString
	 *            the XML response string.
	 * @param context
	 *            the WebServiceContext object.
	 * @return the WebServiceContext object.
	 */

	public WebServiceContext parseKeyStatus(String xmlString,
			WebServiceContext context) {

		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("KeyStatusAction=> ");
			logger.setText("ENTERING=> parseString()");
			XmlUtils utilty = new XmlUtils();
			// Null, empty or whitespace-only input skips parsing; the fields stay null and
			// applyResponse still gives the context a TokenResponse with nothing set.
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
						factory
								.setFeature(
										XMLConstants.FEATURE_SECURE_PROCESSING,
										true);

						/*
						 * Following features are not supported on all parsers!
						 */
						factory
								.setFeature(
										"http://apache.org/xml/features/disallow-doctype-decl",
										true);
						factory
								.setFeature(
										"http://xml.org/sax/features/external-general-entities",
										false);
						factory
								.setFeature(
										"http://xml.org/sax/features/external-parameter-entities",
										false);
					} catch (Exception e) {
						/*
						 * do not throw exception due to the above mentioned
						 * reason
						 */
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
					// MobileKeyStatusResponse
					NodeList statusNode = document
							.getElementsByTagName("MobileKeyStatusResponse");
					// KeyStatusResponse is searched in the whole document, not only under
					// MobileKeyStatusResponse.
					NodeList keyStatusResponseNode = document
							.getElementsByTagName("KeyStatusResponse");
					Element statusElement = null;
					Element keyStatusResponseElement = null;
					// parse the node list when node list is not a null.
					if (statusNode == null) {
						logger
								.appendText("statusNode is null in parseString().");
					} else {
						// parse the Status tag.
						for (int len = 0; len < statusNode.getLength(); len++) {
							// With several MobileKeyStatusResponse elements each pass overwrites
							// status, so the last one wins.
							statusElement = (Element) statusNode.item(len);
							NodeList statusList = statusElement
									.getElementsByTagName("Status");
							statusElement = (Element) statusList.item(0);
							// get the text value of status tag.
							status = utilty.getElementText(statusElement);
						}
						// Response code and message are read only when the trimmed status is "0";
						// any other status leaves them null.
						if (status != null && status.trim().length() > 0
								&& status.trim().equalsIgnoreCase("0")) {

							// parse the KeyStatusResponse tag.
							for (int len = 0; len < keyStatusResponseNode
									.getLength(); len++) {
								keyStatusResponseElement = (Element) keyStatusResponseNode
										.item(len);
								NodeList responseCodeList = keyStatusResponseElement
										.getElementsByTagName("ResponseCode");
								Element responseCodeElement = (Element) responseCodeList
										.item(0);
								// get the response code.
								responseCode = utilty
										.getElementText(responseCodeElement);
								NodeList responseMessageList = keyStatusResponseElement
										.getElementsByTagName("Message");
								Element responseMessageElement = (Element) responseMessageList
										.item(0);
								// get the message.
								message = utilty
										.getElementText(responseMessageElement);
							}
						}

					}
				} else {
					logger.appendText("JSON Parsing");
				}
			} else {
				logger.appendText("xmlString is null in parseString().");
			}
		} catch (Exception ae) {
			// Any exception, including a parse failure, reports status -1 and mode 5034; values
			// read before the failure are still applied.
			status = "-1";
			context.setMode(5034);
			logger.setRaw("Exception in parseString() :: " + ae);
		}
		// Runs on every path, so the context always gets a new TokenResponse; reset must follow,
		// or the shared instance would carry these values into the next call.
		applyResponse(context);
		reset();
		logger.setText("EXITING=> parseString()");
		return context;
	}

	/**
	 * This method sets the parsed values in a
	 * <code>TokenResponse</code> object.
	 * 
	 * @param context
	 *            the WebServiceContext object.
	 */
	private void applyResponse(WebServiceContext context) {

		TokenResponse keyStatusResponse = new TokenResponse();
		// Integer.parseInt does not trim: "0" gives 0, while " 0" is reported as -1.
		if (status != null && status.trim().length() > 0)
			keyStatusResponse.setStatus(XmlUtils.parseStatus(status));
		if (responseCode != null && responseCode.trim().length() > 0)
			keyStatusResponse.setToken(responseCode);
		if (message != null && message.trim().length() > 0)
			keyStatusResponse.setExpiry(message);
		context.setCancellation(keyStatusResponse);
	}

	/**
	 * Reinitialise the objects.
	 */
	private void reset() {

		status = null;
		responseCode = null;
		message = null;
	}

}
