/*
 * Drives the mobile EVT web-service calls for one TransactionWebService object. Each of the four
 * public operations builds an XML request with XmlRequestBuilder and sends it through
 * MobileEVTServiceHelper.callService under an operation name. A non-blank reply goes to the
 * matching parser, which returns the updated object. Capture, refund-by-reference and cancel share
 * one entry point, performCapture, which picks the operation from the numeric transaction type and
 * from whether a refund reference is present, and picks the parser by the same test. Failures hand
 * the object to ErrorHandler, some after setting a web-service status code (5005 for a blank
 * request or type, 5034 for an exception during capture).
 */
package com.torbetix.evt.webservice.config;

import com.torbetix.evt.handler.ErrorHandler;
import com.torbetix.evt.parsing.AuthoriseResponseParser;
import com.torbetix.evt.parsing.CancelTransactionParser;
import com.torbetix.evt.parsing.CaptureTransactionParser;
import com.torbetix.evt.parsing.MobileChargeEPOSAccountParser;
import com.torbetix.evt.parsing.ReceiptParser;
import com.torbetix.evt.parsing.RefundTransactionParser;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.helper.MobileEVTServiceHelper;
import com.torbetix.evt.webservice.response.CancelTxnResponse;
import com.torbetix.evt.webservice.response.CaptureResponse;
import com.torbetix.evt.webservice.response.RefundResponse;
import com.torbetix.validation.ResponseLogger;
import com.torbetix.session.SessionHolder;

public class TransactionCaller {
    
    /**
     * Created by getInstance on its first call and null until then.
     */
    public static TransactionCaller instance = null;
    /**
     * This one helper sends every request made by this caller; the first argument of callService
     * names the remote operation.
     */
    private MobileEVTServiceHelper serviceClient = new MobileEVTServiceHelper();
    /**
     * This field, logger and responseLog are reassigned during each call on the shared instance,
     * so between calls they hold whatever the latest call left in them.
     */
    private ErrorHandler errorHandler = null;
    private SessionHolder logger = null;
    /**
     * Matches the starting status of CaptureResponse, RefundResponse and CancelTxnResponse. It is
     * written as the status of placeholder responses when no reply arrives, and it is compared
     * with the object's web-service status code.
     */
    private final int unsetCode = -1;
    /**
     * Becomes the capture status only when no capture reply arrived and the object's web-service
     * status code equals -1.
     */
    private final int errorCode = 88;
    private ResponseLogger responseLog = null;
    
    private TransactionCaller() {
    }
    
    public static TransactionCaller getInstance() {
        // instanceof is false only for null, so the object is created on the first call and the
        // same one is returned afterwards.
        if( instance instanceof TransactionCaller ) {
        }
        else {
            instance = new TransactionCaller();
        }
        return instance;
    }
    
    /**
     * Types 0 and 20 go to refundReference when the refund request carries a non-blank reference,
     * and otherwise to captureEPOSEMVTransaction; type 3 goes to cancelEPOSEMVTransaction. Any
     * other type, for example "7", sends nothing and returns null, so parseCaptureResponse takes
     * its null branch, matches no case and leaves the object unchanged. The type must be a numeric
     * string: performCapture checks that it is non-blank before this runs.
     */
    private String getCaptureResponse( String request, TransactionWebService object ) {
        logger = SessionHolder.getInstance();
        logger.loadSession("MobileEVTWebServiceTransactionCaller=> ");
        logger.setText("ENTERING=> getCaptureResponse()");
        String response = null;
        switch (Integer.parseInt( object.getTransactionType() )) {
            case 0:
            case 20:
                if( object.getRefundTxnRequest() != null && object.getRefundTxnRequest().getReference() != null && object.getRefundTxnRequest().getReference().trim().length() > 0 ) {
                    response = serviceClient.callService( "refundReference", request, object );
                }
                else {
                    response = serviceClient.callService( "captureEPOSEMVTransaction", request, object );
                }
                logger.setText("EXITING=> getCaptureResponse()");
                break;
            case 3:
                response = serviceClient.callService( "cancelEPOSEMVTransaction", request, object );
                logger.setText("EXITING=> getCaptureResponse()");
                break;
            default:
                logger.setText("EXITING=> getCaptureResponse()");
                break;
        }
        return response;
    }
    
