package com.torbetix.evt.parsing;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.CaptureResponse;
import com.torbetix.session.SessionHolder;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CaptureTransactionParser {

	/**
	 * These fields are static, so they are shared by every instance. pgtr and status hold the
	 * parsed values until clearFields runs.
	 */
	static StringBuffer buffer;	
	private static String pgtr = null;
	private static String status = null;
	public static CaptureTransactionParser instance = null;
	private DocumentBuilderFactory documentBuilderFactory;
	private Document document;
	private ServiceConfig serviceConfig = null;
	private SessionHolder logger = null;

	/**
	 * The private constructor means instances come only from getInstance.
	 */
	private CaptureTransactionParser() {}

	// Singleton Instance
	public static CaptureTransactionParser getInstance() {

		if (!(instance instanceof CaptureTransactionParser)) {
			instance = new CaptureTransactionParser();
		}

		return instance;

	}// End of getInstance Method

	/**
	 * This method is used to get the Capture Operation XML, document is already
	 * parsed and it's element found. Find the elements by name and get the
	 * values. This method handles the XML elements recursively and stores the
	 * values found.
	 * 
	 * @param node
	 *            The document element container.
	 * @param tabLevel
	 *            A dummy param used when popping it up recursion, has no much
	 *            use here.
	 */
	private TransactionWebService displayNode(Node node, int tabLevel,
			TransactionWebService TXnWebService) {

		logger = SessionHolder.getInstance();
		logger.loadSession("CaptureEPOSEMVTransaction=> ");
		logger.setText("ENTERING=> displayNodeCapture()");

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			buffer = new StringBuffer();
			NodeList nl = node.getChildNodes();
			int nodesCount = nl.getLength();
			Node childNode = nl.item(0);
			// Leaf test: exactly one text child. Names are matched case-insensitively after
			// trimming, and a repeated element keeps its last value.
			if (nodesCount == 1 && childNode.getNodeType() == Node.TEXT_NODE) {

				if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("PGTR")) {
					pgtr = childNode.getNodeValue();
					
				} else if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("Status")) {
					status = childNode.getNodeValue();
				}
			} else {

				for (int i = 0; i < nodesCount; i++) {
					displayNode(nl.item(i), tabLevel + 1, TXnWebService);
				}
			}
		} else if (node.getNodeValue().trim().length() != 0) {

			buffer = new StringBuffer();
		}
		logger.setText("EXITING=> displayNodeCapture()");
		return TXnWebService;

	}

	/**
	 * This method will fill the return object with values. Now after all the
	 * values collected by the parsing, below methods will set that values into
	 * return object.
	 */
	private void populateResponse(TransactionWebService TXnWebService) {
		
		// A non-numeric Status makes parseInt throw. parseResponse then sets 5034 and no
		// CaptureResponse is attached.
		CaptureResponse captureResponse = new CaptureResponse();
		if (status != null && status.trim().length() > 0) {
			captureResponse.setStatus(Integer.parseInt(status));
		}
		if (pgtr != null && pgtr.trim().length() > 0) {
			captureResponse.setMessage(pgtr);
			// A present PGTR turns a status of -1 into 0. For example, Status "-1" with a PGTR
			// reports 0, while Status "5" stays 5.
			if(captureResponse.getStatus()==-1){
			captureResponse.setStatus(0);
			}
		}

		TXnWebService.setCaptureResponse(captureResponse);
		
	}

	/**
	 * To Clear All Fields Used in Capture.
	 */
	private void clearFields() {
		// Must run after populateResponse, which reads these fields.
		status = null;
		pgtr = null;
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
	public TransactionWebService parseResponse(String resultXML,TransactionWebService TXnWebService) {
		synchronized (CaptureTransactionParser.class) {

		// Response XML Parser Implementation -- with Document Builder
		// instance.
		try {

			logger = SessionHolder.getInstance();
			logger.loadSession("CaptureEPOSEMVTransaction=> ");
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

						// If the factory rejects one feature, the empty catch skips the features
						// after it.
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
					// Merges adjacent text nodes so that displayNode sees a single text child for
					// leaf elements.
					root.normalize();

					 TXnWebService = displayNode(root, 0, TXnWebService);
					 populateResponse(TXnWebService);

					clearFields();

				} else {
					logger.appendText("JSON Parsing");

				}

			} else {
				logger.appendText("xmlString is null in parseString().");
			}

		} catch (Exception e) {

			 
			// TXnWebService must not be null here. pgtr and status are cleared so a later parse
			// does not report the values read before the exception.
			clearFields();
			TXnWebService.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in parseString() :: " + e);

		}

		logger.setText("EXITING=> parseString()");
		return TXnWebService;
		}

	}

}
