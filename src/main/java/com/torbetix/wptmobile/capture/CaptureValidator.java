/*
 * Checks that a capture request carried by a TransactionWebService holds every field a capture
 * needs, and returns true only when all checks pass. Callers get the shared instance through
 * getInstance and call validateCapture. That method reads the request, records in AppState whether
 * a void is allowed, then tests each required field in a fixed order and stops at the first blank
 * one. Chip transactions must also carry a further block of chip fields, while non-chip
 * transactions pass only with a POS entry mode of 11 or 81. Any exception during the checks is
 * logged and turned into a false result.
 */
package com.torbetix.wptmobile.capture;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.request.CaptureRequest;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

public class CaptureValidator {

    /**
     * Created on the first getInstance call and reused afterwards; the instanceof test is false
     * only while this field is still null.
     */
    private static CaptureValidator instance = null;
    private Logger logger = null;
    /**
     * Holds the request from the latest validateCapture call that got past the null check; it is
     * shared by every caller of the single instance and replaced on each call.
     */
    private CaptureRequest captureRequest = null;
    private AppState transactionState = null;
    public static CaptureValidator getInstance() {
        if (!(instance instanceof CaptureValidator))
            instance = new CaptureValidator();
        return instance;
    }

    public  boolean validateCapture(TransactionWebService obj)
    {
        // The logger is looked up again on every call under the name ValidateCaptureRequest, not
        // once per instance.
        logger = Logger.getLogger("ValidateCaptureRequest");
        logger.info("ENTERING=> validateCapture()");
        transactionState = AppState.getInstance(); //object of AppState class

        try
        {
            // A null service object or a null request is rejected before any field is read, so the
            // getter calls below never see a null request.
            if(CommonUtils.isNull(obj) || (CommonUtils.isNull(obj.getCaptureRequest())))
            {
                logger.info("Capture Request is null in validateCapture()");
                return false;
            }
            else{
                captureRequest = obj.getCaptureRequest();
            }

            // A blank result fails before parsing; otherwise it is parsed as an integer, and a
            // non-numeric value such as "A" makes parseInt throw, which skips both void setters
            // and ends in the catch block with false.
            if(CommonUtils.isBlank(captureRequest.getTransactionResult()))
            {

                logger.debug("transaction result validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }
            else if(Integer.parseInt(captureRequest.getTransactionResult()) == 1 || Integer.parseInt(captureRequest.getTransactionResult()) == 2)
            {
                // Results 1 and 2 allow a void and any other number forbids it; the flag is set
                // before the remaining checks, so it reflects this request even when a later check
                // returns false.
                transactionState.setVoidAllowed(true);
            }
            else{
                transactionState.setVoidAllowed(false);
            }


            // From here on each field is tested only for blankness via CommonUtils.isBlank;
            // content and format are not checked, and the first blank field ends the method.
            if(CommonUtils.isBlank(captureRequest.getPAN()))
            {
                logger.debug("pan validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }


            // Unlike the other fields, the transaction type is read from the service object, not
            // from the capture request.
            if(CommonUtils.isBlank(obj.getTransactionType()))
            {
                logger.debug("transaction type validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getCurrCode()))
            {
                logger.debug("Currency Code validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getTermCountryCode()))
            {
                logger.debug("Term Country Code validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getTID()))
            {
                logger.debug("TID validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getMID()))
            {
                logger.debug("MID validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getSeqNo()))
            {
                logger.debug("Seq No validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getPEM()))
            {
                logger.debug("POS Entry Mode validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getCardDetails()))
            {
                logger.debug("Card Details validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }


            if(CommonUtils.isBlank(captureRequest.getCHDKSN()))
            {
                logger.debug("CHDKSN validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }


            if(CommonUtils.isBlank(captureRequest.getCHDEncryptionData()))
            {
                logger.debug("CHDEncryptionData validation failed.");
                logger.info("EXITING=> validateCapture()");
                return false;
            }



            // The chip flag on the service object decides whether the chip fields below are
            // required; each is checked for blankness only, in order, and the first blank one
            // fails validation.
            if(obj.isChipTransactionFlag())
            {

                // chip transactions must carry the full chip data
                if(CommonUtils.isBlank(captureRequest.getCrypto()))
                {
                    logger.debug("Crypto validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAIP()))
                {
                    logger.debug("AIP validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getATC()))
                {
                    logger.debug("ATC validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getUnPredNum()))
                {
                    logger.debug("UnPredNum validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getTVR()))
                {
                    logger.debug("TVR validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getCTT()))
                {
                    logger.debug("CTT validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIAD()))
                {
                    logger.debug("IAD validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAID()))
                {
                    logger.debug("AID validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAVN()))
                {
                    logger.debug("AVN validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getCID()))
                {
                    logger.debug("CID validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getCVMR()))
                {
                    logger.debug("CVMR validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAUC()))
                {
                    logger.debug("AUC validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIACDefault()))
                {
                    logger.debug("IACDefault validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIACDenial()))
                {
                    logger.debug("IACDenial validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIACOnline()))
                {
                    logger.debug("IACOnline validation failed.");
                    logger.info("EXITING=> validateCapture()");
                    return false;
                }
            }
            else if(obj.isChipTransactionFlag()==false && (Integer.parseInt(captureRequest.getPEM()) == 11 || Integer.parseInt(captureRequest.getPEM()) == 81) ){
                // non-chip transactions are only allowed with POS entry mode 11 or 81
                logger.debug("In check of swipe transaction");
            }
            else{
                // Reached only for a non-chip transaction whose POS entry mode is a number other
                // than 11 or 81, which fails validation; a non-numeric entry mode instead throws
                // from parseInt and is handled by the catch block.
                logger.debug("xmlString is null in parseString().");
                logger.info("EXITING=> validateCapture()");
                return false;
            }
        }
        catch(Exception e)
        {
            // Any runtime failure in the checks, such as a number format error from parseInt, is
            // logged and reported as a failed validation instead of reaching the caller.
            logger.error("Exception in for loop in parseString() :"+e);
            logger.info("EXITING=> validateCapture()");
            return false;
        }
        // Reached only when every applicable check passed.
        logger.info("EXITING=> validateCapture()");
        return true;
    }
}
