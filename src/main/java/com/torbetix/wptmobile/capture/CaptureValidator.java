package com.torbetix.wptmobile.capture;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.request.CaptureRequest;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.CommonUtils;

import org.a.a.l;

/**
 * Validates the capture request carried by a TransactionWebService and records in AppState whether
 * a void is allowed.
 */
public class CaptureValidator {

    /**
     * Created on the first getInstance call and then reused. The fields below are overwritten on
     * every validation, so they only hold values from the latest call.
     */
    private static CaptureValidator instance = null;
    private l logger = null;
    private CaptureRequest captureRequest = null;
    private AppState transactionState = null;
    public static CaptureValidator getInstance() {
        // When instance is null, instanceof is false, so the first call creates the object.
        if (!(instance instanceof CaptureValidator))
            instance = new CaptureValidator();
        return instance;
    }

    /**
     * Returns true only when every required field is non-blank. Chip transactions must also carry
     * all chip fields. Non-chip transactions must have POS entry mode 11 or 81. Any exception,
     * including a failed integer parse, yields false.
     */
    public  boolean validateCapture2(TransactionWebService obj)
    {
        logger = l.b("ValidateCaptureRequest");
        logger.c("ENTERING=> validateCapture()");
        transactionState = AppState.getInstance(); //object of AppState class

        try
        {
            // A null service object or a null capture request fails before any field is read.
            if(CommonUtils.isNull(obj) || (CommonUtils.isNull(obj.getCaptureRequest())))
            {
                logger.c("Capture Request is null in validateCapture()");
                return false;
            }
            else{
                captureRequest = obj.getCaptureRequest();
            }

            // A blank transaction result fails before voidAllowed is touched.
            if(CommonUtils.isBlank(captureRequest.getTransactionResult()))
            {

                logger.a("transaction result validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }
            else if(Integer.parseInt(captureRequest.getTransactionResult()) == 1 || Integer.parseInt(captureRequest.getTransactionResult()) == 2)
            {
                transactionState.setVoidAllowed(true);
            }
            else{
                transactionState.setVoidAllowed(false);
            }


            if(CommonUtils.isBlank(captureRequest.getPAN()))
            {
                logger.a("pan validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }


            // The transaction type is read from the service object, not from the capture request.
            if(CommonUtils.isBlank(obj.getTransactionType()))
            {
                logger.a("transaction type validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getCurrCode()))
            {
                logger.a("Currency Code validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getTermCountryCode()))
            {
                logger.a("Term Country Code validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getTID()))
            {
                logger.a("TID validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getMID()))
            {
                logger.a("MID validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getSeqNo()))
            {
                logger.a("Seq No validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }

            // POS entry mode is parsed as an integer later for non-chip transactions, so passing
            // this non-blank check is not enough.
            if(CommonUtils.isBlank(captureRequest.getPEM()))
            {
                logger.a("POS Entry Mode validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }

            if(CommonUtils.isBlank(captureRequest.getCardDetails()))
            {
                logger.a("Card Details validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }


            if(CommonUtils.isBlank(captureRequest.getCHDKSN()))
            {
                logger.a("CHDKSN validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }


            if(CommonUtils.isBlank(captureRequest.getCHDEncryptionData()))
            {
                logger.a("CHDEncryptionData validation failed.");
                logger.c("EXITING=> validateCapture()");
                return false;
            }



            // The chip flag comes from the service object and decides which set of fields is
            // required.
            if(obj.isChipTransactionFlag())
            {

                // chip transactions must carry the full chip data
                if(CommonUtils.isBlank(captureRequest.getCrypto()))
                {
                    logger.a("Crypto validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAIP()))
                {
                    logger.a("AIP validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getATC()))
                {
                    logger.a("ATC validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getUnPredNum()))
                {
                    logger.a("UnPredNum validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getTVR()))
                {
                    logger.a("TVR validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getCTT()))
                {
                    logger.a("CTT validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIAD()))
                {
                    logger.a("IAD validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAID()))
                {
                    logger.a("AID validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAVN()))
                {
                    logger.a("AVN validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getCID()))
                {
                    logger.a("CID validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getCVMR()))
                {
                    logger.a("CVMR validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getAUC()))
                {
                    logger.a("AUC validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIACDefault()))
                {
                    logger.a("IACDefault validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIACDenial()))
                {
                    logger.a("IACDenial validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
                if(CommonUtils.isBlank(captureRequest.getIACOnline()))
                {
                    logger.a("IACOnline validation failed.");
                    logger.c("EXITING=> validateCapture()");
                    return false;
                }
            }
            else if(obj.isChipTransactionFlag()==false && (Integer.parseInt(captureRequest.getPEM()) == 11 || Integer.parseInt(captureRequest.getPEM()) == 81) ){
                // non-chip transactions are only allowed with POS entry mode 11 or 81
                logger.a("In check of swipe transaction");
            }
            else{
                // Reached for a non-chip transaction whose numeric POS entry mode is neither 11
                // nor 81.
                logger.a("xmlString is null in parseString().");
                logger.c("EXITING=> validateCapture()");
                return false;
            }
        }
        catch(Exception e)
        {
            // A non-numeric transaction result or POS entry mode lands here, for example "A1" for
            // either field.
            logger.b((Object) ("Exception in for loop in parseString() :"+e));
            logger.c("EXITING=> validateCapture()");
            return false;
        }
        logger.c("EXITING=> validateCapture()");
        return true;
    }
}
