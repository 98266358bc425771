/*
 * Reads one XML reply into a TransactionFlags and installs it on the context. The parser is a
 * lazily created singleton whose status and flags fields hold the result only within one parse
 * call and are reset before it returns, so calls must not overlap. Parsing happens only when the
 * service config enables EVT XML. When it is disabled, and for blank input, a missing response
 * element or a non-zero status, the flags keep their defaults and only a log line is written.
 */
package com.torbetix.evt.parsing;

import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.response.TransactionFlags;
import com.torbetix.session.SessionHolder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the EFT dataset status reply into the context's TransactionFlags:
 * <code>&lt;EFTDatasetStatusExResponse&gt;&lt;Status&gt;0&lt;/Status&gt;&lt;ServerDateTime&gt;..&lt;/ServerDateTime&gt;</code>
 * and the flags AcquirerDataSetUpdate (signatureRequired), IssuerDataSetUpdate (pinRequired),
 * MerchantDataSetUpdate (offline), EMVConfigurationUpdate (refunded) and ManualEntry (captured),
 * each true only for the text "true". The server date and time goes to the message.
 */
public class EftDatasetStatusParser {

	public static EftDatasetStatusParser instance = null;

	private TransactionFlags flags = null;
	private String status = null;
	private SessionHolder logger = null;

	public static EftDatasetStatusParser getInstance() {
		// instanceof is false for null, so the instance is created on first use and reused
		// afterwards.
		if (!(instance instanceof EftDatasetStatusParser)) {
			instance = new EftDatasetStatusParser();
		}
		return instance;
	}

	/**
	 * Always gives the context a new TransactionFlags. Any exception gives status -1 and mode 5034.
	 */
	public WebServiceContext parse(String xmlString, WebServiceContext context) {
		// The flags are created before the try, so even an exception leaves a new default flags
		// object to install.
		flags = new TransactionFlags();
		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("EFTDatasetStatusExAction=> ");
			logger.setText("ENTERING=> parse()");
			XmlUtils utility = new XmlUtils();
			if (xmlString != null && xmlString.trim().length() > 0) {
				if (ServiceConfig.getInstance().isEvtXmlEnabled()) {
					Document document = utility.parseDocument(xmlString);
					NodeList responseNodes = document
							.getElementsByTagName("EFTDatasetStatusExResponse");
					if (responseNodes.getLength() > 0) {
						Element response = (Element) responseNodes.item(0);
						// getElementsByTagName searches all descendants, so the first Status in
						// document order is used even if it is nested deeper.
						status = utility.getElementText((Element) response
								.getElementsByTagName("Status").item(0));
						if (status.trim().equals("0")) {
							flags.setMessage(utility.getElementText((Element) response
									.getElementsByTagName("ServerDateTime").item(0)));
							flags.setSignatureRequired(flag(utility, response, "AcquirerDataSetUpdate"));
							flags.setPinRequired(flag(utility, response, "IssuerDataSetUpdate"));
							flags.setOffline(flag(utility, response, "MerchantDataSetUpdate"));
							flags.setRefunded(flag(utility, response, "EMVConfigurationUpdate"));
							flags.setCaptured(flag(utility, response, "ManualEntry"));
						} else {
							logger.appendText("status of EFTDatasetStatusEx :: " + status);
						}
					} else {
						logger.appendText("EFTDatasetStatusExResponse is missing");
					}
				} else {
					logger.appendText("JSON Parsing");
				}
			} else {
				logger.appendText("xmlString is null in parse().");
			}
		} catch (Exception e) {
			status = "-1";
			// The status set just above is turned into the flags' status below, so a failure shows
			// both there and in the context's mode.
			context.setMode(5034);
			logger.setRaw("Exception in parse() :: " + e);
		}
		// A null or blank status (blank input, XML disabled or no response element) leaves the
		// flags' status at its default; after an exception it is -1.
		if (status != null && status.trim().length() > 0) {
			flags.setStatus(XmlUtils.parseStatus(status));
		}
		context.setResponseHeader(flags);
		// The fields are cleared so the next call on this shared instance starts from nothing.
		flags = null;
		status = null;
		logger.setText("EXITING=> parse()");
		return context;
	}

	private boolean flag(XmlUtils utility, Element response, String name) {
		NodeList nodes = response.getElementsByTagName(name);
		// An absent or empty element counts as false without calling readBoolean; for example,
		// <ManualEntry/> gives captured false.
		return nodes.getLength() > 0 && nodes.item(0).hasChildNodes()
				&& utility.readBoolean((Element) nodes.item(0));
	}
}
