package com.torbetix.evt.webservice.request;

/**
 * Base class for CaptureRequest and PlainCardTransactionData. It is not abstract, so it can also
 * be built directly. Every String field starts null and is stored as given, with no length, format
 * or null checks.
 */
public class CardTransactionData {
	/**
	 * Fields that start with a capital letter are set by bare name in their setters, because each
	 * parameter differs from its field only in the case of the first letter. For example,
	 * setPAN(String pAN) assigns PAN. Naming a parameter exactly like its field would make that
	 * line assign the parameter to itself.
	 */
	private String PAN;
	private String EMVTermType;
	private String CHDKSN;
	private String CHDEncryptionType;
	private String CHDEncryptionData;
	/**
	 * Both flags start false, the same as Java's default for boolean. A request that never sets
	 * them therefore reports no reversal and no chip transaction.
	 */
	private boolean doReversal = false;
	private boolean chipTransactionFlag = false;
	/**
	 * This field is separate from the reasonOnlineCode on MobileChargeEPOSAccountRequest, which
	 * extends BaseRequest instead.
	 */
	private String reasonOnlineCode;
	private String AID;
	private String ATC;
	private String AIP;
	private String AUC;
	private String AVN;
	private String CID;
	private String CTT;
	private String CVMR;
	private String IACDefault;
	private String IACDenial;
	private String IACOnline;
	private String PANSeqNo;
	private String cardDetails;
	private String PEM;
	private String TSI;
	private String TVR;
	private String crypto;
	private String unPredNum;
	private String IAD;
	private String formFactorContent;
	private String track2;
	/**
	 * amount, cashAmount and currCode are free text. No arithmetic or comparison between amount
	 * and cashAmount happens in this class.
	 */
	private String amount;
	private String MID;
	private String TID;
	private String currCode;
	private String cashAmount;
	/**
	 * expDate, date and time are plain Strings, so their format is whatever the caller sets. They
	 * are never checked or parsed here.
	 */
	private String expDate;
	private String date;
	private String time;
	private String issueNo;
	private String seqNo;
	private String discretionaryData;
	private String termCap;
	private String termCountryCode;

	/**
	 * @return the aID
	 */
	public String getAID() {
		return AID;
	}

	/**
	 * @return the aIP
	 */
	public String getAIP() {
		return AIP;
	}

	/**
	 * @return the aTC
	 */
	public String getATC() {
		return ATC;
	}

	/**
	 * @return the aUC
	 */
	public String getAUC() {
		return AUC;
	}

	/**
	 * @return the aVN
	 */
	public String getAVN() {
		return AVN;
	}

	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * @return the cHDEncryptionData
	 */
	public String getCHDEncryptionData() {
		return CHDEncryptionData;
	}

	/**
	 * @return the cHDEncryptionType
	 */
	public String getCHDEncryptionType() {
		return CHDEncryptionType;
	}

	/**
	 * @return the cHDKSN
	 */
	public String getCHDKSN() {
		return CHDKSN;
	}

	/**
	 * @return the cID
	 */
	public String getCID() {
		return CID;
	}

	/**
	 * @return the cTT
	 */
	public String getCTT() {
		return CTT;
	}

	/**
	 * @return the cVMR
	 */
	public String getCVMR() {
		return CVMR;
	}

	/**
	 * @return the cardDetails
	 */
	public String getCardDetails() {
		return cardDetails;
	}

	/**
	 * @return the cashAmount
	 */
	public String getCashAmount() {
		return cashAmount;
	}

	/**
	 * @return the crypto
	 */
	public String getCrypto() {
		return crypto;
	}

	/**
	 * @return the currCode
	 */
	public String getCurrCode() {
		return currCode;
	}

	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @return the discretionaryData
	 */
	public String getDiscretionaryData() {
		return discretionaryData;
	}

	/**
	 * @return the doReversal
	 */
	public boolean getDoReversal() {
		return doReversal;
	}

	/**
	 * @return the eMVTermType
	 */
	public String getEMVTermType() {
		return EMVTermType;
	}

	/**
	 * @return the expDate
	 */
	public String getExpDate() {
		return expDate;
	}

