/*
 * Parses a capture request XML string into a CaptureRequest and attaches it to the
 * TransactionWebService object that the caller gets back. getInstance hands out one shared
 * CaptureSerializer, and prepareCapture does all the work in one pass. It builds a DOM parser with
 * secure processing on and doctype declarations and external entities turned off, where the parser
 * supports those features. It then parses the string, finds every CaptureEPOSEMVTransactionRequest
 * element and copies the text of known child tags into the request through its setters, while
 * transaction type and the chip flag go straight onto the service object. Blank input or no
 * request element returns the service without the new request attached, and any exception returns
 * null; parser, document, logger, service and request live in instance fields that each call
 * overwrites.
 */
package com.torbetix.wptmobile.capture;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.request.CaptureRequest;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.XmlTextUtility;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class parses the capture request XML into an object.
 * 
 */
public class CaptureSerializer {

    /**
     * Shared instance handed out by getInstance; it starts null and is filled on the first call.
     * Because the field is public and not final, code outside this class can also replace or clear
     * it, and getInstance then creates a fresh instance on its next call if it finds null.
     */
    public static CaptureSerializer INSTANCE = null;

    /**
     * Created anew in each prepareCapture call that gets past the blank-input check, so features
     * set on one call do not carry into the next; it is held as a field but not read again once
     * the builder is made.
     */
    private DocumentBuilderFactory documentBuilderFactory;
    /**
     * DOM tree of the most recent successful parse. It is overwritten on every parse and stays in
     * memory after prepareCapture returns, until the next call replaces it.
     */
    private Document document;
    /**
     * Set at the start of each prepareCapture call, before the try, so the catch block can always
     * log through it; it is null until the first call.
     */
    private Logger log                                      = null;
    /**
     * Fetched from TransactionWebService.getInstance on each call; this is the object
     * prepareCapture fills and returns.
     */
    private TransactionWebService webService           = null;
    /**
     * Replaced by a new CaptureRequest on each call, so values read from one XML string never leak
     * into the request built for the next string.
     */
    private CaptureRequest captureRequest              = null;

    /**
     * Returns an instance of <code>CaptureSerializer</code>
     * 
     * @return an instance of <code>CaptureSerializer</code>
     */
    public static CaptureSerializer getInstance() {
        // instanceof is false for null, so this creates the instance on the first call and
        // whenever INSTANCE has been cleared; otherwise the existing object is returned unchanged.
        if (!(INSTANCE instanceof CaptureSerializer))
            INSTANCE = new CaptureSerializer();
        return INSTANCE;
    }

