/*
 * Adds no members, giving CardTransactionData's card and terminal fields a separate type.
 */
package com.torbetix.evt.webservice.request;

public class PlainCardTransactionData extends CardTransactionData {
}
