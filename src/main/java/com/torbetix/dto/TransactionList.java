/*
 * Empty class with no fields or methods; PaymentTransactionsResponse stores one in its
 * transactions slot.
 */
package com.torbetix.dto;

public class TransactionList  {
}
