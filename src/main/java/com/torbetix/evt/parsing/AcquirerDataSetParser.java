/*
 * Turns an XML acquirer data set response into a StatusResult stored on the caller's
 * WebServiceContext. parseString reads the Status element and, only when it is "0", builds one
 * TransactionDetails per EFTAcquirerDataSet element, each optionally carrying an Options object
 * filled from boolean tags, and collects them in a TransactionDetailsList. applyResult then copies
 * the status and list into a new StatusResult on the context, and reset clears the per-call
 * fields. Intermediate values live in fields of the one instance getInstance hands out, from the
 * start of parseString until reset.
 */
package com.torbetix.evt.parsing;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.payload.Options;
import com.torbetix.evt.webservice.payload.TransactionDetails;
import com.torbetix.evt.webservice.payload.TransactionDetailsList;
import com.torbetix.evt.webservice.response.StatusResult;
import com.torbetix.session.SessionHolder;

/**
 * This class parses the xml string and sets the application
 * status to <code>StatusResult</code> and the response parameters to
 * <code>WebServiceContext</code>
 */

public class AcquirerDataSetParser {

	/**
	 * Public and writable, so getInstance creates a new parser whenever this holds null.
	 */
	public static AcquirerDataSetParser instance = null;

	/**
	 * Raw Status text of the current parse; applyResult converts it and reset clears it.
	 */
	private String status = null;

	private TransactionDetails[] dataSets = null;
	private TransactionDetailsList result = null;
	private Options commonData = null;
	private ServiceConfig webService = null;
	/**
	 * Reassigned on every parseString call and not cleared by reset.
	 */
	private SessionHolder logger = null;

	private DocumentBuilderFactory factory;
	/**
	 * Keeps the last parsed DOM after parseString returns, since reset does not clear it.
	 */
	private Document document;

	public static AcquirerDataSetParser getInstance() {
		// instanceof is false for null, so this works as a null check: the first call creates the
		// parser and later calls return that same object.
		if (!(instance instanceof AcquirerDataSetParser)) {
			instance = new AcquirerDataSetParser();
		}

		return instance;
	}

	/**
	 * A blank status leaves the StatusResult status unset. A non-numeric status is reported as
	 * -1.
	 */
	private void applyResult(WebServiceContext ctx) {
		// Built fresh each call, so the context never receives a StatusResult object left from an
		// earlier parse.
		StatusResult app = new StatusResult();

		if (this.status != null && this.status.trim().length() > 0) {
			app.setStatus(XmlUtils.parseStatus(this.status));
		}

		// When parsing was skipped, or failed after the list was created, the payload is an empty
		// TransactionDetailsList rather than null.
		if (this.result != null) {
			app.setPayload(this.result);
		}

		// Overwrites the refund-result slot, replacing any StatusResult placed there earlier, for
		// example by a fallback.
		ctx.setRefundResult(app);
	}

	/**
	 * document, factory, webService and logger are left in place.
	 */
	private void reset() {
		status = null;
		result = null;
		dataSets = null;
		commonData = null;
	}

