package com.torbetix.wptmobile.util;

import com.torbetix.evt.webservice.response.CancelResult;
import com.torbetix.evt.webservice.response.StatusResult;
import com.torbetix.evt.webservice.response.ChargeResult;
import com.torbetix.evt.webservice.payload.ExtendedOptions;
import com.torbetix.evt.webservice.payload.ExtendedOptionsList;
import com.torbetix.evt.webservice.payload.PaymentDetails;
import com.torbetix.evt.webservice.payload.PaymentDetailsList;
import com.torbetix.evt.webservice.payload.ShippingAddress;
import com.torbetix.evt.webservice.payload.ShippingAddressList;
import com.torbetix.evt.webservice.payload.TransactionDetails;
import com.torbetix.evt.webservice.payload.TransactionDetailsList;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.logging.LogConfigurator;
import org.apache.log4j.Logger;

/*** Utility Class to fetch the issuer code and different Pan length as bin Ranges are loaded into memory.
 * 
 * Reading the stored data sets based on their PAN's Bin Range.
 * 
 * */
public class CardRangeUtility
{

	private static Logger log = LogConfigurator.getLogger("DataSetsUtility=>");

	
	/**
	 * Created on first use by getInstance and shared by all callers afterwards.
	 */
	private static CardRangeUtility instance=null;

	public static int defaultCode=0;
	
	public static int maxRetries = 3;
		
	/** Acquirer record list kept in memory for multiple operations.*/
	private TransactionDetailsList acquirerRecord = null;

	/** Acquirer Entities fetched from the acquirer record for multiple operations. */
	private TransactionDetails transactionDetails[] = null;
	
	/** Object of Settings class used for interacting application settings. */
	private AppState settings=AppState.getInstance();
	
	/** Value of the EMV parameter DF0D for the matched AID. */
	public String emvDf0dValue = null;

	/** Value of the EMV parameter DF0E for the matched AID. */
	public String emvDf0eValue = null;

	/** Value of the EMV parameter DF0F for the matched AID. */
	public String emvDf0fValue = null;
	
	
	/***This method caps the ceiling limit to maximum 99999.99
	 * @param ceilLmt Ceiling limit retrieved from the bin range
	 * @return  Capped value for Ceiling limit
	 * 
	 * */
	private float capCeilingLimit(float ceilLmt)
	{

		// Only limits at or above 99999.99 are changed. Zero, negative and smaller values pass
		// through, so 123456.78 becomes 99999.99 and 150.00 stays as it is.
		if(ceilLmt>0&&(!(ceilLmt>=0&&ceilLmt<99999.99f)))
		{
			if(ceilLmt>=99999.99f)
				return 99999.99f;
		}
		return ceilLmt;
	}
	
	/***This method acts as a singleton class object for this class
	 * @return Single instance of this class.
	 * 
	 * */
	public static CardRangeUtility getInstance(){
		
		// instanceof is false for null, so the first call creates the instance and later calls
		// return the same one.
		if(!(instance instanceof CardRangeUtility))
			instance=new CardRangeUtility();
		
		
		return instance;
	}
	
	/** This method returns the corresponding value for a hex digit.
	 * @param digit hex digit for which the corresponding value is returned
	 * @return the corresponding value for the hex digit (zero-ed on the sign value)
	 * 
	 * */
	protected int hexDigitValue(char digit)
	{

		// Accepts upper and lower case. Any other character throws IllegalArgumentException, which
		// hexStringToBytes passes on to its caller.
		if(digit>='0'&&digit<='9')
			return(digit-'0');
		if(digit>='A'&&digit<='F')
			return(digit-'A'+10);
		if(digit>='a'&&digit<='f')
			return(digit-'a'+10);
		throw(new IllegalArgumentException("Hex.fromDigit : Not a valid Hex character - "+digit));
	}

	/*** This getter method returns the Emv DF0D Value fetched for the application
	 * @return DF0D value
	 * 
	 * */
	public String getEmvDf0dValue()
	{

		return emvDf0dValue;
	}
	
