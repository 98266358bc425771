package com.torbetix.evt.parsing;

import com.torbetix.evt.util.Hex;
import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.response.ItemDetail;
import com.torbetix.evt.webservice.response.ItemsResponse;
import com.torbetix.session.SessionHolder;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Singleton. configMap, configItems, itemCount and status persist across calls, and clearFields
 * resets them at the end of every parseResponse.
 */
public class CtlsConfigurationParser {

	
	public static CtlsConfigurationParser instance = null;

	private DocumentBuilderFactory documentBuilderFactory;
	private Document document;
	private String status = null;
	private ItemDetail[] configItems = null;
	private Hashtable<String, String> configMap = null;
	private ServiceConfig serviceConfig = null;
	private int itemCount = -1;
	private SessionHolder logger = null;

	// Singleton Instance
	public static CtlsConfigurationParser getInstance() {

		if (!(instance instanceof CtlsConfigurationParser)) {
			instance = new CtlsConfigurationParser();
		}

		return instance;

	}// End of getInstance Method

	/**
	 * This method is used to Store the Settings Items in setting array and
	 * itemsresponse object
	 * @param context --> the web service context to fill
	 * */
	private void populateResponse(WebServiceContext context) {

		// A new ItemsResponse is built on every call. The status is left unset when status is null
		// or blank, and the items when the map is empty. A non-numeric status is reported as -1.
		ItemsResponse itemsResponse = new ItemsResponse();
		if (status != null && status.trim().length() > 0) {
			itemsResponse.setStatus(XmlUtils.parseStatus(status));
		}

		if (configMap != null && !configMap.isEmpty()) {
			itemsResponse.setItems(buildConfigItems(configMap));
		}

		context.setTransactionInfo(itemsResponse);

	}

	/**
	 * This method is used to Build and return the Settings Items array
	 * @param configMap --> Hashtable to Fetch Key and Value
	 * */
	private ItemDetail[] buildConfigItems(Hashtable<String, String> configMap) {

		try {

			logger = SessionHolder.getInstance();
			logger.loadSession("CTLSEMVConfigurationAction=> ");

			logger.setText("ENTERING=> ConfigurationFile()");

			if (configMap != null && configMap.size() > 0) {

				Set<String> keys = configMap.keySet();
				// Sized to the key count. Item order follows Hashtable iteration, not the order in
				// the document.
				configItems = new ItemDetail[keys.size()];
				for (String key : keys) {
					// Relies on itemCount being -1 on entry, which clearFields guarantees. With
					// three keys the items go to indices 0, 1 and 2, and itemCount ends at 2.
					itemCount++;
					configItems[itemCount] = new ItemDetail();
					configItems[itemCount].setName(key);
					configItems[itemCount].setValue(configMap.get(key));
				}

			} else {
				itemCount = -1;
				logger.appendText("HashTable is null or 0 size in CtlsemvConfiguration::");
			}

		} catch (Exception e) {

			itemCount = -1;
			logger.setRaw("exception is " + e);

		}

		logger.setText("EXITING=> ConfigurationFile()");
		return configItems;

	}

	/**
	 * To Clear All Fields Used in Parsing.
	 */
	private void clearFields() {

		status = null;
		configItems = null;
		itemCount = -1;
		// configMap is non-null here because parseResponse creates it near the start of every
		// call.
		configMap.clear();

	}// end of Clear method