	/**
	 * @return the formFactorContent
	 */
	public String getFormFactorContent() {
		return formFactorContent;
	}

	/**
	 * @return the iACDefault
	 */
	public String getIACDefault() {
		return IACDefault;
	}

	/**
	 * @return the iACDenial
	 */
	public String getIACDenial() {
		return IACDenial;
	}

	/**
	 * @return the iACOnline
	 */
	public String getIACOnline() {
		return IACOnline;
	}

	/**
	 * @return the iAD
	 */
	public String getIAD() {
		return IAD;
	}

	/**
	 * @return the issueNo
	 */
	public String getIssueNo() {
		return issueNo;
	}

	/**
	 * @return the mID
	 */
	public String getMID() {
		return MID;
	}

	/**
	 * @return the pAN
	 */
	public String getPAN() {
		return PAN;
	}

	/**
	 * @return the pANSeqNo
	 */
	public String getPANSeqNo() {
		return PANSeqNo;
	}

	/**
	 * @return the pEM
	 */
	public String getPEM() {
		return PEM;
	}

	/**
	 * @return the reasonOnlineCode
	 */
	public String getReasonOnlineCode() {
		return reasonOnlineCode;
	}

	/**
	 * @return the seqNo
	 */
	public String getSeqNo() {
		return seqNo;
	}

	/**
	 * @return the tID
	 */
	public String getTID() {
		return TID;
	}

	/**
	 * @return the tSI
	 */
	public String getTSI() {
		return TSI;
	}

	/**
	 * @return the tVR
	 */
	public String getTVR() {
		return TVR;
	}

	/**
	 * @return the termCap
	 */
	public String getTermCap() {
		return termCap;
	}

