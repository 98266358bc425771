/*
 * Wraps an array of CardInfo, keeping the caller's array itself, so later changes to its elements
 * show here.
 */
package com.torbetix.evt.webservice.payload;

public class CardInfoList {
	
	private CardInfo[] cards;

	public void setCards(CardInfo[] cards) {
		this.cards = cards;
	}

}