	/**
	 * Derives the card verification method code from the CVM data.
	 * @param cardClass card class
	 * @param cvm CVM type
	 * @param customerVerificationMethod CVM result bytes
	 * @return the code as a string, or null if the CVM type is not supported
	 */
	public String getCardVerificationMethod(int cardClass,int cvm,byte[] customerVerificationMethod)
	{
		// Every branch below assigns this, so the starting value never survives.
		int cardVerificationMethod=2;

		log.info("ENTERING=> getCardVerificationMethod()");
		
		// For type 5 the result bytes are read at indexes 0 and 2, so the array must hold at least
		// three bytes. For other types it is not read.
		if(cvm==5) 
		{ 
			// Most method codes match with or without bit 0x40 set in byte 0. Codes 1, 2 and 4
			// give 2 only when byte 2 equals 2; otherwise they fall through to 9.
			if((customerVerificationMethod[0]==0x1 || customerVerificationMethod[0]==0x41) && 
					customerVerificationMethod[2]==0x2)
				cardVerificationMethod=2;
			else if((customerVerificationMethod[0]==0x2 || customerVerificationMethod[0]==0x42) && 
					customerVerificationMethod[2]==0x2) 
				cardVerificationMethod=2;		
			else if((customerVerificationMethod[0]==0x3 || customerVerificationMethod[0]==0x43))
				cardVerificationMethod=10;		
			else if((customerVerificationMethod[0]==0x4 || customerVerificationMethod[0]==0x44) && 
					customerVerificationMethod[2]==0x2) 
				cardVerificationMethod=2;		
			else if((customerVerificationMethod[0]==0x5 || customerVerificationMethod[0]==0x45))
				cardVerificationMethod=10;		
			else if((customerVerificationMethod[0]==0x1e || customerVerificationMethod[0]==0x5e))
			{
				// Card class 0x19 gives 8 here and for type 2. Every other class gives 1.
				if(cardClass==0x19)
					cardVerificationMethod=8;
				else
					cardVerificationMethod=1;
			}
			else if((customerVerificationMethod[0]==0x1f || customerVerificationMethod[0]==0x5f) || 
					(customerVerificationMethod[0]==0x3f) || (customerVerificationMethod[0]==0x0))
				cardVerificationMethod=8;
			else 
				cardVerificationMethod=9;
		}else if(cvm==2)
		{
			if(cardClass==0x19)
				cardVerificationMethod=8;
			else
				cardVerificationMethod=1;
		}else if(cvm==0x15)
			cardVerificationMethod=1;
		else if(cvm==0x1b)
			cardVerificationMethod=7;
		else
			cardVerificationMethod=-1;
		
		// Unsupported types leave -1, which is returned as null rather than as a number.
		String cvmValue=null;
		if(cardVerificationMethod>=0)
		{
			log.info("EXITING=> getCardVerificationMethod()");
			cvmValue=String.valueOf(cardVerificationMethod);
		}else{
			log.info("EXITING=> getCardVerificationMethod()");
		}
		
		return cvmValue;
	}
	
	/*** This method sets the Emv Df Value fetched for the application
	 * @param emvDf Emv Df to be assigned
	 * 
	 * */
	public void setEmvDf0dValue(String emvDf)
	{

		this.emvDf0dValue=emvDf;
	}

	/** This method returns the emvDf0E Value*/
	public String getEmvDf0eValue()
	{

		return emvDf0eValue;
	}

	/*** This method sets the Emv Df Value fetched for the application
	 * @param emvDf Emv Df to be assigned
	 * 
	 * */
	public void setEmvDf0eValue(String emvDf)
	{

		this.emvDf0eValue=emvDf;
	}

	/** This method returns the emvDf0F Value*/
	public String getEmvDf0fValue()
	{

		return emvDf0fValue;
	}
	/*** This method sets the Emv Df Value fetched for the application
	 * @param emvDf Emv Df to be assigned
	 * 
	 * */
	public void setEmvDf0fValue(String emvDf)
	{

		this.emvDf0fValue=emvDf;
	}

