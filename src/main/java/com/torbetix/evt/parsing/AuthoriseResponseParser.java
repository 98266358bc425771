package com.torbetix.evt.parsing;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.TransactionDetails;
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
 * Singleton parser. Values read from the XML are held in instance fields between displayNode and
 * populateResponse, and clearFields resets them after each parse, whether or not it threw.
 */
public class AuthoriseResponseParser {
	private static AuthoriseResponseParser instance = null;
	private DocumentBuilderFactory documentBuilderFactory;
	private Document document;

	private String authCode = null;
	private String authDecision = null;
	private String authId = null;
	private String authResponseCode = null;
	private String issuerAuthenticationData = null;
	private String issuerScriptData = null;
	private String status = null;

	private ServiceConfig serviceConfig = null;
	private SessionHolder logger = null;

	private AuthoriseResponseParser() {

	}

	/**
	 * The instanceof test is false only while instance is null, so the first call creates the
	 * parser and later calls return that same object.
	 */
	public static AuthoriseResponseParser getInstance() {
		if (!(instance instanceof AuthoriseResponseParser)) {
			instance = new AuthoriseResponseParser();
		}
		return instance;
	}

	/**
	 * This method is used to get the authorisation Operation XML, document is
	 * already parsed and it's element found. Find the elements by name and get
	 * the values. This method handles the XML elements recursively and stores
	 * the values found.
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
		logger.loadSession("AuthoriseEPOSEMVTransaction=> ");
		logger.setText("ENTERING=> displayNode()");

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			NodeList nl = node.getChildNodes();
			int nodesCount = nl.getLength();
			Node childNode = nl.item(0);
			// An element counts as a leaf only when its single child is a text node. The
			// nodesCount check runs first, so a null item(0) on an element with no children is
			// never dereferenced. Names are compared case-insensitively after trimming. If a name
			// occurs twice, the later value overwrites the earlier one.
			if (nodesCount == 1
					&& childNode.getNodeType() == Node.TEXT_NODE) {

				if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("AuthorisationId")) {
					authId = childNode.getNodeValue();
					logger.appendText("authID is :: " + authId);

				} else if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("AuthorisationDecision")) {
					authDecision = childNode.getNodeValue();
					logger.appendText("authDecision is :: " + authDecision);

				} else if (node.getNodeName() != null
						&& node.getNodeName()
								.trim()
								.equalsIgnoreCase("AuthorisationRespCode")) {
					authResponseCode = childNode.getNodeValue();
					logger.appendText("authResponseCode is :: "
							+ authResponseCode);

				} else if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("AuthorisationCode")) {
					// This value is not logged here. populateResponse passes it to
					// handleAuthCode, which splits it into fields.
					authCode = childNode.getNodeValue();

				} else if (node.getNodeName() != null
						&& node.getNodeName()
								.trim()
								.equalsIgnoreCase(
										"IssuerAuthenticationData")) {
					issuerAuthenticationData = childNode.getNodeValue();
					logger.appendText("issuerAuthenticationData is :: "
							+ issuerAuthenticationData);

				} else if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("IssuerScriptData")) {
					issuerScriptData = childNode.getNodeValue();
					logger.appendText("issuerScriptData is :: "
							+ issuerScriptData);

				} else if (node.getNodeName() != null
						&& node.getNodeName().trim()
								.equalsIgnoreCase("Status")) {
					status = childNode.getNodeValue();
					logger.appendText("status is :: " + status);

				}
			} else {

				for (int i = 0; i < nodesCount; i++) {
					displayNode(nl.item(i), tabLevel + 1, TXnWebService);
				}
			}
		} else if (node.getNodeValue().trim().length() != 0) {

		}
		logger.setText("EXITING=> displayNode()");
		return TXnWebService;

	}

	/**
	 * Splits authCode on '|'. Field 0 sets the receipt text and field 3 the cardholder. Other
	 * fields do not write to checkCardReg.
	 */
	private TransactionDetails handleAuthCode(String authCode,
			TransactionDetails checkCardReg) {
		logger = SessionHolder.getInstance();
		logger.loadSession("AuthoriseEPOSEMVTransaction=> ");
		logger.setText("ENTERING=> handleAuthCode()");

		if (authCode != null && authCode.trim().length() > 0 && checkCardReg != null) {

			// split drops trailing empty strings, so "R1|42||W9" gives four fields while "R1|42||"
			// gives only two, and then case 3 never runs.
			String sCards[] = authCode.split("\\|");
			long lAuthId = 0;
			String sCardToken = null;
			String sCardNumber = null;

			for (int i = 0; i < sCards.length; i++) {

				switch (i) {
				case 0:

					if (sCards[i] != null && sCards[i].trim().length() > 0) {
						checkCardReg.setReceiptText(sCards[i]);
						logger.appendText("authCode is :: " + sCards[i]);
					}

					break;
				case 1:
					// A non-numeric field 1 makes new Long throw NumberFormatException. The
					// exception reaches the catch in parseResponse, which sets status 5034.
					lAuthId = sCards[i] != null && !sCards[i].equals("") ? new Long(
							sCards[i]) : 0;
					if (lAuthId > 0) {
						sCardToken = String.valueOf(new Long(sCards[i]));
						if (sCardToken != null && sCardToken.length() > 0) {
						}
					}
					break;

				case 3:
					if (sCards[i] != null
							&& sCards[i].trim().length() > 0) {
						checkCardReg.setCardholder(sCards[i]);

						// serviceConfig is assigned in parseResponse before this runs; calling
						// this method any other way leaves it null.
						if(serviceConfig.isEvtLogMasked() == true){
							logger.appendText("merchantSubWalletRef is :: " + maskValue(sCards[i]));
						}
						else{
							logger.appendText("merchantSubWalletRef is :: " + sCards[i]);
						}
						

					}
					break;
				case 4:

					if (sCards[i] != null && !sCards[i].equals("")) {
						String sPartialCardNumber[] = sCards[i].split("\\;");
						for (int j = 0; j < sPartialCardNumber.length; j++) {

							if (j == 0) {
								sCards[i] = sPartialCardNumber[j];
							}
							if (j == 1) {
								sCardNumber = sPartialCardNumber[j];
								if (sCardNumber != null
										&& !sCardNumber.equals("")) {
								}
							} else if (j == 2) {
								sCardNumber = sPartialCardNumber[j];
								if (sCardNumber != null
										&& !sCardNumber.equals("")) {
								}

							}

						}

					}
					break;

				}
			}

		}
		logger.setText("EXITING=> handleAuthCode()");
		return checkCardReg;
	}