    /**
     * This method sets the values of <code>CaptureRequest</code> for preparation of capture request.
     * 
     * @param xmlString
     *            The XML input transaction request.
     * @return instance of <code>TransactionWebService</code>
     */
    public TransactionWebService prepareCapture(String xmlString) {
        // The logger is looked up by name on every call; log4j returns the same logger for the
        // same name, so repeated calls reuse one logger.
        log = Logger.getLogger("PrepareCaptureRequest");
        log.info("ENTERING=> prepareCapture()");
        try {
            // One helper serves all element reads in this call; its getElementText turns each
            // matched element into the string passed to a setter.
            final XmlTextUtility textUtility = new XmlTextUtility();

            // The service is obtained before the blank check, so even empty input gets a non-null
            // service back rather than null.
            webService = TransactionWebService.getInstance();
            // The new request is built before the blank check but is only attached at the end of
            // the try block; an early return leaves it unattached and it is dropped.
            captureRequest = new CaptureRequest();

            // Input that CommonUtils.isBlank reports as blank skips parsing entirely. This return
            // is not treated as an error, so the return value alone does not tell the caller
            // whether anything was parsed.
            if (CommonUtils.isBlank(xmlString)) {
                log.debug("xmlString is null in parseString().");
                log.info("EXITING=> prepareCapture()");
                return webService;
            }

            // A new factory per call. With default settings it is not namespace-aware, so
            // getElementsByTagName below matches tag names as written, prefix included: an element
            // written as ns:Amnt would not match "Amnt".
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Security settings to protect from XXE and XML External Entity Injection
            try {
                // The four settings run in this order inside one try: secure processing, refusing
                // any DOCTYPE, then dropping external general and parameter entities. The first
                // call the parser rejects ends the block, so settings after it are not applied,
                // and parsing goes on with those already made.
                documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // With this feature accepted, any input that carries a DOCTYPE makes parse throw,
                // which the outer catch turns into a null return.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final Exception exc) {
                // Unsupported features are ignored.
            }

            // newDocumentBuilder throws ParserConfigurationException if the factory cannot satisfy
            // its settings; the outer catch handles it and the method returns null.
            final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // The XML is fed as characters through a StringReader, so no byte decoding takes
            // place; an encoding named in the XML declaration does not change how the text is
            // read.
            final InputSource textInput = new InputSource();
            textInput.setCharacterStream(new StringReader(xmlString));

            // Malformed XML throws here and is handled by the outer catch, which returns null.
            document = documentBuilder.parse(textInput);

            NodeList captureRequestNode = null;
            // Matches every element with this exact, case-sensitive name anywhere in the document,
            // including the root itself, in document order. A root with a different name that
            // holds the request element deeper down still works, while a lowercase spelling of the
            // name finds nothing.
            captureRequestNode = document.getElementsByTagName("CaptureEPOSEMVTransactionRequest");

            if (CommonUtils.isNull(captureRequestNode)) {
                log.debug("captureRequestNode is null.");
                log.info("EXITING=> prepareCapture()");
                return webService;
            }
            // The count is read once; the list is live, but nothing in the loop changes the
            // document, so the count stays valid for the whole loop.
            final int captureRequestNodeLength = captureRequestNode.getLength();
            // A document that parses but has no such element, for example a lone <Other/> root,
            // ends here and is not treated as an error.
            if (captureRequestNodeLength <= 0) {
                log.debug("captureRequestNodeLength is null.");
                log.debug("EXITING=> prepareCapture()");
                return webService;
            }
            // Every request element writes into the same captureRequest. With two elements, the
            // later one overwrites any field it supplies with a non-blank value, and fields it
            // omits keep the earlier values: if the first has Amnt 10.00 and a PAN, and the second
            // has Amnt 5.00 and no PAN, the result holds 5.00 and the first element's PAN.
            for (int currentCapture = 0; currentCapture < captureRequestNodeLength; ++currentCapture) {
                // The cast holds because getElementsByTagName returns only element nodes.
                Element captureElement = (Element) captureRequestNode.item(currentCapture);
                NodeList nodeList = null;

                // Each block below repeats one pattern: search all descendants of the request
                // element for the tag, take only the first match in document order, read its text,
                // and call the setter only when the text is not blank. A missing or blank tag
                // leaves the field as the new CaptureRequest or an earlier request element left
                // it. Because the search goes to any depth, a tag of the same name nested inside
                // another child is also found.
                nodeList = captureElement.getElementsByTagName("TransReference");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTransactionReference(value);
                }
                // Names match whole and exactly, so this search does not pick up CashAmnt, and the
                // next block does not pick up Amnt.
                nodeList = captureElement.getElementsByTagName("Amnt");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setAmount(value);
                }
                nodeList = captureElement.getElementsByTagName("CashAmnt");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setCashAmount(value);
                }
                nodeList = captureElement.getElementsByTagName("PAN");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setPAN(value);
                }
                nodeList = captureElement.getElementsByTagName("ExpDate");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setExpDate(value);
                }
                // Unlike the other tags, the transaction type is written straight onto the service
                // rather than into the request. The service keeps it even if a later step throws
                // and the method returns null, since that write has already happened.
                nodeList = captureElement.getElementsByTagName("TransType");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        webService.setTransactionType(value);
                }
                nodeList = captureElement.getElementsByTagName("CurrCode");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setCurrCode(value);
                }
                nodeList = captureElement.getElementsByTagName("TermCountryCode");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTermCountryCode(value);
                }
                nodeList = captureElement.getElementsByTagName("EMVTermType");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setEMVTermType(value);
                }
                nodeList = captureElement.getElementsByTagName("TID");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTID(value);
                }
                nodeList = captureElement.getElementsByTagName("MID");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setMID(value);
                }
                nodeList = captureElement.getElementsByTagName("PEM");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setPEM(value);
                }
                nodeList = captureElement.getElementsByTagName("ReasonOnlineCode");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setReasonOnlineCode(value);
                }
                nodeList = captureElement.getElementsByTagName("TermCap");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTermCap(value);
                }
                nodeList = captureElement.getElementsByTagName("TSI");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTSI(value);
                }
                nodeList = captureElement.getElementsByTagName("CardDetails");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setCardDetails(value);
                }
                // Whole-name matching keeps this search from hitting StartDate, which has its own
                // block further down.
                nodeList = captureElement.getElementsByTagName("Date");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setDate(value);
                }
                nodeList = captureElement.getElementsByTagName("Time");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTime(value);
                }
                nodeList = captureElement.getElementsByTagName("SeqNo");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setSeqNo(value);
                }
                nodeList = captureElement.getElementsByTagName("TransResult");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTransactionResult(value);
                }
                nodeList = captureElement.getElementsByTagName("Track2");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setTrack2(value);
                }
                nodeList = captureElement.getElementsByTagName("IssueNo");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setIssueNo(value);
                }
                // AuthResultCode, AuthCode and AuthId are distinct names, so each of these three
                // blocks reads only its own tag.
                nodeList = captureElement.getElementsByTagName("AuthResultCode");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setAuthResultCode(value);
                }
                nodeList = captureElement.getElementsByTagName("AuthCode");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setAuthCode(value);
                }
                nodeList = captureElement.getElementsByTagName("AuthId");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setAuthId(value);
                }
                nodeList = captureElement.getElementsByTagName("SWVer");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setSWVer(value);
                }
                nodeList = captureElement.getElementsByTagName("ReceiptNumber");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setReceiptNumber(value);
                }
                nodeList = captureElement.getElementsByTagName("CHDKSN");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setCHDKSN(value);
                }
                nodeList = captureElement.getElementsByTagName("CHDEncryptionData");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setCHDEncryptionData(value);
                }
                nodeList = captureElement.getElementsByTagName("CHDEncryptionType");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setCHDEncryptionType(value);
                }
                nodeList = captureElement.getElementsByTagName("ReceiptType");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setReceiptType(value);
                }
                nodeList = captureElement.getElementsByTagName("ReceiptDestination");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setReceiptDestination(value);
                }
                // Coordinates, like amounts and dates above, pass through as raw text; nothing
                // here parses or checks them as numbers, so 51.5 and any other non-blank string
                // are stored unchanged.
                nodeList = captureElement.getElementsByTagName("GPSLatitude");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setGPSLatitude(value);
                }
                nodeList = captureElement.getElementsByTagName("GPSLongitude");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setGPSLongitude(value);
                }
                // The tag string is matched exactly and case-sensitively, so incoming XML must
                // spell it as ApplicationPreferedName for the value to reach the request.
                nodeList = captureElement.getElementsByTagName("ApplicationPreferedName");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setApplicationPrefferedName(value);
                }
                nodeList = captureElement.getElementsByTagName("PaymentReference");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setPaymentReference(value);
                }
                nodeList = captureElement.getElementsByTagName("StartDate");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setStartDate(value);
                }
                nodeList = captureElement.getElementsByTagName("CardHolderSignature");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    final String value = textUtility.getElementText((Element) nodeList.item(0));
                    if (!CommonUtils.isBlank(value))
                        captureRequest.setCardHolderSignature(value);
                }
                // The mere presence of an ICCData element marks the transaction as chip, even when
                // it is empty or holds none of the tags read below. This method only ever sets the
                // flag to true; it never clears it.
                nodeList = captureElement.getElementsByTagName("ICCData");
                if (!CommonUtils.isNull(nodeList) && nodeList.getLength() > 0) {
                    // this is a chip transaction.
                    webService.setChipTransactionFlag(true);
                    // The loop runs once per ICCData element found under the request element.
                    final int iccDataLength = nodeList.getLength();
                    for (int cntr = 0; cntr < iccDataLength; cntr++) {
                        // The chip tags are searched under the whole request element, not under
                        // the current ICCData element, so a Crypto tag anywhere below the request
                        // element is read, and each pass takes the first match in document order.
                        NodeList crypto = captureElement.getElementsByTagName("Crypto");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setCrypto(value);
                        }
                        crypto = captureElement.getElementsByTagName("AIP");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setAIP(value);
                        }
                        crypto = captureElement.getElementsByTagName("ATC");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setATC(value);
                        }
                        crypto = captureElement.getElementsByTagName("UnPredNum");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setUnPredNum(value);
                        }
                        crypto = captureElement.getElementsByTagName("TVR");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setTVR(value);
                        }
                        crypto = captureElement.getElementsByTagName("CTT");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setCTT(value);
                        }
                        crypto = captureElement.getElementsByTagName("IAD");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setIAD(value);
                        }
                        crypto = captureElement.getElementsByTagName("AID");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setAID(value);
                        }
                        crypto = captureElement.getElementsByTagName("AVN");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setAVN(value);
                        }
                        crypto = captureElement.getElementsByTagName("CID");
                        if (!CommonUtils.isNull(crypto)) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setCID(value);
                        }
                        crypto = captureElement.getElementsByTagName("CVMR");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setCVMR(value);
                        }
                        crypto = captureElement.getElementsByTagName("AUC");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setAUC(value);
                        }
                        // The three issuer action code tags share a prefix, but each is matched by
                        // its full name, so IACDefault does not match IACDenial or IACOnline.
                        crypto = captureElement.getElementsByTagName("IACDefault");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setIACDefault(value);
                        }
                        crypto = captureElement.getElementsByTagName("IACDenial");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setIACDenial(value);
                        }
                        crypto = captureElement.getElementsByTagName("IACOnline");
                        if (!CommonUtils.isNull(crypto) && crypto.getLength() > 0) {
                            final String value = textUtility.getElementText((Element) crypto.item(0));
                            if (!CommonUtils.isBlank(value))
                                captureRequest.setIACOnline(value);
                        }
                    }
                }
            }
            // This is the only place the parsed request is attached. A blank input or a missing
            // request element returns the service with whatever capture request it held before
            // this call.
            webService.setCaptureRequest(captureRequest);
         } catch (final Exception exc) {
            // This catch covers parser creation, parsing and extraction errors alike. The
            // exception is logged and null is returned, so the caller stores nothing.
            log.error("Exception in for loop in parseString() :" + exc);
            // Anything already written onto the service before the failure, such as the
            // transaction type or the chip flag, stays written even though null is returned.
            log.info("EXITING=> prepareCapture()");
            return null;
        }
        // Normal end, reached after the request element loop finishes and the request has been
        // attached to the service.
        log.info("EXITING=> prepareCapture()");
        // The same service object fetched at the start is returned, so the caller reads the parsed
        // values from it.
        return webService;
    }
}