	/**
	 * @return the termCountryCode
	 */
	public String getTermCountryCode() {
		return termCountryCode;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @return the track2
	 */
	public String getTrack2() {
		return track2;
	}

	/**
	 * @return the unPredNum
	 */
	public String getUnPredNum() {
		return unPredNum;
	}

	/**
	 * @return the chipTransactionFlag
	 */
	public boolean isChipTransactionFlag() {
		return chipTransactionFlag;
	}

	/**
	 * @param aID
	 *            the aID to set
	 */
	public void setAID(String aID) {
		AID = aID;
	}

	/**
	 * @param aIP
	 *            the aIP to set
	 */
	public void setAIP(String aIP) {
		AIP = aIP;
	}

	/**
	 * @param aTC
	 *            the aTC to set
	 */
	public void setATC(String aTC) {
		ATC = aTC;
	}

	/**
	 * @param aUC
	 *            the aUC to set
	 */
	public void setAUC(String aUC) {
		AUC = aUC;
	}

	/**
	 * @param aVN
	 *            the aVN to set
	 */
	public void setAVN(String aVN) {
		AVN = aVN;
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * @param cHDEncryptionData
	 *            the cHDEncryptionData to set
	 */
	public void setCHDEncryptionData(String cHDEncryptionData) {
		CHDEncryptionData = cHDEncryptionData;
	}

	/**
	 * @param cHDEncryptionType
	 *            the cHDEncryptionType to set
	 */
	public void setCHDEncryptionType(String cHDEncryptionType) {
		CHDEncryptionType = cHDEncryptionType;
	}

	/**
	 * @param cHDKSN
	 *            the cHDKSN to set
	 */
	public void setCHDKSN(String cHDKSN) {
		CHDKSN = cHDKSN;
	}

	/**
	 * @param cID
	 *            the cID to set
	 */
	public void setCID(String cID) {
		CID = cID;
	}

	/**
	 * @param cTT
	 *            the cTT to set
	 */
	public void setCTT(String cTT) {
		CTT = cTT;
	}

	/**
	 * @param cVMR
	 *            the cVMR to set
	 */
	public void setCVMR(String cVMR) {
		CVMR = cVMR;
	}

	/**
	 * @param cardDetails
	 *            the cardDetails to set
	 */
	public void setCardDetails(String cardDetails) {
		this.cardDetails = cardDetails;
	}

	/**
	 * @param cashAmount
	 *            the cashAmount to set
	 */
	public void setCashAmount(String cashAmount) {
		this.cashAmount = cashAmount;
	}

	/**
	 * @param chipTransactionFlag
	 *            the chipTransactionFlag to set
	 */
	public void setChipTransactionFlag(boolean chipTransactionFlag) {
		this.chipTransactionFlag = chipTransactionFlag;
	}

	/**
	 * @param crypto
	 *            the crypto to set
	 */
	public void setCrypto(String crypto) {
		this.crypto = crypto;
	}

	/**
	 * @param currCode
	 *            the currCode to set
	 */
	public void setCurrCode(String currCode) {
		this.currCode = currCode;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * @param discretionaryData
	 *            the discretionaryData to set
	 */
	public void setDiscretionaryData(String discretionaryData) {
		this.discretionaryData = discretionaryData;
	}

	/**
	 * @param doReversal
	 *            the doReversal to set
	 */
	public void setDoReversal(boolean doReversal) {
		this.doReversal = doReversal;
	}

	/**
	 * @param eMVTermType
	 *            the eMVTermType to set
	 */
	public void setEMVTermType(String eMVTermType) {
		EMVTermType = eMVTermType;
	}

	/**
	 * @param expDate
	 *            the expDate to set
	 */
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	/**
	 * @param formFactorContent
	 *            the formFactorContent to set
	 */
	public void setFormFactorContent(String formFactorContent) {
		this.formFactorContent = formFactorContent;
	}

	/**
	 * @param iACDefault
	 *            the iACDefault to set
	 */
	public void setIACDefault(String iACDefault) {
		IACDefault = iACDefault;
	}

	/**
	 * @param iACDenial
	 *            the iACDenial to set
	 */
	public void setIACDenial(String iACDenial) {
		IACDenial = iACDenial;
	}

	/**
	 * @param iACOnline
	 *            the iACOnline to set
	 */
	public void setIACOnline(String iACOnline) {
		IACOnline = iACOnline;
	}

	/**
	 * @param iAD
	 *            the iAD to set
	 */
	public void setIAD(String iAD) {
		IAD = iAD;
	}

	/**
	 * @param issueNo
	 *            the issueNo to set
	 */
	public void setIssueNo(String issueNo) {
		this.issueNo = issueNo;
	}

	/**
	 * @param mID
	 *            the mID to set
	 */
	public void setMID(String mID) {
		MID = mID;
	}

	/**
	 * @param pAN
	 *            the pAN to set
	 */
	public void setPAN(String pAN) {
		PAN = pAN;
	}

	/**
	 * @param pANSeqNo
	 *            the pANSeqNo to set
	 */
	public void setPANSeqNo(String pANSeqNo) {
		PANSeqNo = pANSeqNo;
	}

	/**
	 * @param pEM
	 *            the pEM to set
	 */
	public void setPEM(String pEM) {
		PEM = pEM;
	}

	/**
	 * @param reasonOnlineCode
	 *            the reasonOnlineCode to set
	 */
	public void setReasonOnlineCode(String reasonOnlineCode) {
		this.reasonOnlineCode = reasonOnlineCode;
	}

	/**
	 * @param seqNo
	 *            the seqNo to set
	 */
	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}

	/**
	 * @param tID
	 *            the tID to set
	 */
	public void setTID(String tID) {
		TID = tID;
	}

	/**
	 * @param tSI
	 *            the tSI to set
	 */
	public void setTSI(String tSI) {
		TSI = tSI;
	}

	/**
	 * @param tVR
	 *            the tVR to set
	 */
	public void setTVR(String tVR) {
		TVR = tVR;
	}

	/**
	 * @param termCap
	 *            the termCap to set
	 */
	public void setTermCap(String termCap) {
		this.termCap = termCap;
	}

	/**
	 * @param termCountryCode
	 *            the termCountryCode to set
	 */
	public void setTermCountryCode(String termCountryCode) {
		this.termCountryCode = termCountryCode;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * @param track2
	 *            the track2 to set
	 */
	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	/**
	 * @param unPredNum
	 *            the unPredNum to set
	 */
	public void setUnPredNum(String unPredNum) {
		this.unPredNum = unPredNum;
	}
}
