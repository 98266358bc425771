/*
 * Two int amounts and a validity flag, exposed through three index-based a() methods. Index 0 is
 * cashBackAmount, 1 is totalAmount and 2 is valid, and the read, write and info methods all use
 * this same numbering.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class AmountDetails implements org.c.a.f{
    private int cashBackAmount;
    private int totalAmount;
    private boolean valid;

    @Override
    public int a() {
        return 3;
    }

    @Override
    public Object a(int index) {
        switch (index){
            case 0:
                return cashBackAmount;
            case 1:
                return totalAmount;
            case 2:
                return valid;
            default:
                return null;
        }
    }

    /**
     * Converts value through toString, so a null value throws NullPointerException. Non-numeric
     * text at index 0 or 1 throws NumberFormatException. Index 2 becomes true only for the text
     * true in any letter case. Indices outside 0..2 change nothing.
     */
    @Override
    public void a(int index, Object value) {
        switch (index){
            case 0:
                 cashBackAmount = Integer.parseInt(value.toString());
                 break;
            case 1:
                 totalAmount = Integer.parseInt(value.toString());
                 break;
            case 2:
                 valid = Boolean.parseBoolean(value.toString());
                 break;
        }
    }

    /**
     * Sets info.l to org.c.a.i.c for both int slots and to org.c.a.i.e for valid, and puts the
     * field name in info.h; the hashtable argument is not used.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index){
            case 0:
                info.l = org.c.a.i.c;
                info.h = "cashBackAmount";
                break;
            case 1:
                info.l = org.c.a.i.c;
                info.h = "totalAmount";
                break;
            case 2:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
        }
    }
}
