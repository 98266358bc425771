/*
 * Turns an XML key-change reply into a ReceiptResponse stored as the context's settlement.
 * parseString reads Status, errorCode and errorReason from MobileKeyChangeResponse and, when the
 * status is "0", gathers each RemoteKeyFiles entry into keyFileMap, hex-decoding two fixed file
 * names. populateResponse copies these values across and calls buildKeyFiles to turn the map into
 * ItemDetail entries, after which reset clears the shared instance's fields. buildKeyFiles relies
 * on fileIndex being -1 on entry, which reset restores. An exception still yields a response, with
 * status "-1" and mode 5034.
 */
package com.torbetix.evt.parsing;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torbetix.session.SessionHolder;
import com.torbetix.evt.util.Hex;
import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.response.ItemDetail;
import com.torbetix.evt.webservice.response.ReceiptResponse;

public class KeyChangeParser
{
	private DocumentBuilderFactory factory;

	private Document document;

	private String status = null;
	private String keyChangeCode = null;
	private String keyChangeReason = null;

	private ItemDetail[] keyFiles = null;
	/**
	 * Maps file name to content; a later entry with the same name replaces an earlier one, and
	 * Hashtable iteration order, not document order, decides the order of the items.
	 */
	private Hashtable <String , String>keyFileMap = null;
	private ServiceConfig serviceConfig = null;
	/**
	 * Index of the last filled slot of keyFiles; it starts at -1 so the first pre-increment writes
	 * slot 0.
	 */
	private int fileIndex = -1;
	private SessionHolder logger = null;

	public static KeyChangeParser instance = null;

	/**
	 * singleton design pattern implementation * @return a single instance of
	 * KeyChangeParser
	 */
	public static KeyChangeParser getInstance()
	{
		if (!(instance instanceof KeyChangeParser))
			instance = new KeyChangeParser();
		return instance;
	}

	/**
	 * Populate Key Change Detail Response on the context
	 */
	private void populateResponse(WebServiceContext pContext)
	{
		ReceiptResponse keyChangeDetailResponse = new ReceiptResponse();

		if ((status != null) && (status.trim().length() > 0))
		{
			keyChangeDetailResponse.setStatus(XmlUtils.parseStatus(status));
		}
		if ((keyChangeCode != null) && (keyChangeCode.trim().length() > 0))
		{
			keyChangeDetailResponse.setReference(keyChangeCode);
		}
		if ((keyChangeReason != null)
				&& (keyChangeReason.trim().length() > 0))
		{
			keyChangeDetailResponse.setAuthCode(keyChangeReason);
		}
		// Items are set only when at least one file was stored, so a non-zero status yields none.
		if (keyFileMap != null && !keyFileMap.isEmpty()) {
			keyChangeDetailResponse.setItems(buildKeyFiles(keyFileMap));
		}
		pContext.setSettlement(keyChangeDetailResponse);
	}

