/*
 * Card issuer, number, type, expiry and a validity flag, read and written by position through the
 * a() methods. Indices 0 to 3 are the four strings and 4 is valid, and a() reports 5 slots to
 * match. The info method pairs each string slot with org.c.a.i.b and the boolean with org.c.a.i.e,
 * and puts the field name in info.h.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class CardDetails implements org.c.a.f{
        private String cardIssuerName;
        private String cardNumber;
        private String cardType;
        private String expiryDate;
        private boolean valid;

    @Override
    public int a() {
        return 5;
    }

    /**
     * Returns valid autoboxed as a Boolean; an index outside 0..4 yields null.
     */
    @Override
    public Object a(int index) {
        switch (index) {
            case 0:
                return cardIssuerName;
            case 1:
                return cardNumber;
            case 2:
                return cardType;
            case 3:
                return expiryDate;
            case 4:
                return valid;
            default:
                return null;
        }
    }

    /**
     * String slots keep value.toString(), so an Integer 42 passed at index 0 is stored as the text
     * 42. A null value throws NullPointerException, and unknown indices are ignored.
     */
    @Override
    public void a(int index, Object value) {
        switch (index) {
            case 0:
                cardIssuerName = value.toString();
                break;
            case 1:
                cardNumber = value.toString();
                break;
            case 2:
                cardType = value.toString();
                break;
            case 3:
                expiryDate = value.toString();
                break;
            case 4:
                valid = Boolean.parseBoolean(value.toString());
                break;
        }
    }

    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index) {
            case 0:
                info.l = org.c.a.i.b;
                info.h = "cardIssuerName";
                break;
            case 1:
                info.l = org.c.a.i.b;
                info.h = "cardNumber";
                break;
            case 2:
                info.l = org.c.a.i.b;
                info.h = "cardType";
                break;
            case 3:
                info.l = org.c.a.i.b;
                info.h = "expiryDate";
                break;
            case 4:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;

        }
    }
}