	/*** This method retrieves the Issuer Data from memory based on the PAN number.
	 * @param panNo takes the bin range number
	 *  Returns nothing.
	 * 
	 * */
	public void updateIssuerData(String panNo)
	{

		log.info("ENTERING=> getIssuerData()");
		String reference="";
		// Re-read on each call instead of relying on the instance taken at construction.
		settings=AppState.getInstance();
		try
		{
			String description="";

			ExtendedOptions extendedOptions= getRangeDetailsForPan(panNo);
			// Settings change only when a range matches. With no match, the previous currency and
			// receipt text are kept. Any exception, including one from the range lookup, is logged
			// and ends the update.
			if(!CommonUtils.isNull(extendedOptions))
			{
				description=extendedOptions.getDescription();
				reference=extendedOptions.getReference();
			
			// The range's reference is stored as the currency and its description as the receipt
			// text.
			settings.setCurrency(reference);
			settings.setReceiptText(description);
			}
			
		}
		catch(Exception e)
		{
			log.error("Exception in getIssuerData() :: "+e);
		}

		log.info("EXITING=> getIssuerData()");

	}

	/** This method returns the merchant ID
	 * @return merchant ID string.
	 * 
	 * */
	public String getMerchantId()
	{
		// Finds an issuer code, then returns the order code of the acquirer entry whose
		// transaction ID equals it. Returns null when nothing matches or anything throws.
		String merchantID=null; 

		log.info("ENTERING=> getMerchantID()");

		try{
			
			PrefsStore prefsStore=new PrefsStore();
			CancelResult cbd = (CancelResult)prefsStore.getDataSet("ISSUERDATASET",CancelResult.class);
			String issuerCode=null;
			// Replaces the cached acquirer list. It is overwritten again below only when the
			// acquirer data set is present.
			acquirerRecord=new TransactionDetailsList();
			StatusResult staticConfigCbd = (StatusResult)prefsStore.getDataSet("ACQUIRERDATASET",StatusResult.class);
			
			if(!CommonUtils.isNull(cbd))
			{
				ExtendedOptions extnOptions[]=null;
				ExtendedOptionsList extnOptionsList=cbd.getPayload();
			
				// The receipt number is used as the PAN for the range lookup, and the matched
				// range's max-retries value is the issuer code. If no range matches, or no receipt
				// number is set, the first record with reference 001 supplies it.
				if(!CommonUtils.isBlank(settings.getReceiptNumber()))
				{

					ExtendedOptions extendedOptions= getRangeDetailsForPan(settings.getReceiptNumber());
					if(!CommonUtils.isNull(extendedOptions))
					{
						log.debug("inside if rangeDetails..");
						issuerCode=String.valueOf(extendedOptions.getMaxRetries());
					}
					else
					{
						log.debug("inside else rangeDetails..");
						if(!CommonUtils.isNull(extnOptionsList))
						{
							extnOptions=extnOptionsList.getItems();
							for(int iRows=0;iRows<extnOptions.length;iRows++)
							{
								if(CommonUtils.equalsIgnoreCaseTrimmed(extnOptions[iRows].getReference(),"001"))
								{
									issuerCode=String.valueOf(extnOptions[iRows].getMaxRetries());
									break;
								}
							}
						}
					}
				}
				else
				{
					if(!CommonUtils.isNull(extnOptionsList))
					{
						extnOptions=extnOptionsList.getItems();

						for(int iRows=0;iRows<extnOptions.length;iRows++)
						{
							if(CommonUtils.equalsIgnoreCaseTrimmed(extnOptions[iRows].getReference(),"001"))
							{
								issuerCode=String.valueOf(extnOptions[iRows].getMaxRetries());
								break;
							}
						}
					}
				}
			}
			
			if(!CommonUtils.isNull(staticConfigCbd))
			{
				acquirerRecord = staticConfigCbd.getPayload();
				// Cleared so entries from an earlier call do not remain when this data set has no
				// payload.
				transactionDetails = null;
				if(!CommonUtils.isNull(acquirerRecord))
				{
					transactionDetails = acquirerRecord.getItems();
					if(!CommonUtils.isNull(transactionDetails))
					{
						if(transactionDetails.length>0)
						{
							for(int count=0;count<transactionDetails.length;count++)
							{
								// The first entry whose transaction ID matches, ignoring case and
								// surrounding spaces, wins.
								if(CommonUtils.equalsIgnoreCaseTrimmed( transactionDetails[count].getTransactionId(),issuerCode))
								{
									merchantID =transactionDetails[count].getOrderCode();
									
									break;
								}	
							}
						}
					}
				}
			}


			log.info("EXITING=> getMerchantID()");

		}catch(Exception e)
		{
			log.error("Exception in getMerchantID() :: "+e);
		}

		return merchantID;
	}