    /**
     * A non-blank reply is logged and passed to the parser for its type, and those cases return at
     * once without writing the EXITING line. A null or blank reply gets a placeholder response
     * object in its place, so callers still find a response carrying a status. Types other than 0,
     * 20 and 3 miss both switches and come back unchanged.
     */
    private TransactionWebService parseCaptureResponse( String response, TransactionWebService object ) {
        logger = SessionHolder.getInstance();
        logger.loadSession("MobileEVTWebServiceTransactionCaller=> ");
        logger.setText("ENTERING=> parseCaptureResponse()");
        responseLog = new ResponseLogger();
        if( response != null && response.trim().length() > 0 ) {
            logger.appendText("Capture response is not null");
            if( object.getTransactionType() != null && object.getTransactionType().trim().length() > 0 ) {
                responseLog.printResponse(response,true);
                switch (Integer.parseInt( object.getTransactionType())) {
                    case 0:
                    case 20:
                        // Uses the same reference test as getCaptureResponse, so a refundReference
                        // reply reaches the refund parser and a captureEPOSEMVTransaction reply
                        // reaches the capture parser.
                        if( object.getRefundTxnRequest() != null && object.getRefundTxnRequest().getReference() != null && object.getRefundTxnRequest().getReference().trim().length() > 0 ) {
                            object = RefundTransactionParser.getInstance().parseRefundTransaction( response, object );
                        }
                        else {
                            object = CaptureTransactionParser.getInstance().parseResponse( response, object );
                        }
                        return object;
                    case 3:
                        object = CancelTransactionParser.getInstance().parseResponse( response, object );
                        return object;
                }
            }
            else {
                logger.setRaw("TransactionType is null");
            }
        }
        else {
            logger.appendText("Capture response is null");
            if( object.getTransactionType() != null && object.getTransactionType().trim().length() > 0 ) {
                switch ( Integer.parseInt( object.getTransactionType() ) ) {
                    case 0:
                    case 20:
                        if( object.getRefundTxnRequest() != null && object.getRefundTxnRequest().getReference() != null && object.getRefundTxnRequest().getReference().trim().length() > 0 ) {
                            RefundResponse refundResponse = new RefundResponse();
                            refundResponse.setStatus(unsetCode);
                            object.setRefundTxnResponse( refundResponse );
                        }
                        else {
                            CaptureResponse captureResponse = new CaptureResponse();
                            // Example: when the web-service status code is -1, the placeholder
                            // capture status becomes 88; any other code, such as 5034, leaves it
                            // at -1.
                            if( object.getWebServiceStatusCode() == unsetCode ) {
                                captureResponse.setStatus(errorCode);
                            }
                            else {
                                captureResponse.setStatus(unsetCode);
                            }
                            object.setCaptureResponse( captureResponse );
                        }
                        break;
                    case 3:
                        CancelTxnResponse cancelResponse = new CancelTxnResponse();
                        cancelResponse.setStatus( unsetCode );
                        object.setCancelTxnResponse( cancelResponse );
                        break;
                }
            }
            else {
                logger.setRaw("TransactionType is null");
            }
            
        }
        logger.setText("EXITING=> parseCaptureResponse()");
        return object;
    }
    
    /**
     * Entry point for capture, refund-by-reference and cancel. A null object is logged and
     * returned as null. A blank type or a blank built request sets 5005, and an exception while
     * building, sending or parsing sets 5034. Each of these paths then calls
     * ErrorHandler.onCaptureError and returns its result. The code is set before that call, so the
     * handler receives the object already carrying it.
     */
    public TransactionWebService performCapture( TransactionWebService object ) {
        logger = SessionHolder.getInstance();
        logger.loadSession("MobileEVTWebServiceTransactionCaller=> ");
        logger.setText("ENTERING=> performCapture()");
        String captureResponse = null;
        XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
        errorHandler = new ErrorHandler();
        if( object != null ) {
            try {
                // Needed because getCaptureResponse parses the type without its own blank check.
                if (object.getTransactionType() != null && object.getTransactionType().trim().length() > 0 ){
                    String request = xmlBuilder.buildCaptureEposRequest( object );
                    if( request != null && request.trim().length() > 0 ) {
                        captureResponse = getCaptureResponse( request, object );
                        object = parseCaptureResponse( captureResponse, object );
                    }
                    else {
                        object.setWebServiceStatusCode( 5005 );
                        logger.appendText("request is null");
                        object = errorHandler.onCaptureError( object );
                        return object;
                    }
                }
                else {
                    logger.setRaw("TransactionType is null");
                    object.setWebServiceStatusCode( 5005 );
                    logger.setText("EXITING=> performCapture()");
                    object = errorHandler.onCaptureError( object );
                    return object;
                }
            }
            catch( Exception e ) {
                // Also reached when the type is not a number, since Integer.parseInt throws
                // NumberFormatException, which is an Exception.
                object.setWebServiceStatusCode( 5034 );
                logger.setRaw("Exception in captureEPOSEMVTransaction() :: " + e );
                object = errorHandler.onCaptureError( object );
                return object;
            }
        }
        else {
            logger.appendText("transaction object is null");
        }
        logger.setText("EXITING=> performCapture()");
        return object;
    }
    
