/*
 * One transaction row with ten positional slots: amount, code, currency code, state, date, method,
 * number, time, type and valid. It has no typed accessors, so the a() methods are the only way to
 * read or change its fields. Get, set and info all share the 0 to 9 numbering, and the count of 10
 * returned by a() must match it.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class TransactionDetail  implements org.c.a.f {
    /**
     * Amount is an int parsed from text; no scale or currency is applied here, and the currency is
     * kept separately in currencyCode.
     */
    private int amount;
    private String code;
    private String currencyCode;
    private String state;
    /**
     * Date and time are separate strings kept as received; nothing here combines or validates
     * them.
     */
    private String transactionDate;
    private String transactionMethod;
    private int transactionNumber;
    private String transactionTime;
    private String transactionType;
    private boolean valid;

    @Override
    public int a() {
        return 10;
    }

    @Override
    public Object a(int index) {
        switch (index) {
            case 0:
                return amount;
            case 1:
                return code;
            case 2:
                return currencyCode;
            case 3:
                return state;
            case 4:
                return transactionDate;
            case 5:
                return transactionMethod;
            case 6:
                return transactionNumber;
            case 7:
                return transactionTime;
            case 8:
                return transactionType;
            case 9:
                return valid;
            default:
                return null;
        }
    }

    /**
     * Slots 0 and 6 use Integer.parseInt, so 1500 becomes 1500, while 15.00 or a value above
     * 2147483647 throws NumberFormatException. Slot 9 becomes true only for the text true in any
     * case, and the other slots store value.toString(). A null value throws NullPointerException
     * for every handled slot, and indices outside 0..9 change nothing.
     */
    @Override
    public void a(int index, Object value) {
        switch (index) {
            case 0:
                amount = Integer.parseInt(value.toString());
                break;
            case 1:
                code = value.toString();
                break;
            case 2:
                currencyCode = value.toString();
                break;
            case 3:
                state = value.toString();
                break;
            case 4:
                transactionDate = value.toString();
                break;
            case 5:
                transactionMethod = value.toString();
                break;
            case 6:
                transactionNumber =  Integer.parseInt(value.toString());
                break;
            case 7:
                transactionTime = value.toString();
                break;
            case 8:
                transactionType = value.toString();
                break;
            case 9:
                valid = Boolean.parseBoolean(value.toString());
                break;
        }
    }

    /**
     * Int slots 0 and 6 get org.c.a.i.c, the boolean slot 9 gets e, and the seven text slots get
     * b; info.h repeats each field name.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index) {
            case 0:
                info.l = org.c.a.i.c;
                info.h = "amount";
                break;
            case 1:
                info.l = org.c.a.i.b;
                info.h = "code";
                break;
            case 2:
                info.l = org.c.a.i.b;
                info.h = "currencyCode";
                break;
            case 3:
                info.l = org.c.a.i.b;
                info.h = "state";
                break;
            case 4:
                info.l = org.c.a.i.b;
                info.h = "transactionDate";
                break;
            case 5:
                info.l = org.c.a.i.b;
                info.h = "transactionMethod";
                break;
            case 6:
                info.l = org.c.a.i.c;
                info.h = "transactionNumber";
                break;
            case 7:
                info.l = org.c.a.i.b;
                info.h = "transactionTime";
                break;
            case 8:
                info.l = org.c.a.i.b;
                info.h = "transactionType";
                break;
            case 9:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
        }
    }
}