	/**
	 * ctx must be non-null, because applyResult dereferences it outside the try. For example, a
	 * blank xmlString only logs, and the context receives a StatusResult with no status and an
	 * empty payload.
	 */
	public WebServiceContext parseString(String xmlString,
			WebServiceContext ctx) {

		Element tagElement = null;
		int dataSetCount = 0;

		NodeList statusNodes = null;
		NodeList dataSetResponseNodes = null;
		NodeList dataSetNodes = null;

		NodeList objNodelist = null;

		XmlUtils parserUtilityClass = null;

		try {

			// Fetched first in the try so the catch block can log any later failure through it.
			logger = SessionHolder.getInstance();
			logger.loadSession("AcquirerDataSetAction=> ");
			logger.setText("ENTERING=> parseString()");

			parserUtilityClass = new XmlUtils();

			// Created before the blank-input and XML-mode checks, so every path that reaches
			// applyResult has a list to report, even one without items.
			result = new TransactionDetailsList();

			if (xmlString != null && xmlString.trim().length() > 0) {
				logger.appendText("xmlString is not null");

				this.webService = ServiceConfig.getInstance();

				// With XML parsing disabled the method only logs, leaving status null and the list
				// empty, so applyResult sets no status.
				if (this.webService.isEvtXmlEnabled())
				{
					logger.appendText("Going to do XML Parsing");

					factory = DocumentBuilderFactory.newInstance();
					// disable DTDs and external entities
					try
					{
						factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch(Exception ex)
					{
						// feature not supported by this parser; continue without it
					}
					// The string is read as a character stream, so the encoding declared in the
					// XML plays no part; malformed XML throws here and goes to the outer catch.
					DocumentBuilder docBuilder = factory.newDocumentBuilder();
					InputSource inputSource = new InputSource();
					inputSource.setCharacterStream(new StringReader(xmlString));
					document = docBuilder.parse(inputSource);

					// getElementsByTagName searches the whole document at any depth, so data sets
					// are found even outside a MobileEFTAcquirerDataSetResponse element.
					dataSetResponseNodes = document
							.getElementsByTagName("MobileEFTAcquirerDataSetResponse");
					dataSetNodes = document.getElementsByTagName("EFTAcquirerDataSet");  
					
					
					if (dataSetResponseNodes != null) {
						dataSetCount = dataSetNodes.getLength();
						// Each response element overwrites status, so with several of them the
						// Status of the last one decides; with none, status stays null and only
						// the log line below records it.
						for (int i = 0; i < dataSetResponseNodes.getLength(); i++) {

							statusNodes = ((Element) dataSetResponseNodes.item(i))
									.getElementsByTagName("Status");
							this.status = parserUtilityClass
									.getElementText(((Element) statusNodes.item(0)));
						}
						// Only "0" after trimming, such as " 0 ", leads to data set parsing; "00"
						// or "1" only logs, yet applyResult still reports that status.
						if (this.status != null && this.status.trim().length() > 0 && this.status.trim().equalsIgnoreCase("0"))
						{
							// With status "0" but no EFTAcquirerDataSet elements, setItems is
							// never called and the payload stays an empty list.
							if(dataSetCount > 0)
							{
								dataSets = new TransactionDetails[dataSetCount];

								for(int i=0; i < dataSetCount; i++)
								{

									 Element datasetTagList = (Element)dataSetNodes.item(i);
									 dataSets[i] = new TransactionDetails();

									 // Each lookup searches all descendants of the data set,
									 // including those inside EFTCommonDataSet, and takes the
									 // first match in document order; a missing tag leaves that
									 // TransactionDetails field at its default.
									 objNodelist = datasetTagList.getElementsByTagName("Code");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 // The tag-to-setter pairing is fixed here and below, for
										 // example Code to setTransactionId and MerchantId to
										 // setOrderCode, so a change to either side needs the
										 // other changed to match.
										 dataSets[i].setTransactionId((parserUtilityClass.getElementText(tagElement)));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("Name");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setMerchantCode((parserUtilityClass.getElementText(tagElement)));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("MerchantId");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setOrderCode((parserUtilityClass.getElementText(tagElement)));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("RefPhone1");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setDescription((parserUtilityClass.getElementText(tagElement)));
									 }
									 objNodelist = datasetTagList.getElementsByTagName("RefPhone2");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setAuthCode((parserUtilityClass.getElementText(tagElement)));
									 }
									 objNodelist = datasetTagList.getElementsByTagName("NUA1");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setResponseCode((parserUtilityClass.getElementText(tagElement)));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("NUA2");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setMessage((parserUtilityClass.getElementText(tagElement)));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("FloorLimit");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 // Integer.parseInt accepts only an optional sign and
										 // digits: "1500" gives 1500, but "15.00" or empty text
										 // throws NumberFormatException, which ends the whole
										 // parse in the catch with status "-1" and no items set,
										 // even for data sets already read.
										 dataSets[i].setIndex(Integer.parseInt((parserUtilityClass.getElementText(tagElement))));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("CeilingLimit");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setCount(Integer.parseInt((parserUtilityClass.getElementText(tagElement))));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("OffCount");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setTotal(Integer.parseInt((parserUtilityClass.getElementText(tagElement))));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("CashCL");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setRetries(Integer.parseInt((parserUtilityClass.getElementText(tagElement))));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("CashPreCommFL");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setLimit(Integer.parseInt((parserUtilityClass.getElementText(tagElement))));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("PreCommFL");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setOffset(Integer.parseInt((parserUtilityClass.getElementText(tagElement))));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("CVM");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 tagElement = (Element)objNodelist.item((0));
										 dataSets[i].setNote((parserUtilityClass.getElementText(tagElement)));
									 }

									 objNodelist = datasetTagList.getElementsByTagName("EFTCommonDataSet");
									 if(objNodelist != null && objNodelist.getLength() > 0)
									 {
										 // The count is captured before the loop because
										 // objNodelist is reassigned inside it.
										 int commonDFS = objNodelist.getLength();

										 // A new Options object for each data set that has an
										 // EFTCommonDataSet; a data set without one gets no
										 // details set.
										 commonData = new Options();

										 // Each pass reads the first matching tag under the whole
										 // data set element into this one Options object, so
										 // further passes set the same values again.
										 for(int j=0; j < commonDFS; j++)
										 {
											 objNodelist = datasetTagList.getElementsByTagName("KeyedFallbk");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setAllowPartial((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("KeyedCNP");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setAllowRefund((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("PWCB");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setAllowCapture((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("Refund");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setRequireCvv((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("Sale");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setThreeDSecure((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("KeyedOn");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setSendEmail((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("OffAuth");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setSendSms((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("ForcedCap");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setTestMode((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("PreAuth");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setVerbose((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("TopUpAuth");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setRetry((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("SaleComp");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setLogging((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("Reversal");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setArchived((parserUtilityClass.readBoolean(tagElement)));
											 }

											 objNodelist = datasetTagList.getElementsByTagName("RefundCNP");
											 if(objNodelist != null && objNodelist.getLength() > 0)
											 {
												 tagElement = (Element)objNodelist.item((0));
												 commonData.setRefundCnp((parserUtilityClass.readBoolean(tagElement)));
											 }
										 }/*for inner loop*/
										 dataSets[i].setDetails(commonData);
									 }
								}/*Outer for loop*/
								// Items are attached only after every data set has parsed without
								// an exception.
								result.setItems(dataSets);
							}
						}
						else {
							logger.appendText("Status of getAcquirerDataSetAction() :: " +status);
						}
					}//dataSetResponseNodes != null
					 else {
						 logger.appendText("statusNode is null");
					 }
				} // End of XML Processing
				else {
					logger.appendText("JSON Parsing");
				}

			}
			else {
				logger.appendText("xmlString is null in parseString().");
			}
	 }
	 catch(Exception ex) {
		// Any exception, whether from XML syntax, the parser set-up or number parsing, lands here;
		// the status text "-1" and mode 5034 mark the failure, and applyResult below still runs.
		this.status = "-1";
		ctx.setMode(5034);
		logger.setRaw("Exception in for loop in AcquirerDataSetAction() :: " + ex); 
	  }

	// Runs after the try/catch so that success and failure both write a StatusResult; reset must
	// come after it because applyResult reads the fields that reset clears.
	applyResult(ctx);

	reset();

	logger.setText("EXITING=> parseString()");

	return ctx;
  }
}
