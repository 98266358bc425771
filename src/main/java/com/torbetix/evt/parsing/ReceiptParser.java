package com.torbetix.evt.parsing;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.StatusMessage;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torbetix.session.SessionHolder;

/**
 * This class is xml parser for Receipt response.
 */
public class ReceiptParser {
	
	/**
     * The instance of <code>ReceiptParser</code> class.
     */
    public static ReceiptParser instance = null;
    
    /**
	 * The ResponseMessage for the Receipt.
	 */
	private String responseMessage = null;
    
    /**
     * The Status for the Receipt.
     */
    private String status = null;

    /**
     * The DocumentBuilderFactory object of the <code>ReceiptParser</code> class.
     */
    private DocumentBuilderFactory factory;
    
    /**
     * The Document object of the <code>ReceiptParser</code> class.
     */
    private Document document;
    
    /**
	 * The <code>ServiceConfig</code> instance.
	 */
	private ServiceConfig config = null;
	
	/**
     * The <code>SessionHolder</code> object to hold the logging layer.
     */
    private SessionHolder logger = null;
    
    /**
     * The <code>ReceiptParser</code> constructor.
     */
    public ReceiptParser() {

        super();
    }

    /**
     * Returns the instance of <code>ReceiptParser</code> class.
     * 
     * @return the object of <code>ReceiptParser</code>.
     */
    public static ReceiptParser getInstance() {

        // The instanceof test is false only while instance is null, so the first call creates the
        // parser and later calls return that same object, whose fields carry over from one parse
        // to the next.
        if (!(instance instanceof ReceiptParser)) {
            instance = new ReceiptParser();
        }
        return instance;
    }
    
	/**
	 * This method parse the xml string to display document node.
	 * 
	 * @param node
	 *            the Nodes of XML passed to it.
	 * @param indent
	 *            the indentation of XML.
	 * @param serviceObject
	 *            the webservice object.
	 * @return the webservice object.
	 */
	private TransactionWebService parseNode(Node node, int indent,
			TransactionWebService serviceObject) {

		logger = SessionHolder.getInstance();
		logger.loadSession("ReceiptAction=> ");
		logger.setText("ENTERING=> displayNode()");
		int type = node.getNodeType();
		// Walks the tree recursively; an element's text is read only when its sole child is a text
		// node, and length is tested first so an empty element never dereferences a null child.
		if (type == Node.ELEMENT_NODE) {
			NodeList list = node.getChildNodes();
			int length = list.getLength();
			Node child = list.item(0);
			if (length == 1 && child.getNodeType() == Node.TEXT_NODE) {
				// Names match case-insensitively after trimming; a later element of the same name
				// overwrites an earlier one, and other names are ignored.
				if ((node.getNodeName() != null)
						&& (node.getNodeName().trim().equalsIgnoreCase(
								"Status"))) {
					status = child.getNodeValue();
				}
				else if ((node.getNodeName() != null)
						&& (node.getNodeName().trim().equalsIgnoreCase(
								"ResponseMessage"))) {
					responseMessage = child.getNodeValue();
				}
				
			} else {
				// The return value is dropped because every call returns the same serviceObject.
				for (int ctr = 0; ctr < length; ctr++) {
					parseNode(list.item(ctr), indent + 1, serviceObject);
				}
			}
		} else {
			if (node.getNodeValue().trim().length() != 0) {

			}
		}
		logger.setText("EXITING=> displayNode()");
		return serviceObject;
	}

	/**
     * this method set the <code>StatusMessage</code> object.
     *
     * @param serviceObject the <code>TransactionWebService</code> object.
     */
    private void applyResponse(TransactionWebService serviceObject) {
   	
    	//set the value of the xml data to the <code>StatusMessage</code> object.
    	StatusMessage statusMsg = new StatusMessage();
        // Integer.parseInt does not trim, so " 0" throws; parseReceipt then reports 5034 and sets
        // no StatusMessage.
        if (status != null && status.trim().length() > 0)
        	statusMsg.setStatus(Integer.parseInt(status));
        if (responseMessage != null && responseMessage.trim().length() > 0)
        	statusMsg.setMessage(responseMessage);
        serviceObject.setReceiptResponse(statusMsg);
    }
    
    /**
	 * Reinitialise the objects.
	 */
    private void reset() {
    	// Clears the fields so the shared instance starts the next parse empty; a tag missing from
    	// the next response would otherwise keep this response's value.
    	status = null;
    	responseMessage = null;
    }
    
    /**
	 * this method parse the xml string.
	 * 
	 * @param xmlString the XML response string.
	 * @param serviceObject the <code>TransactionWebService</code> object.
	 * @return TransactionWebService webservice object
	 */
    public TransactionWebService parseReceipt(String xmlString,TransactionWebService serviceObject) {

        try {
        	logger = SessionHolder.getInstance();
        	logger.loadSession("ReceiptAction=> ");
            logger.setText("ENTERING=> parseString()");
            // For empty input, or when isEvtXmlEnabled is false, no StatusMessage is set on
            // serviceObject.
            if (xmlString != null && xmlString.trim().length() > 0) {
            	logger.appendText("xmlString is not null");
            	config = ServiceConfig.getInstance();
            	//Choose between XML and JSON parsing
    			if(config.isEvtXmlEnabled()) {
    				logger.appendText("Going to do XML Parsing");
    				//Applying the parsing for XML
    				factory = DocumentBuilderFactory.newInstance();
    				
    				// All features are set in one try, so the first one a parser rejects skips
    				// every one after it; secure processing goes first so it is applied before the
    				// parser-specific names.
    				try {
    					factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

    					/*Following features are not supported on all parsers! 
    					 */
    					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    				}
    				catch (Exception e) {
    					//do not throw exception due to the above mentioned reason
    				}

    				//construct a document builder
    				DocumentBuilder builder = factory.newDocumentBuilder();
    				//Using the input source object.
    				InputSource is = new InputSource();
    				//Using the String reader for reading the XML String 
    				is.setCharacterStream(new StringReader(xmlString));

    				//Applying the parsing for XML
    				document = builder.parse(is);

    				Element rootElement = document.getDocumentElement();
    				// Merges adjacent text nodes so a split value still passes parseNode's
    				// single-text-child test.
    				rootElement.normalize();
    				
    				//display node
    				parseNode(rootElement, 0, serviceObject);
    				
    				//set the value in the status message.
    				applyResponse(serviceObject);
    				//set the variable to null.
    				reset();
    			}
    			else {
    				logger.appendText("JSON Parsing");
    			}
            } else {
            	logger.appendText("xmlString is null in parseString().");
            }
        } catch (Exception ae) {
        	// Any exception, from parsing or from parseInt in applyResponse, reports 5034, and
        	// then no StatusMessage is set.
        	reset();
        	serviceObject.setWebServiceStatusCode(5034);
        	logger.setRaw("Exception in parseString() :: " + ae);
        }
        logger.setText("EXITING=> parseString()");
        return serviceObject;
    } 
}