    /**
     * Sends an authoriseEPOSEMVTransaction request and parses a non-blank reply with
     * AuthoriseResponseParser. Only the blank-request path sets a code (5005). An empty reply or
     * an exception reaches onAuthoriseError with whatever code the object already holds. A null
     * object is returned as null.
     */
    public TransactionWebService performAuthorisation( TransactionWebService object ) {
        logger = SessionHolder.getInstance();
        logger.loadSession("MobileEVTWebServiceTransactionCaller=> ");
        logger.setText("ENTERING=> performAuthorisation()");
        String authResponse = null;
        XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
        errorHandler = new ErrorHandler();
        responseLog = new ResponseLogger();
        if( object != null ) {
            try {
                String request = xmlBuilder.buildAuthoriseRequest( object );
                if( request != null && request.trim().length() > 0 ) {
                    authResponse = serviceClient.callService( "authoriseEPOSEMVTransaction", request, object );
                    if( authResponse != null && authResponse.trim().length() > 0 ) {
                        logger.appendText("Auth response is not null");
                        AuthoriseResponseParser processor = AuthoriseResponseParser.getInstance();
                        responseLog.printResponse(authResponse,false);
                        object = processor.parseResponse( authResponse, object );
                    }
                    else {
                        logger.appendText("Auth response is null");
                        object = errorHandler.onAuthoriseError( object );
                        return object;
                    }
                }
                else {
                    logger.appendText("request is null");
                    object.setWebServiceStatusCode( 5005 );
                    object = errorHandler.onAuthoriseError( object );
                    return object;
                }
            }
            catch( Exception e ) {
                logger.setRaw("Exception in authoriseEPOSEMVTransaction() :: " + e );
                object = errorHandler.onAuthoriseError( object );
                return object;
            }
        }
        else {
            logger.appendText("transaction object is null");
        }
        logger.setText("EXITING=> performAuthorisation()");
        return object;
    }
    
    /**
     * Follows the performAuthorisation flow for the sendReceipt operation and ReceiptParser, but
     * no branch returns early: every path reaches the final return, and the EXITING line is logged
     * only in the null-object branch.
     */
    public TransactionWebService sendReceipt( TransactionWebService object ) {
        logger = SessionHolder.getInstance();
        logger.loadSession("MobileEVTWebServiceTransactionCaller=> ");
        logger.setText("ENTERING=> sendReceipt()");
        String receipt = null;
        XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
        errorHandler = new ErrorHandler();
        responseLog = new ResponseLogger();
        if( object != null ) {
            try {
                String request = xmlBuilder.buildReceiptRequest( object );
                if( request != null && request.trim().length() > 0 ) {
                    receipt = serviceClient.callService( "sendReceipt", request, object );
                    if( receipt != null && receipt.trim().length() > 0 ) {
                        logger.appendText("Receipt response is not null");
                        ReceiptParser processor = ReceiptParser.getInstance();
                        responseLog.printResponse(receipt,true);
                        object = processor.parseReceipt( receipt, object );
                    }
                    else {
                        logger.appendText("Receipt response is null");
                        object = errorHandler.onReceiptError( object );
                    }
                }
                else {
                    logger.appendText("request is null");
                    object.setWebServiceStatusCode( 5005 );
                    object = errorHandler.onReceiptError( object );
                }
            }
            catch( Exception e ) {
                logger.setRaw("Exception in sendReceipt() :: " + e );
                object = errorHandler.onReceiptError( object );
            }
        }
        else {
            logger.appendText("transaction object is null");
            logger.setText("EXITING=> sendReceipt()");
            
        }
       
        return object;
    }
    
    /**
     * Follows the performAuthorisation flow for the chargeEPOSAccount operation with
     * MobileChargeEPOSAccountParser. A blank request sets 5005, while an empty reply or an
     * exception reaches onChargeError without a new code.
     */
    public TransactionWebService chargeEPOSAccount( TransactionWebService object ) {
        logger = SessionHolder.getInstance();
        logger.loadSession("MobileEVTWebServiceTransactionCaller=> ");
        logger.setText("ENTERING=> chargeEPOSAccount()");
        String chargeAccountResponse = null;
        XmlRequestBuilder xmlBuilder = XmlRequestBuilder.getInstance();
        errorHandler = new ErrorHandler();
        responseLog = new ResponseLogger();
        if( object != null ) {
            try {
                String request = xmlBuilder.buildChargeAccountRequest( object );
                if( request != null && request.trim().length() > 0 ) {
                    chargeAccountResponse = serviceClient.callService( "chargeEPOSAccount", request, object );
                    if( chargeAccountResponse != null && chargeAccountResponse.trim().length() > 0 ) {
                        logger.appendText("chargeEPOSAccount response is not null");
                        MobileChargeEPOSAccountParser processor = MobileChargeEPOSAccountParser.getInstance();
                        responseLog.printResponse(chargeAccountResponse,false);
                        object = processor.parseMobileChargeEPOSAccount( chargeAccountResponse, object );
                    }
                    else {
                        logger.appendText("chargeEPOSAccount response is null");
                        object = errorHandler.onChargeError( object );
                        return object;
                    }
                }
                else {
                    logger.appendText("request is null");
                    object.setWebServiceStatusCode( 5005 );
                    object = errorHandler.onChargeError( object );
                    return object;
                }
            }
            catch( Exception e ) {
                logger.setRaw("Exception in chargeEPOSAccount() :: " + e );
                object = errorHandler.onChargeError( object );
                return object;
            }
        }
        else {
            logger.appendText("transaction object is null");
        }
        logger.setText("EXITING=> chargeEPOSAccount()");
        return object;
    }
    
    
}
