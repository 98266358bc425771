/*
 * Copies values out of a parsed TLV tree into a TransactionData and derives coded fields from card
 * and response bytes. populateFields is the main path: it reads fixed tags with TlvNode.findBytes,
 * then runs the private copy helpers, selectName and setDateTime. Several of those helpers also
 * test the response data already stored on the TransactionData, so that data must be set
 * beforehand. The other public methods each set or return one derived value, such as an entry or
 * sequence code, a POS data status, zero-filled defaults or a signed flag, and share no state
 * beyond the constant fields.
 */
package com.torbetix.messaging;

import android.util.Log;

import com.torbetix.HexCodec;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.TransactionData;

import java.io.UnsupportedEncodingException;

public class MessageFormatter {

    /**
     * Zero-filled defaults of 6, 10, 4 and 4 characters, which fillDefaults writes into empty
     * fields.
     */
    protected final String defaultCode6 = "000000";
    protected final String defaultCode10 = "0000000000";
    protected final String defaultCode4 = "0000";
    protected final String defaultCode4Alt = "0000";
    /**
     * isValidServiceCode uses this to turn the track 2 text into bytes; ISO-8859-1 maps each
     * character below 256 to one byte, so extractServiceCode gets the same text back.
     */
    protected final String charset = "ISO-8859-1";

    /**
     * Stores tag 0x9F06 through setAidHex. When the first response byte has both low bits set and
     * the trimmed hex is longer than 13 characters, only its first 14 characters are kept; the
     * length test uses the trimmed text, but the cut is taken from the untrimmed one.
     */
    private void setDateTime(TransactionData txData, TlvNode rootNode) {
        if (rootNode != null) {
            byte[] dateTime = TlvNode.findBytes(rootNode, 0x9F06);
            txData.setAidHex(dateTime);
            byte[] serverDateTime = txData.getResponseData();
            if ((serverDateTime != null && serverDateTime.length > 0) && ((serverDateTime[0] & 0b00000011) == 0b00000011)
                    && txData.getAidHex() != null && txData.getAidHex().trim().length() > 13) {
                txData.setAidHex(txData.getAidHex().substring(0, 14));
            }
        }
    }