	private ItemDetail[] buildKeyFiles(Hashtable<String , String> keyFileMap)
	{
		Set<String> fileName = null;
		Iterator<String> keys = null;
		String tempfileName = null;
		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("KeyChangeAction=> ");

			logger.setText("ENTERING=> ConfigurationFile()");
			if (keyFileMap != null && keyFileMap.size() > 0) {
				fileName = keyFileMap.keySet();
				// The array is sized to the key count. For example, two entries give length 2, and
				// fileIndex moves from -1 to 0 to 1, filling every slot.
				keyFiles = new ItemDetail[fileName.size()];
				 keys = fileName.iterator();
				// iterating over keys only
				while (keys.hasNext()) {
					tempfileName = keys.next();
					fileIndex++;
					keyFiles[fileIndex] = new ItemDetail();
					keyFiles[fileIndex].setName(tempfileName);
					keyFiles[fileIndex].setValue(keyFileMap.get(tempfileName));
				}
			}else{
				// Kept at -1 on the empty and failure paths so the next call starts at slot 0.
				fileIndex = -1;
				logger.appendText("HashTable is null or 0 size in keyChange::");
			}
		} catch (Exception e) {
			fileIndex = -1;
			logger.setRaw("exception is "+e);
		}
		logger.setText("EXITING=> ConfigurationFile()");
		return keyFiles;
	}
	/**
	 * Reset Fields * @return void
	 */
	private void reset()
	{
		this.status = null;
		this.keyChangeCode = null;
		this.keyChangeReason = null;
		this.keyFiles = null;
		this.fileIndex=-1;
		// Clears the map in place; ItemDetail entries already built keep their own name and value
		// references, and the next parseString creates a new map.
		this.keyFileMap.clear();
	}

	/**
	 * Parses the key change response String * @return the context holding
	 * the parsed response
	 */
	public WebServiceContext parseString(String xmlString,
			WebServiceContext pContext)
	{
		int fileCount = 0;
		NodeList fileNameNodeList = null;
		NodeList fileValueNodeList = null;

		String fileValue = null;
		String fileName = null;
		
		try {

			logger = SessionHolder.getInstance();
			logger.loadSession("KeyChangeAction=> ");
			logger.setText("ENTERING=> parseString()");
			fileValue ="";
			XmlUtils xmlUtils = new XmlUtils();
			keyFileMap = new Hashtable<String , String>();
			if (xmlString != null && xmlString.trim().length() > 0) {
				logger.appendText("xmlString is not null");
				serviceConfig = ServiceConfig.getInstance();
				if (serviceConfig.isEvtXmlEnabled()) {
					logger.appendText("Going to do XML Parsing");
					/*
					 * Get the DOM Builder Factory
					 */
					factory = DocumentBuilderFactory.newInstance();
					/*
					 * hardening: enable the following XML parser security
					 * properties
					 */
					try
					{
						factory.setFeature(
								"http://javax.xml.XMLConstants/feature/secure-processing",
								true);
						factory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
						factory.setFeature(
								"http://xml.org/sax/features/external-general-entities",
								false);
						factory.setFeature(
								"http://xml.org/sax/features/external-parameter-entities",
								false);
					} catch (Exception e)
					{}

					/* Get the DOM Builder */
					DocumentBuilder builder = factory.newDocumentBuilder();

					/* Load and Parse the DOM */
					InputSource source = new InputSource();
					source.setCharacterStream(new StringReader(xmlString));
					document = builder.parse(source);

					NodeList mobileKeyChangeResponseList = document
							.getElementsByTagName("MobileKeyChangeResponse");					
					NodeList keyRemoteKeyFileNodeList = document
							.getElementsByTagName("RemoteKeyFiles");
					if (mobileKeyChangeResponseList  != null) 
					{						
						// Counted over the whole document, not per response element.
						fileCount = keyRemoteKeyFileNodeList.getLength();
						for (int responseCount = 0; responseCount < mobileKeyChangeResponseList.getLength(); responseCount++) { 
							Element mobileKeyChangeElement = (Element) mobileKeyChangeResponseList.item(responseCount);
							NodeList statusNodeList = mobileKeyChangeElement.getElementsByTagName("Status");
							// Each response element overwrites status, code and reason, so the
							// last one wins.
							status = xmlUtils.getElementText((Element) statusNodeList.item(0));
							NodeList errorCodeNodeList = mobileKeyChangeElement.getElementsByTagName("errorCode");
							keyChangeCode = xmlUtils.getElementText((Element) errorCodeNodeList.item(0));
							NodeList  errorReasonNodeList = mobileKeyChangeElement.getElementsByTagName("errorReason");
							keyChangeReason = xmlUtils.getElementText((Element) errorReasonNodeList.item(0));
						}

						if((status!=null) && status.trim().length() > 0 && status.trim().equalsIgnoreCase("0"))
						{
							if (fileCount > 0) {
								// fileName and fileValue live outside the loop, so an entry
								// missing one of these elements reuses the previous entry's value;
								// both start as "".
								fileName="";
								for (int i = 0; i < fileCount; i++) {
									Element fileNameFiles = (Element) keyRemoteKeyFileNodeList.item(i);
									fileNameNodeList = fileNameFiles.getElementsByTagName("fileName");
									if(fileNameNodeList!=null)
									{
										if(fileNameNodeList.getLength()>0)
										{
											Element fileNameElement = (Element) fileNameNodeList.item(0);
											fileName = xmlUtils.getElementText(fileNameElement);
											if(fileName!=null)
											{
												logger.appendText("FileName is :::: "+fileName);
											}
										}
									}
									fileValueNodeList = fileNameFiles.getElementsByTagName("fileValue");
									if(fileValueNodeList!=null)
									{
										if(fileValueNodeList.getLength()>0)
										{
											Element fileValuesElement = (Element) fileValueNodeList.item(0);
											fileValue = xmlUtils.getElementText(fileValuesElement);
										}
									}
									// Names compare ignoring case but are stored under the fixed
									// spelling, so "hsm.CRT" becomes "HSM.crt". The two .rsa names
									// carry hex text that is decoded to bytes and rebuilt with
									// ISO-8859-1, which maps each byte 0–255 to one char, so no
									// byte is lost.
									if(fileName.equalsIgnoreCase("HSM.crt")) { 

										keyFileMap.put("HSM.crt", fileValue);

									}else if(fileName.equalsIgnoreCase("kbpk-0001.rsa")){

										byte[] d1 = Hex.decode(fileValue);

										keyFileMap.put("kbpk-0001.rsa", new String(d1, "ISO-8859-1"));

									}else if(fileName.equalsIgnoreCase("kbpk-0001.rsa.sig")){

										byte[] d3 = Hex.decode(fileValue);
										keyFileMap.put("kbpk-0001.rsa.sig", new String(d3, "ISO-8859-1"));
									}
									else {
										// Any other name is stored with its original spelling and
										// undecoded value.
										keyFileMap.put(fileName, fileValue);
									}
								}
							}
						} else {
							logger.appendText("status of keyChangeAction() :: " + status);
						}


					} else {
						logger.appendText("statusNode is null in parseString().");
					}					
				}else{
					logger.appendText("JSON Parsing");
				}
			} else {
				logger.appendText("xmlString is null in parseString().");
			}
		} catch (Exception ex) {
			// Overwrites any status already read, so a failure after a "0" status still reports
			// -1.
			status = "-1";
			pContext.setMode(5034);
			logger.setRaw("Exception in parseString() :: " + ex);
		}

		// Must precede reset, which nulls the fields and empties the map read here.
		populateResponse(pContext);

		reset();

		logger.setText("EXITING=> parseString()");
		return pContext;
	}
}