	// Masks all but the last four characters of the value
	private String maskValue(String ppid) {
		String maskPPID = "";
		if (ppid != null && ppid.trim().length() > 0) {
			char[] chArr = ppid.toCharArray();
			for (int i = 0; i < ppid.length(); i++) {
				if (i < ppid.length() - 4)
					maskPPID += "X";
				else
					maskPPID += chArr[i];
			}
		} // end of if
		return maskPPID;
	}

	/**
	 * Builds a new TransactionDetails from the fields collected by displayNode. A non-numeric
	 * Status or AuthorisationDecision makes Integer.parseInt throw, and then no authorisation
	 * response is set.
	 */
	private void populateResponse(TransactionWebService TXnWebService) {
		TransactionDetails authSaleResponse = new TransactionDetails();
		if (status != null && status.trim().length() > 0) {
			authSaleResponse.setStatusCode(Integer.parseInt(status));
		}
		if (authId != null && authId.trim().length() > 0) {
			authSaleResponse.setReference(authId);
		}
		if (authResponseCode != null && authResponseCode.trim().length() > 0) {
			authSaleResponse.setMessage(authResponseCode);
		}
		if (issuerScriptData != null && issuerScriptData.trim().length() > 0) {
			authSaleResponse.setExpiry(issuerScriptData);
		}
		// Passing the value through Integer normalises it, so "007" is stored as "7". A present
		// decision also turns a status of -1 into 0.
		if (authDecision != null && authDecision.trim().length() > 0) {
			authSaleResponse.setAuthCode(String.valueOf(Integer
					.parseInt(authDecision)));
			if (authSaleResponse.getStatusCode()==-1) {
				authSaleResponse.setStatusCode(0);
			}
		}

		if (issuerAuthenticationData != null
				&& issuerAuthenticationData.trim().length() > 0) {
			authSaleResponse.setCardNumber(issuerAuthenticationData);
		}

		if (authCode != null && authCode.trim().length() > 0) {

			authSaleResponse = handleAuthCode(authCode, authSaleResponse);
		}

		TXnWebService.setAuthorisationResponse(authSaleResponse);
	}

	/**
	 * To Clear All Fields Used in Authorisation.
	 */
	private void clearFields() {

		// Must run after populateResponse, since that method reads these fields. serviceConfig and
		// logger are left as they are.
		status = null;
		authId = null;
		authResponseCode = null;
		issuerAuthenticationData = null;
		authDecision = null;
		issuerScriptData = null;
		authCode = null;

	}// end of Clear method

	

	/**
	 * Returns the given object unchanged when the XML is null or blank, or when isEvtXmlEnabled is
	 * false. Any exception during parsing or population sets web service status 5034, so
	 * TXnWebService must not be null.
	 */
	public TransactionWebService parseResponse(String resultXML,
			 TransactionWebService TXnWebService) {

		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("AuthoriseEPOSEMVTransaction=> ");
			logger.setText("ENTERING=> parseString()");
			if (resultXML != null && resultXML.trim().length() > 0) {

				logger.appendText("xmlString is not null");
				serviceConfig = ServiceConfig.getInstance();
				

				if (serviceConfig.isEvtXmlEnabled()) {
					logger.appendText("Going to do XML Parsing");
					documentBuilderFactory = DocumentBuilderFactory
							.newInstance();

					/* Set the features in Factory object */
					try {

						// The features turn on secure processing and refuse DOCTYPE and external
						// entities. If the factory rejects one feature, the empty catch skips
						// every feature listed after it.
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
					// normalize merges adjacent text nodes, so that displayNode sees a single
					// text child for leaf elements.
					root.normalize();

					// displayNode returns the same object it is given. The parsed values reach
					// the response only through the fields.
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

			clearFields();
			TXnWebService.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in parseString() :: " + e);
		}

		logger.setText("EXITING=> parseString()");
		return TXnWebService;

	}

}
