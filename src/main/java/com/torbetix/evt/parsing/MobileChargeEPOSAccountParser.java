package com.torbetix.evt.parsing;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.TransactionRecord;
import com.torbetix.session.SessionHolder;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is used to parse the MobileChargeEPOSAccount XML response.
 */
public class MobileChargeEPOSAccountParser {

	/**
	 * The instance of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private static MobileChargeEPOSAccountParser instance = null;

	/**
	 * The DocumentBuilderFactory object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private DocumentBuilderFactory factory;

	/**
	 * The Document object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private Document document;
	
	/**
	 * The Pgtr attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String pgtr = null;
	
	/**
	 * The RetrievalRefNumber attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String retrievalRefNumber = null;

	/**
	 * The AuthCode attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String authCode = null;
	
	/**
	 * The AuthorisationDecision attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String authorisationDecision = null;
	
	/**
	 * The AuthorisationId attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String authorisationId = null;
	
	/**
	 * The AVSResult attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String avsResult = null;
	
	/**
	 * The HashedCardNumber attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String hashedCardNumber = null;
	
	/**
	 * The CardSchemeName attribute object of the <code>MobileChargeEPOSAccountParser</code> class.
	 */
	private String cardSchemeName = null;

	/**
	 * The <code>ServiceConfig</code> instance.
	 */
	private ServiceConfig config;
	
	/**
	 * The <code>status</code>.
	 */
	private String status = null;

	/**
	 * The <code>SessionHolder</code> object to hold the logging layer.
	 */
	private SessionHolder logger = null;

	/**
	 * The <code>MobileChargeEPOSAccountParser</code> constructor.
	 */
	private MobileChargeEPOSAccountParser() {

		// Private, so getInstance is the only way to obtain a parser.
		super();
	}

	/**
	 * Returns the instance of <code>MobileChargeEPOSAccountParser</code> class.
	 * 
	 * @return the object of <code>MobileChargeEPOSAccountParser</code>.
	 */
	public static MobileChargeEPOSAccountParser getInstance() {

		// The instanceof test is false only while instance is null, so the first call creates the
		// parser and later calls return that same object, whose fields carry over from one parse
		// to the next.
		if (!(instance instanceof MobileChargeEPOSAccountParser)) {
			instance = new MobileChargeEPOSAccountParser();
		}
		return instance;
	}

