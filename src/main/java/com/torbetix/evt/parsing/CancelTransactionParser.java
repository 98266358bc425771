package com.torbetix.evt.parsing;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.CancelTxnResponse;
import com.torbetix.session.SessionHolder;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Singleton. status and responseCode carry values from displayNode3 to populateResponse and are
 * cleared after each parse, whether or not it threw.
 */
public class CancelTransactionParser {

	// Class Variables and Objects.
	public static CancelTransactionParser instance = null;
	private DocumentBuilderFactory documentBuilderFactory;
	private String status = null;
	private String responseCode = null;
	private ServiceConfig serviceConfig = null;
	private SessionHolder logger = null;
	private Document document = null;

	// Singleton Instance
	public static CancelTransactionParser getInstance() {

		if (!(instance instanceof CancelTransactionParser)) {
			instance = new CancelTransactionParser();
		}

		return instance;
	}// End of getInstance Method

	/**
	 * This method is used to get the cancelTransaction Operation XML, document
	 * is already parsed and it's element found. Find the elements by name and
	 * get the values. This method handles the XML elements recursively and
	 * stores the values found.
	 * 
	 * @param node
	 *            The document element container.
	 * @param tabLevel
	 *            A dummy param used when popping it up recursion, has no much
	 *            use here.
	 */
	private TransactionWebService displayNode3(Node node, int tabLevel,
			TransactionWebService TXnWebService) {

		logger = SessionHolder.getInstance();
		logger.loadSession("CancelTransactionAction=> ");
		logger.setText("ENTERING=> displayNode()");

		// Nodes that are not elements, such as whitespace text between tags, fall through without
		// changing any field.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			NodeList nl = node.getChildNodes();
			int nodesCount = nl.getLength();
			Node childNode = nl.item(0);
			// Leaf elements are those with one text child. Names are matched case-insensitively
			// after trimming, and a repeated name keeps its last value.
			if (nodesCount == 1 && childNode.getNodeType() == Node.TEXT_NODE) {

				if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("ResponseCode")) {
					responseCode = childNode.getNodeValue();
				} else if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("Status")) {
					status = childNode.getNodeValue();
				}
			} else {

				// Child elements are visited in document order, to any depth.
				for (int i = 0; i < nodesCount; i++) {
					displayNode3(nl.item(i), tabLevel + 1, TXnWebService);
				}
			}
		} else if (node.getNodeValue().trim().length() != 0) {
		}
		logger.setText("EXITING=> displayNode()");
		return TXnWebService;
	}

	/**
	 * This method will fill the return object with values. Now after all the
	 * values collected by the parsing, below methods will set that values into
	 * return object.
	 */
	private void populateResponse(TransactionWebService TXnWebService) {
		// A non-numeric Status makes parseInt throw. parseResponse then sets 5034 and no
		// CancelTxnResponse is attached.
		CancelTxnResponse cancelTxn = new CancelTxnResponse();
		if (status != null && status.trim().length() > 0) {
			cancelTxn.setStatus(Integer.parseInt(status));
		}
		if (responseCode != null && responseCode.trim().length() > 0) {
			cancelTxn.setMessage(responseCode);
		}

		TXnWebService.setCancelTxnResponse(cancelTxn);

	}

	/**
	 * To Clear All Fields Used in Cancel Transaction.
	 */

	private void clearFields() {
		// Must run only after populateResponse has read these fields.
		status = null;
		responseCode = null;
	}

	/**
	 * Parses the supplied response XML and sets the extracted values on the
	 * given web service object.
	 * 
	 * @param resultXML
	 *            the response XML
	 * @param TXnWebService
	 *            the object to fill
	 * 
	 * @return the filled web service object
	 */
	public synchronized TransactionWebService parseResponse(String resultXML,TransactionWebService TXnWebService) {

		// Response XML Parser Implementation -- with Document Builder
		// instance.
		try {

			logger = SessionHolder.getInstance();
			logger.loadSession("CancelTransactionAction=> ");
			logger.setText("ENTERING=> parseString()");
			// When the XML is null or blank, or isEvtXmlEnabled is false, the object is returned
			// unchanged.
			if (resultXML != null && resultXML.trim().length() > 0) {

				logger.appendText("xmlString is not null");

				serviceConfig = ServiceConfig.getInstance();

				if (serviceConfig.isEvtXmlEnabled()) {
					logger.appendText("Going to do XML Parsing");
					documentBuilderFactory = DocumentBuilderFactory
							.newInstance();

					/* Set the features in Factory object */
					try {

						// If the factory rejects one feature, the empty catch skips every feature
						// listed after it.
						documentBuilderFactory
								.setFeature(
										"http://javax.xml.XMLConstants/feature/secure-processing",
										true);
						documentBuilderFactory
								.setFeature(
										"http://apache.org/xml/features/disallow-doctype-decl",
										true);
						documentBuilderFactory
								.setFeature(
										"http://xml.org/sax/features/external-general-entities",
										false);
						documentBuilderFactory
								.setFeature(
										"http://xml.org/sax/features/external-parameter-entities",
										false);

					} catch (Exception configException) {
					}

					DocumentBuilder builder = documentBuilderFactory
							.newDocumentBuilder();
					InputSource inputSrc = new InputSource();

					inputSrc.setCharacterStream(new StringReader(
							resultXML));
					document = builder.parse(inputSrc);
					Element root = document.getDocumentElement();
					// Merges adjacent text nodes so that the single-text-child leaf test holds.
					root.normalize();

					TXnWebService = displayNode3(root, 0, TXnWebService);
					populateResponse(TXnWebService);

					clearFields();

				} else {
					logger.appendText("JSON Parsing");

				}

			} else {
				logger.appendText("xmlString is null in parseString().");
			}

		} catch (Exception e) {
			// TXnWebService must not be null, because the exception path writes to it.
			clearFields();
			TXnWebService.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in parseString() :: " + e);

		}

		logger.setText("EXITING=> parseString()");
		return TXnWebService;

	}
}
