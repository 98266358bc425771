/*
 * Turns an XML issuer data-set reply into a CancelResult placed on the WebServiceContext.
 * parseString loads a session logger and parses the string with a DOM builder when ServiceConfig
 * enables XML. It reads the status from MobileEFTIssuerDataSetResponse and, only when that status
 * is "0", maps each EFTIssuerDataSet element into an ExtendedOptions entry, with an optional
 * nested Options object. The parsed values sit in instance fields of one shared instance, so
 * parseString calls populateResponse to copy them into the result and only then calls reset to
 * clear them for the next call. An exception thrown while parsing still produces a result, with
 * status "-1" and context mode 5034.
 */
package com.torbetix.evt.parsing;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torbetix.session.SessionHolder;
import com.torbetix.evt.util.XmlUtils;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.payload.ExtendedOptions;
import com.torbetix.evt.webservice.payload.ExtendedOptionsList;
import com.torbetix.evt.webservice.payload.Options;
import com.torbetix.evt.webservice.response.CancelResult;

public class IssuerDatasetParser
{
	/**
	 * Created afresh for every XML parse, so the features set on it apply to that call only.
	 */
	private DocumentBuilderFactory factory;
	private Document document;
	/**
	 * Text of the Status element, compared with "0" to decide whether records are read; set to
	 * "-1" when parsing throws.
	 */
	private String status = null;
	/**
	 * Holds one entry per EFTIssuerDataSet element, filled only when the status is "0"; it is
	 * handed to response and then nulled by reset.
	 */
	private ExtendedOptions[] issuerRecords = null;
	/**
	 * Settings for the record being read; a new object is created for each record that contains an
	 * EFTCommonDataSet element, so records do not share one.
	 */
	private Options eftCommonData = null;

	/**
	 * Created at the start of each parse, so populateResponse attaches a payload even when no
	 * records are read; its items are set only when records exist.
	 */
	private ExtendedOptionsList response = null;
	private ServiceConfig serviceConfig = null;
	/**
	 * Fetched again on every parseString call, and buildKeyFiles-style helpers are not involved
	 * here, so logging always uses the session loaded at the start of the call.
	 */
	private SessionHolder logger = null;

	/**
	 * Public and filled lazily by getInstance; every caller shares this object and its per-call
	 * fields.
	 */
	public static IssuerDatasetParser instance = null;

	/**
	 * singleton design pattern implementation
	 * 
	 * @return a single instance of IssuerDatasetParser */
	public static IssuerDatasetParser getInstance()
	{
		// instanceof is false for null, so the first call creates the instance and later calls
		// return the same one.
		if (!(instance instanceof IssuerDatasetParser))
		{
			instance = new IssuerDatasetParser();
		}
		return instance;
	}

	/**
	 * Populate Issuer DataSet Response on the context */
	private void populateResponse(WebServiceContext pContext)
	{
		// populateResponse must run before reset, because reset nulls the status and response
		// fields that are read here.
		CancelResult cancelResult = new CancelResult();

		// A blank status leaves the CancelResult status at its default. A non-numeric status is
		// reported as -1.
		if ((status != null) && (status.trim().length() > 0))
		{
			cancelResult.setStatus(XmlUtils.parseStatus(status));
		}
		if ((response != null))
		{
			cancelResult.setPayload(response);
		}
		// The context now refers to this CancelResult, which keeps its own reference to the
		// response list after reset nulls the field.
		pContext.setResultInfo(cancelResult);
	}

	/**
	 * Reset Fields
	 * 
	 * @return void */
	private void reset()
	{
		// Clears every parsed field so the shared instance starts the next parse empty; objects
		// already handed to the context are left as they are.
		this.status = null;
		this.response = null;
		this.issuerRecords = null;
		this.eftCommonData = null;
	}

