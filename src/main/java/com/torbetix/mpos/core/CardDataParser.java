/*
 * Copies card-read values from a parsed TLV tree into a TransactionData and derives a few fields
 * from them. parseCardData is the only public entry. It stores raw tag values, fills the offline
 * flag from the masked pan, and sets card-present and secure from the contactless type bytes. It
 * then calls extractTrackTwo and handleCardNumber in that order, because handleCardNumber reads
 * the card salt that extractTrackTwo fills. The static block runs once when the class loads, so
 * the tag descriptions are registered before any parse.
 */
package com.torbetix.mpos.core;

import android.util.Log;
import com.torbetix.HexCodec;
import com.torbetix.tlv.TagDescriptions;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.TransactionData;

public class CardDataParser{
	
	static{
		TagDescriptions.register(14659074, "MIURA SRED data");
		TagDescriptions.register(14659075, "MIURA KSN");
		TagDescriptions.register(14659106, "MIURA masked track 2");
		TagDescriptions.register(14659159, "MIURA icc masked track 2");
		TagDescriptions.register(14659162, "MIURA masked pan");
		TagDescriptions.register(14671635, "MIURA CVM");
		TagDescriptions.register(57136, "MIURA contactless type");
		TagDescriptions.register(57128, "MIURA cardholder verification status");
	} 
	
	/**
	 * Function to handle Card Number from Track2 data.
	 * @param request Data Object
	 */
	private void handleCardNumber(TransactionData request){
		// Only the card salt, or failing that the invoice number, can supply the data the PAN is
		// cut from.
		String data = null;
		
		// parseCardData fills this flag from the masked pan tag just before calling here, so a
		// non-empty masked pan stops the PAN from being cut out of track data.
		if(request.getOfflineFlag() != null && request.getOfflineFlag().length() != 0) {
			Log.i("mPOS Core","Card Number is not null in transaction object.");
			return;
		}
		
		// Whitespace-only values count as absent, so a blank card salt falls through to the
		// invoice number.
		if(request.getCardSalt() != null && request.getCardSalt().trim().length() > 0) data = request.getCardSalt();
		else if(request.getInvoiceNo() != null && request.getInvoiceNo().trim().length() > 0) data = request.getInvoiceNo();
		
		if(data == null || data.trim().length() <= 0){
			Log.i("mPOS Core","Track2 Data is null in handleCardNumber()");
			return;
		}
	    
	    // The PAN is the prefix before the separator: "4761d2512" gives "4761". The 'D' check runs
	    // second, so its prefix wins when both letters appear.
	    if(data.contains("d")) request.setPan(data.substring(0, data.indexOf("d")));
	    if(data.contains("D")) request.setPan(data.substring(0, data.indexOf("D")));
	}
	
	private void extractTrackTwo(TransactionData request, TlvNode root) {
		// The ICC masked track 2 is preferred. The plain masked track 2 is read only when the card
		// salt is still empty afterwards, and that includes a salt the request already carried.
		byte[] data = TlvNode.findBytes(root, 14659159);
		
	    if(data != null && data.length > 0){
    		request.setCardSalt(data);
    	}
	    
	    if(request.getCardSalt() == null || request.getCardSalt().length() == 0) {
	    	data = TlvNode.findBytes(root, 14659106);
	    	request.setCardSalt(data);
	    	
		    data = TlvNode.findBytes(root, 14659106);
		    // Track2 is set only from a non-empty fallback value. A present ICC value never sets
		    // it.
		    if((data != null) && (data.length > 0)) request.setTrack2(new String(data));
		}
	}
			
	/**
	 * Function to parse Card Data from Transaction's Parsed Data and update Data in TransactionData object.
	 * @param request Data Object
	 * @param root Parsed Data
	 */
	 public void parseCardData(TransactionData request, TlvNode root) {
		 if(request == null || root == null) return;
		 
		 // Each value is stored as returned, so an absent tag passes null to the setter.
		 request.setCurrency(HexCodec.bytesToHex(TlvNode.findBytes(root, 14659074)));
		 request.setKsn(TlvNode.findBytes(root, 14659075));
		 request.setResponseData(TlvNode.findBytes(root, 57136));
		 request.setRawTrack(TlvNode.findBytes(root, 57128));
		 
		 // Only a null flag reads the masked pan here. An empty string counts as set, unlike in
		 // handleCardNumber.
		 if(request.getOfflineFlag() == null) request.setOfflineFlag(HexCodec.hexToText(HexCodec.bytesToHex(TlvNode.findBytes(root, 14659162))));
		 
		 byte[] data = request.getResponseData();
		 if(data != null) {
			 request.setCardPresent(true);
			 // Secure requires exactly two bytes with the low bit of the second one set: {0x00,
			 // 0x01} gives true, while {0x01} or {0x00, 0x02} give false.
			 request.setSecure((data.length == 2) && ((data[1] & 1) == 1));
		 }

		 // A null or empty CVM sets card type "22". Otherwise the card type is left as it was.
		 if((request.getCvm() == null) || (request.getCvm().length() == 0))
			 request.setCardType("22");

		 extractTrackTwo(request, root);
		 handleCardNumber(request);
	 }
}
