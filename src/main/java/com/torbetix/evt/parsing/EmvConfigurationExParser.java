/*
 * Reads one XML reply into a BatchResponse of named items and installs it on the context as its
 * status info. Like the sibling parsers, it is a lazily created singleton, so parses must not
 * overlap on it. Its status and files fields carry the result from the try block to the assembly
 * after it and are cleared before returning. When EVT XML is disabled or the input is blank,
 * parsing is skipped and only a log line is written.
 */
package com.torbetix.evt.parsing;

import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.util.Hex;
import com.torbetix.evt.webservice.response.BatchResponse;
import com.torbetix.evt.webservice.response.ItemDetail;
import com.torbetix.session.SessionHolder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the EFT configuration reply into the context's BatchResponse, in the form of the CTLS reply:
 * <code>&lt;EFTConfigurationResponse&gt;&lt;Status&gt;0&lt;/Status&gt;</code> and any number of
 * <code>&lt;RemoteKeyFiles&gt;&lt;fileName&gt;..&lt;/fileName&gt;&lt;fileValue&gt;HEX&lt;/fileValue&gt;&lt;/RemoteKeyFiles&gt;</code>.
 * Each file becomes one item, in document order, its hex value decoded to ISO-8859-1 text.
 */
public class EmvConfigurationExParser {

	public static EmvConfigurationExParser instance = null;

	private String status = null;
	private ItemDetail[] files = null;
	private SessionHolder logger = null;

	public static EmvConfigurationExParser getInstance() {
		if (!(instance instanceof EmvConfigurationExParser)) {
			instance = new EmvConfigurationExParser();
		}
		return instance;
	}

	/**
	 * Always gives the context a new BatchResponse; the items are set only for status 0. Any
	 * exception gives status -1 and mode 5034.
	 */
	public WebServiceContext parse(String xmlString, WebServiceContext context) {
		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("EFTConfigurationAction=> ");
			logger.setText("ENTERING=> parse()");
			XmlUtils utility = new XmlUtils();
			if (xmlString != null && xmlString.trim().length() > 0) {
				if (ServiceConfig.getInstance().isEvtXmlEnabled()) {
					Document document = utility.parseDocument(xmlString);
					NodeList responseNodes = document
							.getElementsByTagName("EFTConfigurationResponse");
					if (responseNodes.getLength() > 0) {
						Element response = (Element) responseNodes.item(0);
						status = utility.getElementText((Element) response
								.getElementsByTagName("Status").item(0));
						if (status.trim().equals("0")) {
							NodeList fileNodes = response.getElementsByTagName("RemoteKeyFiles");
							// The array is sized from the node count, so items[i] matches the i-th
							// RemoteKeyFiles in document order. With no files, status 0 still
							// gives an empty, non-null array.
							ItemDetail[] items = new ItemDetail[fileNodes.getLength()];
							for (int i = 0; i < items.length; i++) {
								Element file = (Element) fileNodes.item(i);
								items[i] = new ItemDetail();
								items[i].setName(utility.getElementText((Element) file
										.getElementsByTagName("fileName").item(0)));
								// ISO-8859-1 maps each decoded byte to the char of the same value,
								// so no byte is lost or replaced in the text.
								items[i].setValue(new String(Hex.decode(utility.getElementText(
										(Element) file.getElementsByTagName("fileValue").item(0))),
										"ISO-8859-1"));
							}
							// The field is assigned only after every file is read, so an exception
							// partway through never stores a partial array.
							files = items;
						} else {
							logger.appendText("status of EFTConfiguration :: " + status);
						}
					} else {
						logger.appendText("EFTConfigurationResponse is missing");
					}
				} else {
					logger.appendText("JSON Parsing");
				}
			} else {
				logger.appendText("xmlString is null in parse().");
			}
		} catch (Exception e) {
			status = "-1";
			files = null;
			context.setMode(5034);
			logger.setRaw("Exception in parse() :: " + e);
		}
		BatchResponse result = new BatchResponse();
		if (status != null && status.trim().length() > 0) {
			result.setStatus(XmlUtils.parseStatus(status));
		}
		// Null items are passed on as they are, for any status other than 0 and after a failure.
		result.setItems(files);
		context.setStatusInfo(result);
		status = null;
		files = null;
		logger.setText("EXITING=> parse()");
		return context;
	}
}