	/**
	 * Parses the response string for Issuer DataSet information
	 * 
	 * @param xmlString
	 *            the response string
	 * @return the context holding the parsed response */
	public WebServiceContext parseString(String xmlString,
			WebServiceContext pContext)
	{
		// Counts EFTIssuerDataSet elements anywhere in the document, before the status is known.
		int issuerRecsCount = 0;

		try
		{
			logger = SessionHolder.getInstance();
			logger.loadSession("IssuerDataSetAction=> ");

			logger.setText("ENTERING=> parseString()");
			XmlUtils xmlUtils = new XmlUtils();
			response = new ExtendedOptionsList();
			// A null or blank string skips parsing, so the result carries no status and a payload
			// with no items set.
			if (xmlString != null && xmlString.trim().length() > 0)
			{
				logger.appendText("xmlString is not null");
				serviceConfig = ServiceConfig.getInstance();
				// When XML is disabled, only a log line is written and nothing is parsed, so the
				// result matches the blank-string case.
				if (serviceConfig.isEvtXmlEnabled())
				{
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
						// These calls block DOCTYPE declarations and external entities and turn on
						// secure processing; if the parser rejects one feature, the empty catch
						// also skips the features after it, and parsing goes on.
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
					// Malformed XML throws here and is handled by the outer catch, which marks the
					// status "-1".
					document = builder.parse(source);

					// getElementsByTagName matches at any depth, so both lists cover the whole
					// document whatever the nesting.
					NodeList mobileEFTIssuerDataSetResponseList = document
							.getElementsByTagName(
									"MobileEFTIssuerDataSetResponse");
					NodeList iinNodeRecords = document
							.getElementsByTagName("EFTIssuerDataSet");

					if (mobileEFTIssuerDataSetResponseList != null)
					{

						if (iinNodeRecords != null) 
						{
							issuerRecsCount = iinNodeRecords.getLength();
							// With several response elements, each pass overwrites status, so the
							// last one decides; within each, only its first Status descendant is
							// read.
							for (int responseCount = 0; responseCount < mobileEFTIssuerDataSetResponseList
									.getLength(); responseCount++)
							{
								Element mobInqElem = (Element) mobileEFTIssuerDataSetResponseList
										.item(responseCount);
								NodeList statusNodeList = mobInqElem
										.getElementsByTagName(
												"Status");
								status = xmlUtils
										.getElementText((Element) statusNodeList
												.item(0));
							}

							// Only "0" after trimming, e.g. " 0 ", leads to record parsing; "00"
							// or "1" only logs the status.
							if ((status != null) && (status.trim().length() > 0)
									&& (status.trim().equalsIgnoreCase("0")))
							{
								// With status "0" but no records, setItems is never called.
								if (issuerRecsCount > 0)
								{
									issuerRecords = new ExtendedOptions[issuerRecsCount];
									for (int i = 0; i < issuerRecsCount; i++)
									{
										// item(i) follows document order, so issuerRecords keeps
										// the order in which the records appear.
										Element mobileEFTIssuerDataSetElement = ((Element) iinNodeRecords.item(i));
										issuerRecords[i] = new ExtendedOptions();
										
										// Every field lookup searches all descendants of the
										// record and takes the first match in document order; an
										// absent element leaves that setter uncalled, so the
										// ExtendedOptions default stays.
										NodeList codeNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("Code");
										if(codeNodeList!=null){
											if(codeNodeList.getLength()>0)
											{
											Element codeElement=(Element) codeNodeList.item(0);
											String reference = xmlUtils.getElementText(codeElement);
											issuerRecords[i].setReference(reference);
											}
										}
										
										// Name text becomes the description, and Code above
										// becomes the reference.
										NodeList issuerNameNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("Name");
										if(issuerNameNodeList!=null){
											if(issuerNameNodeList.getLength()>0)
											{
											Element issuerNameElement=(Element) issuerNameNodeList.item(0);
											String description = xmlUtils.getElementText(issuerNameElement);
											issuerRecords[i].setDescription(description);											
											}
										}
										
										// IINStart text is stored through setChannel, and IINEnd
										// below through setLocale, both kept as strings.
										NodeList iinStartNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("IINStart");
										if(iinStartNodeList!=null){
											if(iinStartNodeList.getLength()>0)
											{
											Element iinStartElement=(Element) iinStartNodeList.item(0);
											String channel = xmlUtils.getElementText(iinStartElement);
											issuerRecords[i].setChannel(channel);											
											}
										}
										
										NodeList iinEndNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("IINEnd");
										if(iinEndNodeList!=null){
											if(iinEndNodeList.getLength()>0)
											{
											Element iinEndElement=(Element) iinEndNodeList.item(0);
											String locale = xmlUtils.getElementText(iinEndElement);
											issuerRecords[i].setLocale(locale);
											}
										}
										
										// From here on, numeric elements go through
										// Integer.parseInt. A non-numeric value such as "12a"
										// throws NumberFormatException, which ends the whole parse
										// in the outer catch with status "-1" and no items on the
										// payload.
										NodeList iinSizeNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("IINSize");
										if(iinSizeNodeList!=null){
											if(iinSizeNodeList.getLength()>0)
											{
											Element iinSizeElement = (Element) iinSizeNodeList.item(0);
											String timeout = xmlUtils.getElementText(iinSizeElement);
											issuerRecords[i].setTimeout(Integer.parseInt(timeout));
											}
										}
										
										NodeList acquirerNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("Acquirer");
										if(acquirerNodeList!=null){
											if(acquirerNodeList.getLength()>0)
											{
											Element acquirerElement=(Element) acquirerNodeList.item(0);
											String maxRetries = xmlUtils.getElementText(acquirerElement);
											issuerRecords[i].setMaxRetries(Integer.parseInt(maxRetries));
											}
										}
										
										// Element and setter names differ: Luhn goes to secure,
										// ChkExpDate to debug, ExpIndex to delay, OCDLength to
										// interval and CVM to callbackUrl.
										NodeList luhnNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("Luhn");
										if(luhnNodeList!=null){
											if(luhnNodeList.getLength()>0)
											{
											Element luhnElement=(Element) luhnNodeList.item(0);
											boolean secure = xmlUtils.readBoolean(luhnElement);
											issuerRecords[i].setSecure(secure);
											}
										}
										
										NodeList checkExpDateNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ChkExpDate");
										if(checkExpDateNodeList!=null){
											if(checkExpDateNodeList.getLength()>0)
											{
											Element checkExpDateElement=(Element) checkExpDateNodeList.item(0);
											boolean debug = xmlUtils.readBoolean(checkExpDateElement);
											issuerRecords[i].setDebug(debug);
											}
										}
										
										NodeList expIndexNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ExpIndex");
										if(expIndexNodeList!=null){
											if(expIndexNodeList.getLength()>0)
											{
											Element expIndexElement=(Element) expIndexNodeList.item(0);
											String delay = xmlUtils.getElementText(expIndexElement);
											issuerRecords[i].setDelay(Integer.parseInt(delay));
											}
										}
										
										NodeList ocdLengthNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("OCDLength");
										if(ocdLengthNodeList!=null){
											if(ocdLengthNodeList.getLength()>0)
											{
											Element ocdLengthElement=(Element) ocdLengthNodeList.item(0);
											String interval = xmlUtils.getElementText(ocdLengthElement);
											issuerRecords[i].setInterval(Integer.parseInt(interval));
											}
										}
										
										NodeList cvmNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("CVM");
										if(cvmNodeList!=null){
											if(cvmNodeList.getLength()>0)
											{
											Element cvmElement=(Element) cvmNodeList.item(0);
											String callbackUrl = xmlUtils.getElementText(cvmElement);
											issuerRecords[i].setCallbackUrl(callbackUrl);
											}
										}
										
										// ChkPANLen goes to notify, PANLen to priority, ChkStDate
										// to compress, StDtIndex to batchSize and StDtLen to
										// windowSize.
										NodeList checkPanLengthNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ChkPANLen");
										if(checkPanLengthNodeList!=null){
											if(checkPanLengthNodeList.getLength()>0)
											{
											Element checkPanLengthElement=(Element) checkPanLengthNodeList.item(0);
											boolean notify = xmlUtils.readBoolean(checkPanLengthElement);
											issuerRecords[i].setNotify(notify);
											}
										}
										
										NodeList panLengthNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("PANLen");
										if(panLengthNodeList!=null){
											if(panLengthNodeList.getLength()>0)
											{
											Element panLenElement=(Element) panLengthNodeList.item(0);
											String priority = xmlUtils.getElementText(panLenElement);
											issuerRecords[i].setPriority(Integer.parseInt(priority));
											}
										}
										
										NodeList checkStartDateNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ChkStDate");
										if(checkStartDateNodeList!=null){
											if(checkStartDateNodeList.getLength()>0)
											{
											Element checkStartDateElement=(Element) checkStartDateNodeList.item(0);
											boolean compress = xmlUtils.readBoolean(checkStartDateElement);
											issuerRecords[i].setCompress(compress);
											}
										}
																				
										NodeList stDtIndexNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("StDtIndex");
										if(stDtIndexNodeList!=null){
											if(stDtIndexNodeList.getLength()>0)
											{
											Element stDtIndexElement=(Element) stDtIndexNodeList.item(0);
											String batchSize = xmlUtils.getElementText(stDtIndexElement);
											issuerRecords[i].setBatchSize(Integer.parseInt(batchSize));
											}
										}
										
										NodeList stDtLenNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("StDtLen");
										if(stDtLenNodeList!=null){
											if(stDtLenNodeList.getLength()>0)
											{
											Element stDtLenElement=(Element) stDtLenNodeList.item(0);
											String windowSize = xmlUtils.getElementText(stDtLenElement);
											issuerRecords[i].setWindowSize(Integer.parseInt(windowSize));
											}
										}
										
										// ChkIss goes to async, IssIndex to depth, IssLen to
										// threads, ChkServCode to cache and ServCodeLen to
										// version.
										NodeList chkIssNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ChkIss");
										if(chkIssNodeList!=null){
											if(chkIssNodeList.getLength()>0)
											{
											Element chkIssElement=(Element) chkIssNodeList.item(0);
											boolean async = xmlUtils.readBoolean(chkIssElement);
											issuerRecords[i].setAsync(async);
											}
										}
										
										NodeList issIndexNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("IssIndex");
										if(issIndexNodeList!=null){
											if(issIndexNodeList.getLength()>0)
											{
											Element issIndexElement=(Element) issIndexNodeList.item(0);
											String depth = xmlUtils.getElementText(issIndexElement);
											issuerRecords[i].setDepth(Integer.parseInt(depth));
											}
										}
										
										NodeList issLenNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("IssLen");
										if(issLenNodeList!=null){
											if(issLenNodeList.getLength()>0)
											{
											Element issLenElement=(Element) issLenNodeList.item(0);
											String threads = xmlUtils.getElementText(issLenElement);
											issuerRecords[i].setThreads(Integer.parseInt(threads));
											}
										}
										
										NodeList checkServCodeNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ChkServCode");
										if(checkServCodeNodeList!=null){
											if(checkServCodeNodeList.getLength()>0)
											{
											Element checkServCodeElement=(Element) checkServCodeNodeList.item(0);
											boolean cache = xmlUtils.readBoolean(checkServCodeElement);
											issuerRecords[i].setCache(cache);
											}
										}
										
										NodeList servCodeLengthNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ServCodeLen");
										if(servCodeLengthNodeList!=null){
											if(servCodeLengthNodeList.getLength()>0)
											{
											Element servCodeLenElement=(Element) servCodeLengthNodeList.item(0);
											String version = xmlUtils.getElementText(servCodeLenElement);
											issuerRecords[i].setVersion(Integer.parseInt(version));
											}
										}
										
										// An Options object is built only when the record contains
										// at least one EFTCommonDataSet element; a record without
										// one gets no settings.
										NodeList eftCommonDataSetList = mobileEFTIssuerDataSetElement.getElementsByTagName("EFTCommonDataSet");
										if(eftCommonDataSetList!=null){
											if(eftCommonDataSetList.getLength()>0)
											{
												// The lookups inside this loop search the whole
												// record, not the single EFTCommonDataSet element,
												// so every pass reads the record's first matching
												// elements into the same Options object.
												int listSize = eftCommonDataSetList.getLength();
												eftCommonData = new Options();
												for(int j=0; j<listSize; j++){
													// KeyedFallbk goes to allowPartial, KeyedCNP to
													// allowRefund, PWCB to allowCapture, Refund to
													// requireCvv, Sale to threeDSecure and KeyedOn to
													// sendEmail.
													NodeList allowPartialNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("KeyedFallbk");
													if(allowPartialNodeList!=null){
														if(allowPartialNodeList.getLength()>0)
														{
														Element allowPartialElement=(Element) allowPartialNodeList.item(0);
														boolean allowPartial = xmlUtils.readBoolean(allowPartialElement);
														eftCommonData.setAllowPartial(allowPartial);
														}
													}
													
													NodeList allowRefundNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("KeyedCNP");
													if(allowRefundNodeList!=null){
														if(allowRefundNodeList.getLength()>0)
														{
														Element allowRefundElement=(Element) allowRefundNodeList.item(0);
														boolean allowRefund = xmlUtils.readBoolean(allowRefundElement);
														eftCommonData.setAllowRefund(allowRefund);
														}
													}
													
													NodeList pwcbNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("PWCB");
													if(pwcbNodeList!=null){
														if(pwcbNodeList.getLength()>0)
														{
														Element pwcbElement=(Element) pwcbNodeList.item(0);
														boolean allowCapture = xmlUtils.readBoolean(pwcbElement);
														eftCommonData.setAllowCapture(allowCapture);
														}
													}
													
													NodeList refundRequireCvvNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("Refund");
													if(refundRequireCvvNodeList!=null){
														if(refundRequireCvvNodeList.getLength()>0)
														{
														Element refundRequireCvvElement=(Element) refundRequireCvvNodeList.item(0);
														boolean requireCvv = xmlUtils.readBoolean(refundRequireCvvElement);
														eftCommonData.setRequireCvv(requireCvv);
														}
													}
													
													NodeList checkSale3DSNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("Sale");
													if(checkSale3DSNodeList!=null){
														if(checkSale3DSNodeList.getLength()>0)
														{
														Element checkSale3DSElement=(Element) checkSale3DSNodeList.item(0);
														boolean threeDSecure = xmlUtils.readBoolean(checkSale3DSElement);
														eftCommonData.setThreeDSecure(threeDSecure);
														}
													}
													
													NodeList checkKeyedOnNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("KeyedOn");
													if(checkKeyedOnNodeList!=null){
														if(checkKeyedOnNodeList.getLength()>0)
														{
														Element checkKeyedOnElement=(Element) checkKeyedOnNodeList.item(0);
														boolean sendEmail = xmlUtils.readBoolean(checkKeyedOnElement);
														eftCommonData.setSendEmail(sendEmail);
														}
													}
													
													// OffAuth goes to sendSms, ForcedCap to testMode,
													// PreAuth to verbose, TopUpAuth to retry, SaleComp
													// to logging, Reversal to archived and RefundCNP to
													// refundCnp.
													NodeList sendAuthNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("OffAuth");
													if(sendAuthNodeList!=null){
														if(sendAuthNodeList.getLength()>0)
														{
														Element sendAuthElement=(Element) sendAuthNodeList.item(0);
														boolean sendSms = xmlUtils.readBoolean(sendAuthElement);
														eftCommonData.setSendSms(sendSms);
														}
													}
													
													NodeList testModeNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("ForcedCap");
													if(testModeNodeList!=null){
														if(testModeNodeList.getLength()>0)
														{
														Element testModeElement=(Element) testModeNodeList.item(0);
														boolean testMode = xmlUtils.readBoolean(testModeElement);
														eftCommonData.setTestMode(testMode);
														}
													}
													
													NodeList verboseNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("PreAuth");
													if(verboseNodeList!=null){
														if(verboseNodeList.getLength()>0)
														{
														Element verboseElement=(Element) verboseNodeList.item(0);
														boolean verbose = xmlUtils.readBoolean(verboseElement);
														eftCommonData.setVerbose(verbose);
														}
													}
													
													NodeList retryNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("TopUpAuth");
													if(retryNodeList!=null){
														if(retryNodeList.getLength()>0)
														{
														Element retryElement=(Element) retryNodeList.item(0);
														boolean retry = xmlUtils.readBoolean(retryElement);
														eftCommonData.setRetry(retry);
														}
													}
													
													NodeList loggingNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("SaleComp");
													if(loggingNodeList!=null){
														if(loggingNodeList.getLength()>0)
														{
														Element loggingElement=(Element) loggingNodeList.item(0);
														boolean logging = xmlUtils.readBoolean(loggingElement);
														eftCommonData.setLogging(logging);
														}
													}
													
													NodeList archivedNodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("Reversal");
													if(archivedNodeList!=null){
														if(archivedNodeList.getLength()>0)
														{
														Element archivedElement=(Element) archivedNodeList.item(0);
														boolean archived = xmlUtils.readBoolean(archivedElement);
														eftCommonData.setArchived(archived);
														}
													}
													
													NodeList reserved5NodeList = mobileEFTIssuerDataSetElement.getElementsByTagName("RefundCNP");
													if(reserved5NodeList!=null){
														if(reserved5NodeList.getLength()>0)
														{
														Element reserved5Element=(Element) reserved5NodeList.item(0);
														boolean reserved5 = xmlUtils.readBoolean(reserved5Element);
														eftCommonData.setRefundCnp(reserved5);
														}
													}													
												}
												// Attached after all passes, so the record keeps the
												// last value written for each flag.
												issuerRecords[i].setSettings(eftCommonData);
											}
										}										
									}
									// Set only after every record has been parsed; an exception
									// part way through leaves the payload without items.
									response.setItems(issuerRecords);									
								}
							}
							// DataSet ends here
							else
							{
								logger.appendText(
										"status of getIssuerDataSetAction() :: "
												+ status);
							}
						}
						else
						{
							logger.appendText("eftAcqNode is null.");
						}
					}
					else
					{
						logger.appendText("statusNode is null.");
					}
				} else
				{
					logger.appendText("JSON Parsing");
				}
			}
			else
			{
				logger.appendText("xmlString is null in parseString().");
			}
		} catch (Exception excp)
		{
			// Overwrites any status already read, so a parse that fails after reading "0" still
			// reports -1.
			status = "-1";
			pContext.setMode(5034);
			logger.setRaw("Exception in parseString() :: " + excp);
		}

		// Runs on every path, including after an exception, so the context always receives a
		// CancelResult.
		populateResponse(pContext);
		reset();
		
		logger.setText("EXITING=> parseString()");
		return pContext;
	}
}
