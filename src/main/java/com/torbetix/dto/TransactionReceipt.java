/*
 * Receipt that combines a nested CardDetails and AmountDetails with location, issue type,
 * reference and a validity flag. All of these are addressed through seven positional slots shared
 * by the get, set and info methods. Slots 0 and 1 hold whole objects that expose positional slots
 * of their own, so a receipt is a two-level structure.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class TransactionReceipt  implements org.c.a.f {
    private CardDetails cardDetails;
    /**
     * An AmountDetails held under the name cashDetails, both as the field and as its info.h name.
     */
    private AmountDetails cashDetails;
    /**
     * Latitude and longitude are kept as text rather than numbers, so no parsing or range check
     * takes place.
     */
    private String latitude;
    private String longitude;
    private String receiptIssuedType;
    private String reference;
    private boolean valid;

    @Override
    public int a() {
        return 7;
    }

    @Override
    public Object a(int index) {
        switch (index) {
            case 0:
                return cardDetails;
            case 1:
                return cashDetails;
            case 2:
                return latitude;
            case 3:
                return longitude;
            case 4:
                return receiptIssuedType;
            case 5:
                return reference;
            case 6:
                return valid;
            default:
                return null;
        }
    }

    /**
     * Slots 0 and 1 are casts: null is stored as null, and an object of the wrong class throws
     * ClassCastException. The other slots go through toString, so null throws NullPointerException
     * there. Slot 6 is true only for the text true in any case.
     */
    @Override
    public void a(int index, Object value) {
        switch (index) {
            case 0:
                cardDetails = (CardDetails) value;
                break;
            case 1:
                cashDetails = (AmountDetails) value;
                break;
            case 2:
                latitude = value.toString();
                break;
            case 3:
                longitude = value.toString();
                break;
            case 4:
                receiptIssuedType = value.toString();
                break;
            case 5:
                reference = value.toString();
                break;
            case 6:
                valid = Boolean.parseBoolean(value.toString());
                break;
        }
    }

    /**
     * Both nested-object slots get org.c.a.i.a, the four text slots b and valid e, each with its
     * field name in info.h.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index) {
            case 0:
                info.l = org.c.a.i.a;
                info.h = "cardDetails";
                break;
            case 1:
                info.l = org.c.a.i.a;
                info.h = "cashDetails";
                break;
            case 2:
                info.l = org.c.a.i.b;
                info.h = "latitude";
                break;
            case 3:
                info.l = org.c.a.i.b;
                info.h = "longitude";
                break;
            case 4:
                info.l = org.c.a.i.b;
                info.h = "receiptIssuedType";
                break;
            case 5:
                info.l = org.c.a.i.b;
                info.h = "reference";
                break;
            case 6:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
        }
    }
}