	/**
	 * To parse the Response
	 * @param resultXML --> Webservice response string in XML/JSON format
	 * @param context --> the web service context to fill
	 * */
	public WebServiceContext parseResponse(String resultXML,
			WebServiceContext context) {

		try {

			logger = SessionHolder.getInstance();
			logger.loadSession("CTLSEMVConfigurationAction=> ");

			logger.setText("ENTERING=> parseString()");

			// A new configMap is created on every call, so keys from an earlier response never
			// carry over.
			String sKeyName = "";
			String sKeyValue = "";
			// For XML Parsing

			XmlUtils xmlUtils = new XmlUtils();
			//This hashtable is to store the retrieved unpacked ctls file and will be used to build the setting items in populate response
			configMap = new Hashtable<String, String>();

			if (resultXML != null && resultXML.trim().length() > 0) {

				logger.appendText("xmlString is not null");
				serviceConfig = ServiceConfig.getInstance();

				if (serviceConfig.isEvtXmlEnabled()) {
					logger.appendText("Going to do XML Parsing");
					documentBuilderFactory = DocumentBuilderFactory
							.newInstance();

					/* Set the features in Factory object */
					try {

						// Refuses DOCTYPE and external entities. If the factory rejects one
						// feature, the empty catch skips the features after it.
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

					// For using DOM Parsing Logic
					NodeList ctlsResponseNode = document
							.getElementsByTagName("MobileCTLSEMVConfigurationResponse");

					//Retrieve the Key and value available in the XML (RemoteKeyFiles tag)
					NodeList remoteKeyFiles = document
							.getElementsByTagName("RemoteKeyFiles");

					int intRemoteKeyFileLength = 0;

					if (ctlsResponseNode != null) {

						intRemoteKeyFileLength = remoteKeyFiles.getLength();

						// With several response elements, the Status of the last one wins.
						for (int n = 0; n < ctlsResponseNode.getLength(); n++) {

							Element ctlsResponseElement = (Element) ctlsResponseNode
									.item(n);
							NodeList statusNode = ctlsResponseElement
									.getElementsByTagName("Status");
							Element statusElement = (Element) statusNode
									.item(0);
							status = xmlUtils.getElementText(statusElement);
						}

						// Key files are read only when Status is exactly "0" after trimming. Any
						// other status just gets logged.
						if (status != null && status.trim().length() > 0
								&& status.trim().equalsIgnoreCase("0")) {
							if (intRemoteKeyFileLength > 0) {

								// Get the Key Name and Value and store in a
								// Hashtable variable configMap
								for (int j = 0; j < intRemoteKeyFileLength; j++) {
									Element remoteKeyFileElement = (Element) remoteKeyFiles
											.item(j);

									NodeList fileNameElementList = remoteKeyFileElement
											.getElementsByTagName("fileName");
									if (fileNameElementList != null
											&& fileNameElementList.getLength() > 0) {
										Element sKeyNameElement = (Element) fileNameElementList
												.item(0);
										sKeyName = xmlUtils
												.getElementText(sKeyNameElement);
										if (sKeyName != null) {
											logger.appendText("FileName is :::: "
													+ sKeyName);
										}

									}

									NodeList fileValueElementList = remoteKeyFileElement
											.getElementsByTagName("fileValue");
									if (fileValueElementList != null
											&& fileValueElementList.getLength() > 0) {
										Element sKeyValueElement = (Element) fileValueElementList
												.item(0);
										sKeyValue = xmlUtils
												.getElementText(sKeyValueElement);
										
									}
									
									//The file value is a hex string; convert it to a byte array and then to a string
									byte[] byteConfig = Hex.decode(sKeyValue);
									// ISO-8859-1 maps each byte to the character with the same
									// code, 0 to 255, so every decoded byte survives one to one.
									// For example, byte 0xFF becomes U+00FF. A repeated fileName
									// overwrites the earlier value.
									configMap.put(sKeyName, new String(byteConfig,"ISO-8859-1"));
								}

							}

						} else {
							logger.appendText("status of CTLSEMVConfigurationAction() :: "
									+ status);
						}

					} else {
						logger.appendText("statusNode is null in parseString().");
					}

				} else {

					logger.appendText("JSON Parsing");

				}

			} else {
				logger.appendText("xmlString is null in parseString().");
			}

		} catch (Exception e) {

			// "-1" makes populateResponse report status -1 to the caller.
			status = "-1";
			context.setMode(5034);		
			logger.setRaw("Exception in parseString() :: " + e);
			
		}		
		
		// Runs after both success and failure, so the context always receives a fresh
		// ItemsResponse and the fields are always reset.
		populateResponse(context);
		clearFields();
		logger.setText("EXITING=> parseString()");
		return context;

	}

}