	/*** This method retrieves the Issuer Code from memory based on the PAN number.
	 * @param panNo takes the bin range number
	 * @return issuer Code string associated with bin range.
	 * 
	 * */
	public String getIssuerCode(String panNo)
	{
		log.info("ENTERING=> getIssuerCode()");
		String reference=null;
		settings=AppState.getInstance();
		try
		{
			ExtendedOptions extendedOptions= getRangeDetailsForPan(panNo);
			// On no match the method returns null and leaves the currency setting untouched.
			if(!CommonUtils.isNull(extendedOptions))
			{
				reference=extendedOptions.getReference();
			
			settings.setCurrency(reference);
			
			}
			
		}catch(Exception e)
		{
			log.error("Exception in getIssuerCode() :: "+e);
		}

		log.info("EXITING=> getIssuerCode()");

		return reference;
	}


	/*** This method retrieves the Ceiling limit for the different bin ranges from memory
	 * @return ceiling Limit Value
	 * 
	 * */
	public float getCeilingLimit()
	{

		log.info("ENTERING=> checkCeilingLimit()");

		// Stays empty when no record has reference 001.
		String issuerCode="";
		int ceilLmt=0;
		float finalCeilLmt=0;
		PrefsStore prefsStore=new PrefsStore();
		settings=AppState.getInstance();
		// Unlike getMerchantId, this uses no PAN. The issuer code always comes from the first
		// record with reference 001.
		CancelResult issuerCbd = (CancelResult)prefsStore.getDataSet("ISSUERDATASET",CancelResult.class);
		if(!CommonUtils.isNull(issuerCbd))
		{
			ExtendedOptionsList extndOptionsList=issuerCbd.getPayload();
			ExtendedOptions extndOptions[]=extndOptionsList.getItems();

			if(!CommonUtils.isNull(extndOptions))
			{
				for(int iRows=0;iRows<extndOptions.length;iRows++)
				{
					if(CommonUtils.equalsIgnoreCaseTrimmed(extndOptions[iRows].getReference(),"001"))
					{
						issuerCode=String.valueOf(extndOptions[iRows].getMaxRetries());
						break;
					}
				}
			}
		}

		StatusResult acquirerCbd = (StatusResult)prefsStore.getDataSet("ACQUIRERDATASET",StatusResult.class);
		
		TransactionDetailsList acquirerRecord=CommonUtils.isNull(acquirerCbd)?null:acquirerCbd.getPayload();

		if(!CommonUtils.isNull(acquirerRecord))
		{
			
			TransactionDetails transactionDetails[] = acquirerRecord.getItems();
			
			if(!CommonUtils.isNull(transactionDetails))
			{
				if(transactionDetails.length>0)
				{
					for(int count=0;count<transactionDetails.length;count++)
					{
						if(CommonUtils.equalsIgnoreCaseTrimmed( transactionDetails[count].getTransactionId(),issuerCode))
						{
							ceilLmt = transactionDetails[count].getCount();
							log.debug("ceilingLmt :: "+ceilLmt);
							break;
						}	
					}
				}
			}
		}
		// The stored count is in cents. Casting before dividing keeps the fraction, so 1234 gives
		// 12.34. 12345678 gives 123456.78, which is then capped to 99999.99.
		finalCeilLmt=capCeilingLimit((float)ceilLmt/100);
		
		log.debug("Returning CeilingLimit :: "+finalCeilLmt);
		log.info("EXITING=> checkCeilingLimit()");
		return finalCeilLmt;
	}
	