    /**
     * True when every character is a letter, digit or space; the loop stops at the first other
     * character, and an empty string yields true.
     */
    private boolean isAlphanumeric(final String s) {
        boolean alphaFlag = true;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i)) || Character.isSpaceChar(s.charAt(i))) {
                alphaFlag = true;
            } else {
                alphaFlag = false;
                break;
            }
        }
        return alphaFlag;
    }

    /**
     * Copies tag 0x9F6E only when it has data and the transaction already holds non-empty response
     * data; otherwise the card hash hex keeps its earlier value.
     */
    private void copyOptionalField(TransactionData txData, TlvNode rootNode) {
        TlvNode optField2 = TlvNode.findNode(rootNode, 0x9F6E);

        if (optField2 != null && optField2.getData().length > 0 && (txData.getResponseData() != null
                && txData.getResponseData().length > 0)) {
            txData.setCardHashHex(optField2.getData());
        }
    }

    /**
     * Sets track 1 hex only when tag 0xDFAE6B is present and non-empty, so an absent tag keeps any
     * earlier value.
     */
    private void copyBytesField(TransactionData txData, TlvNode rootNode) {
        byte[] bytesField = TlvNode.findBytes(rootNode, 0xDFAE6B);

        if (bytesField != null && bytesField.length > 0)
            txData.setTrack1Hex(bytesField);
    }

    /**
     * Both tags feed setAid, so when 0x5F2A and 0x9F42 are both present, the later 0x9F42 value is
     * the one that remains.
     */
    private void copyTrackBlocks(TransactionData txData, TlvNode rootNode) {
        byte[] trackBlock1 = TlvNode.findBytes(rootNode, 0x5F2A);

        if (trackBlock1 != null && trackBlock1.length > 0)
            txData.setAid(trackBlock1);

        byte[] trackBlock2 = TlvNode.findBytes(rootNode, 0x9F42);

        if (trackBlock2 != null && trackBlock2.length > 0)
            txData.setAid(trackBlock2);
    }

    /**
     * Maps outStatus to a code string, using the first and third bytes of trackFormat when the
     * status is 0x05, and returns null for an unlisted status. Paired first bytes differ only in
     * bit 0x40, so 0x01 and 0x41 behave alike. Example: {0x41, any, 0x02} gives "2", while {0x01,
     * any, 0x03} matches no later branch and gives "9". trackFormat needs at least three bytes
     * when its first byte is 0x01, 0x41, 0x02, 0x42, 0x04 or 0x44.
     */
    public String resolveCode(int expDate, int outStatus, byte[] trackFormat) {
        int cardType = -1;

        if (outStatus == 0x05) {
            if ((trackFormat[0] == 0x01 || trackFormat[0] == 0x41)
                    && trackFormat[2] == 0x02) {
                cardType = 2;
            } else if ((trackFormat[0] == 0x02 || trackFormat[0] == 0x42)
                    && trackFormat[2] == 0x02) {
                cardType = 2;
            } else if ((trackFormat[0] == 0x03 || trackFormat[0] == 0x43)) {
                cardType = 10;
            } else if ((trackFormat[0] == 0x04 || trackFormat[0] == 0x44)
                    && trackFormat[2] == 0x02) {
                cardType = 2;
            } else if ((trackFormat[0] == 0x05 || trackFormat[0] == 0x45)) {
                cardType = 10;
            } else if ((trackFormat[0] == 0x1E || trackFormat[0] == 0x5E)) {
                // Here and in the outStatus 0x02 branch, an expDate of 0x19 picks 8 and any other
                // value picks 1.
                if (expDate == 0x19) {
                    cardType = 8;
                } else {
                    cardType = 1;
                }
            } else if ((trackFormat[0] == 0x1F || trackFormat[0] == 0x5F
                    || trackFormat[0] == 0x3F || trackFormat[0] == 0x00)) {
                cardType = 8;
            } else {
                cardType = 9;
            }
        } else if (outStatus == 0x02) {
            if (expDate == 0x19) {
                cardType = 8;
            } else {
                cardType = 1;
            }
        } else if (outStatus == 0x15) {
            cardType = 1;
        } else if (outStatus == 0x1B) {
            cardType = 7;
        }
        return (cardType >= 0) ? String.valueOf(cardType) : null;
    }

    public String selectName(TransactionData txData) {
        String cardholderName = "";

        if (txData.getReceiptLine4() != null && txData.getReceiptLine4().length() > 0) {
            if (isAlphanumeric(txData.getReceiptLine4())) {
                cardholderName = txData.getReceiptLine4();
            } else {
                if (txData.getApplicationLabelText() != null && txData.getApplicationLabelText().trim().length() > 0) {
                    cardholderName = txData.getApplicationLabelText();
                }
            }
        } else {
            if (txData.getApplicationLabelText() != null && txData.getApplicationLabelText().trim().length() > 0) {
                cardholderName = txData.getApplicationLabelText();
            }
        }
        return cardholderName;
    }

    /**
     * Drops non-digit characters from the end until it reaches a digit and returns what remains,
     * so "2512F" becomes "2512". Null, blank or digit-free input returns an empty string.
     */
    public String trimTrailingLetters(String value) {
        String expirationDate = "";
        if (value != null && value.trim().length() > 0) {
            for (int i = value.length() - 1; i >= 0; i--) {
                if (Character.isDigit(value.charAt(i))) {
                    expirationDate = value.substring(0, value.length());
                    break;
                }
                value = value.substring(0, value.length() - 1);
            }
        }
        return expirationDate;
    }

    /**
     * Returns the three characters that start five places after the first '='. Example: for
     * "1234=2512201X", pos is 4 and characters 9 to 11 give "201". The result is an empty string
     * when the input is null or empty, has no '=', or is not longer than pos + 8. Decoding errors
     * are logged, not thrown.
     */
    protected String extractServiceCode(byte[] encTrack) {

        String serviceCode = "";

        if (encTrack != null && encTrack.length > 0) {
            try {
                String track2Data = new String(encTrack, "ISO-8859-1");
                if (track2Data != null && track2Data.trim().length() > 0) {
                    int pos = track2Data.indexOf('=');
                    if (pos >= 0 && track2Data.length() > pos + 8) {
                        serviceCode = track2Data.substring(pos + 5, pos + 8);
                    }
                } else
                    Log.i("mPOS Core", "track2Data is null..");
            } catch (Exception e) {
                Log.i("mPOS Core",
                        "Exception in getServiceCode() in MiuraUtils :: " + e);
            }
        } else {
            Log.i("mPOS Core", "encTrack is null.");
        }
        return serviceCode;
    }

    /**
     * Does nothing when either argument is null. Each setter receives the raw findBytes result for
     * its tag, except 0x9F27 and 0x9F07, which are first turned into hex text.
     */
    public void populateFields(TransactionData txData, TlvNode rootNode) {

        if (txData != null && rootNode != null) {
            txData.setEmvTags(TlvNode.findBytes(rootNode, 0x82));
            txData.setTrack1(TlvNode.findBytes(rootNode, 0x9F26));
            txData.setCvm(TlvNode.findBytes(rootNode, 0x9F35));
            copyTrackBlocks(txData, rootNode);
            txData.setAtc(TlvNode.findBytes(rootNode, 0x9F1A));
            txData.setIad(TlvNode.findBytes(rootNode, 0x9F36));
            txData.setAppCryptogram(TlvNode.findBytes(rootNode, 0x9F37));
            txData.setTvr(TlvNode.findBytes(rootNode, 0x95));
            txData.setTsi(TlvNode.findBytes(rootNode, 0x9F10));
            txData.setAppLabel(TlvNode.findBytes(rootNode, 0x9F09));
            txData.setCardData(HexCodec.bytesToHex(TlvNode.findBytes(rootNode, 0x9F27)));
            txData.setCvmHex(TlvNode.findBytes(rootNode, 0x9F34));
            txData.setMerchantId(TlvNode.findBytes(rootNode, 0x9F33));
            txData.setPinBlockHex(TlvNode.findBytes(rootNode, 0x9B));
            txData.setCardholderName(HexCodec.bytesToHex(TlvNode.findBytes(rootNode, 0x9F07)));

            txData.setReceiptHeader(TlvNode.findBytes(rootNode, 0x5F24));
            txData.setReceiptFooter(TlvNode.findBytes(rootNode, 0x5F34));

            txData.setTrack2Hex(TlvNode.findBytes(rootNode, 0x84));

            txData.setApplicationLabel(TlvNode.findBytes(rootNode, 0x50));
            txData.setCardHash(TlvNode.findBytes(rootNode, 0x5F25));

            txData.setReceiptLine1(TlvNode.findBytes(rootNode, 0x9F0D));
            txData.setReceiptLine2(TlvNode.findBytes(rootNode, 0x9F0E));
            txData.setReceiptLine3(TlvNode.findBytes(rootNode, 0x9F0F));
            txData.setReceiptLine4(TlvNode.findBytes(rootNode, 0x9F12));

            // Must follow setReceiptLine4, because selectName reads that line to pick the name.
            txData.setApplicationName(selectName(txData));

            copyBytesField(txData, rootNode);
            copyOptionalField(txData, rootNode);
            txData.setEmvTagsHex(TlvNode.findBytes(rootNode, 0x9F7C));
            // Runs last; it may shorten the AID hex it sets, based on the transaction's existing
            // response data.
            setDateTime(txData, rootNode);
        }
    }

    /**
     * The sequence number is "05" for PCI 5. Otherwise it is "04" only for a swiped card whose
     * track 2 service code starts with 2 or 6, and "10" in every other case.
     */
    public void setSecurityLevel(TransactionData txData, boolean isPci5) {
        if (isPci5) {
            txData.setCardSeqNumber("05");
        } else {
            if (txData.isSwiped() && isValidServiceCode(txData)) {
                txData.setCardSeqNumber("04");
            } else {
                txData.setCardSeqNumber("10");
            }
        }
    }

    /**
     * Marks the transaction signed when the first six and last four characters of both dates agree
     * after cleanup; it never clears the flag. A trailing F in either case makes expDate go
     * through trimTrailingLetters, and outdate is cut at its first 'd', then at its first 'D'.
     * Example: "1234567890F" and "1234567890D77" both reduce to "1234567890" and match. Both
     * strings need at least six characters after cleanup, or substring throws.
     */
    public void checkDateMatch(String expDate, String outdate,
                               TransactionData txData) {
        if (expDate != null && expDate.trim().length() > 0 && outdate != null
                && outdate.trim().length() > 0) {
            String expDate1 = expDate.substring(expDate.length() - 1);
            if (expDate1.equalsIgnoreCase("F")) {
                expDate = trimTrailingLetters(expDate);
            }
            if (outdate.contains("d")) {
                outdate = outdate.substring(0, outdate.indexOf("d"));
            }

            if (outdate.contains("D")) {
                outdate = outdate.substring(0, outdate.indexOf("D"));
            }
            int dateUnlockFlag = (outdate.substring(0, 6)).compareTo(expDate
                    .substring(0, 6));
            int timeUnlockFlag = (outdate.substring(outdate.length() - 4))
                    .compareTo(expDate.substring(expDate.length() - 4));

            if (dateUnlockFlag == 0 && timeUnlockFlag == 0) {
                txData.setSigned(true);
            }
        }
    }

    /**
     * Returns two bytes, both zero unless expDate is 0x05. In that case byte 0 is ASCII '3' and
     * byte 1 is '2', '8' or '1', chosen by the first decoded byte of track2Data; every unlisted
     * first byte also gives '1'.
     */
    public byte[] buildCardCode(int expDate, final String track2Data) {

        byte[] cardCode = new byte[2];

        if (expDate == 0x05) {

            byte[] track2 = HexCodec.hexPairsToBytes(track2Data);

            cardCode[0] = 0x33;
            if (track2[0] == 0x01 || track2[0] == 0x41 || track2[0] == 0x04
                    || track2[0] == 0x44) {
                cardCode[1] = 0x32;

            } else if (track2[0] == 0x1F || track2[0] == 0x5F
                    || track2[0] == 0x3F || track2[0] == 0x00) {

                cardCode[1] = 0x38;

            } else if (track2[0] == 0x03 || track2[0] == 0x43
                    || track2[0] == 0x05 || track2[0] == 0x45
                    || track2[0] == 0x1E || track2[0] == 0x5E) {

                cardCode[1] = 0x31;
            } else {
                cardCode[1] = 0x31;
            }
        }
        return cardCode;
    }

    /**
     * Makes the same choice as setSecurityLevel, but for the entry indicator, and a swiped card
     * gets "04" without the service code check.
     */
    public void setIndicator(TransactionData txData, boolean isPci5) {
        if (isPci5) {
            txData.setEntryIndicator("05");
        } else {
            if (txData.isSwiped()) {
                txData.setEntryIndicator("04");
            } else {
                txData.setEntryIndicator("10");
            }
        }

    }

    /**
     * True only when track 2 is present and its service code starts with 2 or 6. An empty track,
     * an encoding failure or an empty service code all give false.
     */
    public boolean isValidServiceCode(TransactionData txData) {
        String serviceCode;
        byte[] encTrack = null;

        if (txData.getTrack2() != null && txData.getTrack2().length() > 0) {
            try {
                if (txData.getTrack2() != null && txData.getTrack2().trim().length() > 0)
                    encTrack = txData.getTrack2().getBytes(charset);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (encTrack != null && encTrack.length > 0) {
            serviceCode = extractServiceCode(encTrack);
            System.out.println("serviceCode :: " + serviceCode);
            if (serviceCode != null && serviceCode.length() > 0) {
                if (!serviceCode.substring(0, 1).equals("2")
                        && !serviceCode.substring(0, 1).equals("6")) {
                    Log.i("mPOS Core",
                            "Service code is neither 2 nor 6");
                    return false;
                } else {
                    return true;
                }
            } else {
                Log.i("mPOS Core",
                        "Service code is null in checkServiceCode method");
            }
        }
        return false;
    }

    /**
     * Sets the transaction status from the first raw track byte: 0x00 gives 98, 0x02 or 0x03 gives
     * 92, and any other value gives 91. A null or empty raw track sets both the transaction type
     * and the status to 91.
     */
    public void setPosDataCode(TransactionData txData) {
        byte[] trackFormatCode = txData.getRawTrack();
        if (trackFormatCode != null && trackFormatCode.length > 0) {
            if (trackFormatCode[0] == 0x00) {
                txData.setTransactionStatus(98);
            } else if (trackFormatCode[0] == 0x03) {
                txData.setTransactionStatus(92);
            } else if (trackFormatCode[0] == 0x02) {
                txData.setTransactionStatus(92);
            } else {
                txData.setTransactionStatus(91);
            }
        } else {
            txData.setTransactionType(91);
            txData.setTransactionStatus(91);
        }
    }

    /**
     * Acts only for PCI 5, and then needs non-null, non-empty response data. When both low bits of
     * its first byte are set, an empty TVR, CVM hex or PIN block hex gets a zero default. The IAD
     * default needs only bit 0x02, because the second test covers the first. Example: 0x03 fills
     * all four, 0x02 only the IAD, 0x01 none.
     */
    public void fillDefaults(TransactionData txData, boolean isPci5) {
        if (isPci5) {
            byte bytes[] = txData.getResponseData();
            if ((bytes[0] & 0b00000011) == 0b00000011) {
                if (txData.getTvr() == null || txData.getTvr().length() == 0) {
                    txData.setTvr(defaultCode10);
                }
                if (txData.getCvmHex() == null || txData.getCvmHex().length() == 0) {
                    txData.setCvmHex(defaultCode6);
                }
                if (txData.getPinBlockHex() == null || txData.getPinBlockHex().length() == 0) {
                    txData.setPinBlockHex(defaultCode4);
                }
            }

            if (((bytes[0] & 0b00000011) == 0b00000011)
                    || ((bytes[0] & 0b00000010) == 0b00000010)) {
                if (txData.getIad() == null || txData.getIad().length() == 0) {
                    txData.setIad(defaultCode4Alt);
                }
            }
        }
    }

}
