/*
 * Reply to a payment transaction query with five positional slots: the TransactionList, response
 * message, status code, total transaction count and valid flag. It has no typed accessors, so its
 * fields are reached only through the a() methods, which share the 0 to 4 numbering.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class PaymentTransactionsResponse implements org.c.a.f {

    private TransactionList transactions;
    private String responseMessage;
    private int statusCode;
    /**
     * Total transaction count parsed from text at slot 3, for example 12 becomes 12; it is stored
     * separately from the transactions object.
     */
    private int totalNoOfTransactions;
    private boolean valid;

    @Override
    public int a() {
        return 5;
    }

    @Override
    public Object a(int index) {
        switch (index) {
            case 0:
                return transactions;
            case 1:
                return responseMessage;
            case 2:
                return statusCode;
            case 3:
                return totalNoOfTransactions;
            case 4:
                return valid;
            default:
                return null;
        }
    }

    /**
     * Slot 0 is a cast, so null is stored as null but any other type than TransactionList throws
     * ClassCastException. Slots 2 and 3 parse ints, slot 4 parses a boolean, and those slots throw
     * NullPointerException on null.
     */
    @Override
    public void a(int index, Object value) {
        switch (index) {
            case 0:
                transactions = (TransactionList) value;
                break;
            case 1:
                responseMessage = value.toString();
                break;
            case 2:
                statusCode = Integer.parseInt(value.toString());
                break;
            case 3:
                totalNoOfTransactions = Integer.parseInt(value.toString());
                break;
            case 4:
                valid = Boolean.parseBoolean(value.toString());
                break;
        }
    }

    /**
     * info.h for slot 0 is paymentTransactionsDetailList rather than the field name. Its info.l is
     * org.c.a.i.a, like the other nested-object slots in this package.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index) {
            case 0:
                info.l = org.c.a.i.a;
                info.h = "paymentTransactionsDetailList";
                break;
            case 1:
                info.l = org.c.a.i.b;
                info.h = "responseMessage";
                break;
            case 2:
                info.l = org.c.a.i.c;
                info.h = "statusCode";
                break;
            case 3:
                info.l = org.c.a.i.c;
                info.h = "totalNoOfTransactions";
                break;
            case 4:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
        }
    }
}