	/*** This method compares the length of the given pan details with the bin range card length  from memory
	 * @param panDetails PAN that is entered by the user
	 * @return false if the bin range requires a length check and the PAN length differs, else true.
	 * 
	 * */
	public boolean isPanLengthValid(String panDetails)
	{

		log.info("ENTERING=> validPANLength()");
		// Defaults to true, so no matching range, a range without the check, or an exception all
		// accept the PAN.
		boolean performPANLenCheck=true;
		settings=AppState.getInstance();
		try
		{
			ExtendedOptions extendedOptions= getRangeDetailsForPan(panDetails);
			if(!CommonUtils.isNull(extendedOptions))
			{
				log.debug("rangeDetails is not empty");
				// The range's notify flag turns the check on, and its priority holds the required
				// PAN length. A 15-digit PAN against a priority of 16 fails.
				if(extendedOptions.getNotify()&& !CommonUtils.isBlank(panDetails) && (panDetails.length()!= extendedOptions.getPriority()))
				{
					performPANLenCheck=false;
					log.debug("performPANLenCheck :: false");
				}
		    	
			}
		}
		catch(Exception e)
		{
			log.error("Exception in validPANLength() :: "+e);
		}

		log.info("EXITING=> validPANLength()");

		return performPANLenCheck;
	}



	/*** This method converts Ceiling Limit into cents from memory
	 * @return Ceiling Limit value converted into cents, or -1 if there is no positive limit.
	 * 
	 * */
	public long getCeilingLimitCents()
	{

		float finalLmt = getCeilingLimit();
		// A limit of 15000.0 gives 1500000, and zero or less gives -1. The cast drops any fraction
		// of a cent.
		return (finalLmt>0)?(long)(100*finalLmt):-1;
	}

	/*** This method checks whether a bin range exists for the given PAN.
	 * @param panDetails PAN details that is entered by the user
	 * @return true if a bin range contains the PAN, else false.
	 * 
	 * */
	public boolean isBinRangeExist(String panDetails)
	{

		log.info("ENTERING=> isBinRangesExist()");
		// Any exception from the lookup is logged and reported as false.
		boolean isBinRangeExist=false;
		settings=AppState.getInstance();
		try
		{
			ExtendedOptions extendedOptions= getRangeDetailsForPan(panDetails);
			
			if(!CommonUtils.isNull(extendedOptions))
			{
				log.debug("CARD IS IN BINRANGE");
				isBinRangeExist=true;
			}
			else
			{
				log.debug("CARD DOES NOT EXIST IN BINRANGE");
			}
		}
		catch(Exception e)
		{
			log.error("Exception in isBinRangesExist() :: "+e);
		}
		
		
		log.info("EXITING=> isBinRangesExist()");
		return isBinRangeExist;
	}
	
	/*** This method finds the bin range record whose range contains the PAN prefix.
	 * @param panDetails PAN details that is entered by the user
	 * @return ExtendedOptions the matching bin range record, or null.
	 * 
	 * */
	public ExtendedOptions getRangeDetailsForPan(String panDetails)
	{
		
		log.info("ENTERING=> getRangeDetailsForPAN()");
		
	    // The issuer data set is read from storage on every call; nothing is cached here.
	    PrefsStore prefsstore=new PrefsStore();
		CancelResult cbd = (CancelResult)prefsstore.getDataSet("ISSUERDATASET",CancelResult.class);
	
		if(! CommonUtils.isNull(cbd))
		{
			ExtendedOptionsList extndOptionsList = cbd.getPayload();
			
			// A missing data set, a missing list or a blank PAN returns null.
			if(!CommonUtils.isNull(extndOptionsList)&&!CommonUtils.isBlank(panDetails))
			{
				log.debug("pan is not null.");
				
				ExtendedOptions extndOptions[] = extndOptionsList.getItems();
				
				String tempBinRange="";
				
				for(int count=0;count<extndOptions.length;count++)
				{
					// Each record sets its own prefix length. The PAN must be at least that long,
					// or substring throws StringIndexOutOfBoundsException to the caller.
					tempBinRange = panDetails.substring(0,extndOptions[count].getTimeout());
					// Bounds are inclusive and compared as strings, which orders digit strings of
					// equal length numerically: prefix 4567 falls between 4500 and 4599. The first
					// matching record wins, so record order decides between overlapping ranges.
					if((tempBinRange.compareTo(extndOptions[count].getChannel())>=0)&& 
							(tempBinRange.compareTo(extndOptions[count].getLocale())<=0))
					{
						log.debug("returning record.");
						log.info("EXITING=> getRangeDetailsForPAN()");
						return extndOptions[count];
					}
				}
			}
		}
		
		log.debug("returning null.");
		log.info("EXITING=> getRangeDetailsForPAN()");
		
		return null;
	}
	

