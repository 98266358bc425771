package com.torbetix.evt.parsing;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.RefundResponse;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torbetix.session.SessionHolder;

/**
 * This class parses the <code>RefundTransaction</code> response string.
 */
public class RefundTransactionParser {

	/**
	 * The instance of the <code>RefundTransactionParser</code> class.
	 */
	public static RefundTransactionParser instance = null;

	/**
	 * The Status of the refund response.
	 */
	private String status = null;

	/**
	 * The ResponseCode of the refund response.
	 */
	private String responseCode = null;

	/**
	 * The PGTR of the refund response.
	 */
	private String pgtr = null;

	/**
	 * The DocumentBuilderFactory object of the <code>RefundTransactionParser</code> class.
	 */
	private DocumentBuilderFactory factory;

	/**
	 * The Document object of the <code>RefundTransactionParser</code> class.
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
	 * The <code>RefundTransactionParser</code> constructor.
	 */
	public RefundTransactionParser() {

		super();
	}

	/**
	 * Returns the instance of <code>RefundTransactionParser</code> class.
	 * 
	 * @return the object of <code>RefundTransactionParser</code>.
	 */
	public static RefundTransactionParser getInstance() {

		// The instanceof test is false only while instance is null, so the first call creates the
		// parser and later calls return that same object, whose fields carry over from one parse
		// to the next.
		if (!(instance instanceof RefundTransactionParser)) {
			instance = new RefundTransactionParser();
		}
		return instance;
	}

	/**
	 * This method parse the xml string to display document node.
	 * 
	 * @param node
	 *            the Nodes of XML passed to it.
	 * @param indent
	 *            the nesting depth of the node.
	 * @param serviceObject
	 *            the webservice object.
	 * @return the webservice object.
	 */
	private TransactionWebService parseNode(Node node, int indent,
			TransactionWebService serviceObject) {

		logger = SessionHolder.getInstance();
		logger.loadSession("RefundTransactionAction=> ");
		logger.setText("ENTERING=> displayNode()");
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			NodeList list = node.getChildNodes();
			int length = list.getLength();
			Node child = list.item(0);
			// Walks the tree recursively; an element's text is read only when its sole child is a
			// text node, and length is tested first so an empty element never dereferences a null
			// child.
			if (length == 1 && child.getNodeType() == Node.TEXT_NODE) {
				// Names match case-insensitively after trimming, so "Pgtr" also fills pgtr; a
				// later element of the same name overwrites an earlier one.
				if ((node.getNodeName() != null)
						&& (node.getNodeName().trim().equalsIgnoreCase("ResponseCode"))) {
					responseCode = child.getNodeValue();
				} else if ((node.getNodeName() != null)
						&& (node.getNodeName().trim().equalsIgnoreCase("Status"))) {
					status = child.getNodeValue();
				} else if ((node.getNodeName() != null)
						&& (node.getNodeName().trim().equalsIgnoreCase("PGTR"))) {
					pgtr = child.getNodeValue();
				}
			} else {
				// The return value is dropped because every call returns the same serviceObject.
				for (int ctr = 0; ctr < length; ctr++) {
					parseNode(list.item(ctr), indent + 1, serviceObject);
				}
			}
		} else if (node.getNodeValue().trim().length() != 0) {

		}
		logger.setText("EXITING=> displayNode()");
		return serviceObject;
	}

	/**
	 * This method sets the value which is fetch from the
	 * xml in <code>RefundResponse</code> object.
	 * 
	 * @param serviceObj
	 *            the TransactionWebService object.
	 */
	private void applyResponse(TransactionWebService serviceObj) {

		//set the value of the xml data to the <code>RefundResponse</code> object.
		RefundResponse refundTxnResponse = new RefundResponse();
		// Integer.parseInt does not trim, so " 0" throws; parseRefundTransaction then reports 5034
		// and sets no RefundResponse.
		if (status != null && status.trim().length() > 0)
			refundTxnResponse.setStatus(Integer.parseInt(status));
		if (responseCode != null && responseCode.trim().length() > 0)
			refundTxnResponse.setReference(responseCode);
		if (pgtr != null && pgtr.trim().length() > 0)
			refundTxnResponse.setAuthCode(pgtr);
		serviceObj.setRefundTxnResponse(refundTxnResponse);
	}

	/**
	 * Reinitialise the objects.
	 */
	private void reset() {

		// Clears the fields so the shared instance starts the next parse empty; a tag missing from
		// the next response would otherwise keep this response's value.
		status = null;
		responseCode = null;
		pgtr = null;
	}

	/**
	 * This method is used for parsing the refund txn xml response.
	 * 
	 * @param xmlString
	 *            the XML response string.
	 * @param serviceObject
	 *            the TransactionWebService object.
	 * @return the TransactionWebService object.
	 */
	public TransactionWebService parseRefundTransaction(String xmlString,
			TransactionWebService serviceObject) {

		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("RefundTransactionAction=> ");
			logger.setText("ENTERING=> parseString()");
			// For empty input, or when isEvtXmlEnabled is false, no RefundResponse is set on
			// serviceObject.
			if (xmlString != null && xmlString.trim().length() > 0) {
				logger.appendText("xmlString is not null");
				config = ServiceConfig.getInstance();
				//Choose between XML and JSON parsing
				if (config.isEvtXmlEnabled()) {
					logger.appendText("Going to do XML Parsing");
					//Applying the parsing for XML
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
					//construct a document builder
					DocumentBuilder builder = factory.newDocumentBuilder();
					//Using the input source object
					InputSource is = new InputSource();
					//Using the String reader for reading the XML String
					is.setCharacterStream(new StringReader(xmlString));
					//Applying the parsing for XML
					document = builder.parse(is);

					Element rootElement = document.getDocumentElement();
					// Merges adjacent text nodes so a split value still passes parseNode's
					// single-text-child test.
					rootElement.normalize();
					//clear values left from an earlier parse
					reset();
					//display node
					parseNode(rootElement, 0, serviceObject);
					//set the value in the refund response
					applyResponse(serviceObject);
					//set the variable to null
					reset();
				} else {
					logger.appendText("JSON Parsing");
				}
			} else {
				logger.appendText("xmlString is null in parseString().");
			}
		} catch (Exception ae) {
			// Any exception, from parsing or from parseInt in applyResponse, reports 5034, and
			// then no RefundResponse is set.
			serviceObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in parseString() :: " + ae);
		}
		logger.setText("EXITING=> parseString()");
		return serviceObject;
	}
	
	
}