	/**
	 * This method set text which is present inside that tag name which is passed .
	 * 
	 * @param node the Nodes of XML passed to it.
	 * @param indent the nesting depth of the node.
	 * @param serviceObject the <code>webService</code> object.
	 * @return the <code>webService</code> object.
	 */
	private TransactionWebService parseNode(Node node, int indent,
			TransactionWebService serviceObject) {

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileChargeEPOSAccountAction=> ");
		logger.setText("ENTERING=> displayNode()");

		// Walks the tree recursively; an element's text is read only when its sole child is a text
		// node, which the earlier normalize call makes likelier by merging adjacent text nodes.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			NodeList list = node.getChildNodes();
			int length = list.getLength();
			Node child = list.item(0);
			// length is tested first, so for an empty element, where item(0) is null, child is
			// never dereferenced; the loop below then runs zero times.
			if (length == 1 && child.getNodeType() == Node.TEXT_NODE) {
				// Names match case-insensitively after trimming, so "pgtr" and "PGTR" both fill
				// pgtr; a later element of the same name overwrites an earlier one, and other
				// names are ignored.
				if ((node.getNodeName() != null)
						&& (node.getNodeName().trim()
								.equalsIgnoreCase("Pgtr"))) {
					pgtr = child.getNodeValue();
					logger.appendText("PGTR is :: " + pgtr);
				} else if ((node.getNodeName() != null)
						&& (node.getNodeName().trim()
								.equalsIgnoreCase(
										"RetrievalRefNumber"))) {
					retrievalRefNumber = child.getNodeValue();
				} else if ((node.getNodeName() != null)
						&& (node.getNodeName().trim()
								.equalsIgnoreCase("AuthCode"))) {
					authCode = child.getNodeValue();
					logger.appendText("authCode is :: " + authCode);
				} else if ((node.getNodeName() != null)
						&& (node
								.getNodeName()
								.trim()
								.equalsIgnoreCase(
										"AuthorisationDecision"))) {
					authorisationDecision = child.getNodeValue();
					logger.appendText("authorisationDecision is :: " + authorisationDecision);
				} else if ((node.getNodeName() != null)
						&& (node
								.getNodeName()
								.trim()
								.equalsIgnoreCase(
										"AuthorisationId"))) {
					authorisationId = child.getNodeValue();
					logger.appendText("authorisationId is :: " + authorisationId);
				} else if ((node.getNodeName() != null)
						&& (node.getNodeName().trim()
								.equalsIgnoreCase("AVSResult"))) {
					avsResult = child.getNodeValue();
				} else if ((node.getNodeName() != null)
						&& (node
								.getNodeName()
								.trim()
								.equalsIgnoreCase(
										"HashedCardNumber"))) {
					hashedCardNumber = child.getNodeValue();
					logger.appendText("hashedCardNumber is :: " + hashedCardNumber);
				} else if ((node.getNodeName() != null)
						&& (node
								.getNodeName()
								.trim()
								.equalsIgnoreCase(
										"CardSchemeName"))) {
					cardSchemeName = child.getNodeValue();
					logger.appendText("cardSchemeName is :: " + cardSchemeName);
				} else if ((node.getNodeName() != null)
						&& (node.getNodeName().trim()
								.equalsIgnoreCase("Status"))) {
					status = child.getNodeValue();
					logger.appendText("status is :: " + status);
				} 
			} else {
				// An element with several children, including whitespace text between child
				// elements, is descended into rather than read.
				for (int ctr = 0; ctr < length; ctr++) {
					// The return value is dropped because every call returns the same
					// serviceObject.
					parseNode(list.item(ctr), indent + 1, serviceObject);
				}
			}
		} else {
			if (node.getNodeValue().trim().length() != 0) {

			}
		}
		logger.setText("EXITING=> displayNode()");
		return serviceObject;
	}

	/**
	 * This method sets the value which is fetch from the
	 * xml in <code>webService</code> object.
	 * 
	 * @param serviceObj
	 *            the TransactionWebService object.
	 */
	private void applyResponse(TransactionWebService serviceObj) {

		//set the value of the xml data to the <code>TransactionRecord</code> object.
		TransactionRecord mobileChargeEPOSAccountResponse = new TransactionRecord();
		if (status != null && status.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setStatus(Integer.parseInt(status));
		if (authorisationId != null && authorisationId.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setCardNumber(authorisationId);
		if (authCode != null && authCode.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setTerminalId(authCode);
		if (authorisationDecision != null && authorisationDecision.trim().length() > 0) {
			// The decision must parse as an int and is stored in canonical form, e.g. "007"
			// becomes "7"; a non-numeric value throws and the caller reports 5034.
			mobileChargeEPOSAccountResponse.setMerchantId(String.valueOf(Integer.parseInt(authorisationDecision)));
			// A decision being present turns a status of -1 into 0.
			if (mobileChargeEPOSAccountResponse.getStatus() == -1){
				mobileChargeEPOSAccountResponse.setStatus(0);
			}
		}
		if (retrievalRefNumber != null && retrievalRefNumber.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setAmount(retrievalRefNumber);
		if (avsResult != null && avsResult.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setAuthCode(avsResult);
		if (hashedCardNumber != null && hashedCardNumber.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setCardholder(hashedCardNumber);
		if (cardSchemeName != null && cardSchemeName.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setCurrency(cardSchemeName);
		if (pgtr != null && pgtr.trim().length() > 0)
			mobileChargeEPOSAccountResponse.setReference(pgtr);
		
		serviceObj.setMobileChargeEPOSAccountResponse(mobileChargeEPOSAccountResponse);
	}

	/**
	 * Reinitialise the objects.
	 */
	private void reset() {

		// Clears all nine fields so the shared instance starts the next parse empty; a tag missing
		// from the next response would otherwise keep this response's value.
		status = null;
		pgtr = null;
		retrievalRefNumber = null;
		authCode = null;
		authorisationDecision = null;
		authorisationId = null;
		avsResult = null;
		hashedCardNumber = null;
		cardSchemeName = null;
	}

	/**
	 * this method parses the MobileChargeEPOSAccount xml response string.
	 * 
	 * @param xmlString
	 *            the xml String.
	 * @param serviceObject
	 *            the TransactionWebService object.
	 * @return the TransactionWebService object.
	 */
	public TransactionWebService parseMobileChargeEPOSAccount(String xmlString, TransactionWebService serviceObject) {
		
		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("MobileChargeEPOSAccountAction=> ");
			logger.setText("ENTERING=> parseString()");
			// For empty input, or when isEvtXmlEnabled is false, no TransactionRecord is set on
			// serviceObject; only the parsing branch sets one.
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
					// construct the element object.
					Element rootElement = document.getDocumentElement();
					// put this document in a "normalized" form
					rootElement.normalize();
					// parse the node.
					serviceObject = parseNode(rootElement, 0, serviceObject);
					// set the values of xml to the object.
					applyResponse(serviceObject);
					// reset the variables.
					reset();
				}
				 else {
						logger.appendText("JSON Parsing");
					}
			} else {
				logger
						.appendText("xmlString is null in parseString().");
			}
		} catch (Exception ae) {
			// Any exception, from parsing or from parseInt in applyResponse, reports 5034, and
			// then no TransactionRecord is set on serviceObject.
			reset();
			serviceObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in parseString() :: " + ae);
		}
		logger.setText("EXITING=> parseString()");
		return serviceObject;
	}	
}