	/**
	 * Loads the DF0D, DF0E and DF0F values for the AID found in the ICC data.
	 * @param ICCData ICC data to search for a known AID
	 * @return true if all three values are set
	 */
	public boolean loadAidDataSet(String ICCData)
	{		
		boolean blnLoadAidDataSet=false;
		log.info("ENTERING=> getAIDDataSet()");
		String strICCValue="";
		PrefsStore prefsStore=new PrefsStore();
		ChargeResult emvConfig = (ChargeResult)prefsStore.getDataSet("EMVCONFIGURATIONDATASET",ChargeResult.class);
		ShippingAddressList shippingDetails=null;
		if(!CommonUtils.isNull(emvConfig))
		{
			PaymentDetailsList allowedCurrencies = emvConfig.getPayload().getPayments();
			
			shippingDetails = emvConfig.getPayload().getShippingAddresses();
			PaymentDetails[] currencyDetails=null;
			if(!CommonUtils.isNull(allowedCurrencies))
			{
				currencyDetails = allowedCurrencies.getItems();
				for(int count=0; count < currencyDetails.length;count++)
				{
					// The first payment entry whose merchant code appears anywhere in the trimmed
					// ICC data gives the key, taken from its currency field.
					if(!CommonUtils.isBlank(ICCData) && ICCData.trim().contains(currencyDetails[count].getMerchantCode()))
					{
						strICCValue=currencyDetails[count].getCurrency();
						break;
					}
				}
			}
		}
		
		// Values are not cleared first, so a field with no matching entry keeps what an earlier
		// call set.
		if(!CommonUtils.isBlank(strICCValue) && !CommonUtils.isNull(shippingDetails))
		{
			String checkEmvDf0d = "DF0D." + strICCValue ;
			String checkEmvDf0e = "DF0E." + strICCValue ;
			String checkEmvDf0f = "DF0F." + strICCValue ;
			
			ShippingAddress[] customerData = shippingDetails.getItems();
			
			// Entries named DF0D.<key>, DF0E.<key> and DF0F.<key> supply the values from their
			// city field. A later duplicate overwrites an earlier one.
			for(int iCount=0; iCount<customerData.length ;iCount++)
			{
				if(CommonUtils.equalsIgnoreCaseTrimmed(customerData[iCount].getLine1(),checkEmvDf0d))
				{
					setEmvDf0dValue(customerData[iCount].getCity()) ;
				}
				else if(CommonUtils.equalsIgnoreCaseTrimmed(customerData[iCount].getLine1(),checkEmvDf0e))
				{
					setEmvDf0eValue(customerData[iCount].getCity());
				}
				else if(CommonUtils.equalsIgnoreCaseTrimmed(customerData[iCount].getLine1(),checkEmvDf0f))
				{
					setEmvDf0fValue(customerData[iCount].getCity());
				}
			}
		}
		// True only when all three values are non-blank, whichever call set them.
		if(!(CommonUtils.isBlank(getEmvDf0dValue()) || CommonUtils.isBlank(getEmvDf0eValue()) || CommonUtils.isBlank(getEmvDf0fValue())))
		{
			blnLoadAidDataSet=true;
		}
		
		log.info("EXITTING=> getAIDDataSet()");
		return blnLoadAidDataSet;
	}
	
	/** This method converts hex string input into byte array
	 * @param hexData Raw hex values
	 * @return byte representation of the hexdata 
	 * 
	 * */
	public byte[] hexStringToBytes(String hexData)
	{
		
	        // ABC becomes {0x0A, 0xBC} and 0A1B becomes {0x0A, 0x1B}. FF is stored as the byte -1.
	        int len=hexData.length();
	        byte data[]=new byte[(len+1)/2];
	        int index;
	        int count;
	        if(len%2==1)
	        {
	            // odd length: the first digit forms a byte on its own
	            data[0]=(byte)hexDigitValue(hexData.charAt(0));
	            index=1;
	            count=1;
	        }
	        else
	        {
	            index=0;
	            count=0;
	        }
	        // On odd input count starts past the lone first digit, so every pass reads a full
	        // pair.
	        for(;count<len;count+=2)
	            data[index++]=(byte)((hexDigitValue(hexData.charAt(count))<<4)|hexDigitValue(hexData.charAt(count+1)));
	        
	        return data;
	}

}
