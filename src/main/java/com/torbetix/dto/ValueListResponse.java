/*
 * Reply holding an AccountDetails, a validity flag, and a string array with its count. Its
 * positional numbering differs from LookupResult: here 0 is valid, 1 valueList, 2 valueListCount
 * and 3 account. The typed accessors reach the same fields.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class ValueListResponse implements org.c.a.f {


    private AccountDetails account;

    private boolean valid;

    /**
     * The array and valueListCount are set independently; no code here checks that the count
     * equals valueList.length.
     */
    private String[] valueList;

    private int valueListCount;



    @Override
    public int a() {
        return 4;
    }

    /**
     * Returns the boolean and int fields autoboxed; any index outside 0..3 yields null.
     */
    @Override
    public Object a(int index) {
        switch (index) {
            case 0:
                return valid;
            case 1:
                return valueList;
            case 2:
                return valueListCount;
            case 3:
                return account;
            default:
                return null;
        }
    }

    /**
     * valid goes through Boolean.parseBoolean, valueList is cast to String[] (ClassCastException
     * for other types, null kept), and valueListCount goes through Integer.parseInt, so 3 gives 3.
     */
    @Override
    public void a(int index, Object value) {
        switch (index) {
            case 0:
                valid = Boolean.parseBoolean(value.toString());
                break;
            case 1:
                valueList = (String[]) value;
                break;
            case 2:
                valueListCount = Integer.parseInt(value.toString());
                break;
        }
    }

    /**
     * Slot 3 assigns AccountDetails.class to info.l rather than one of the org.c.a.i constants
     * used by the other three slots.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index) {
            case 0:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
            case 1:
                info.l = org.c.a.i.b;
                info.h = "valueList";
                break;
            case 2:
                info.l = org.c.a.i.c;
                info.h = "valueListCount";
                break;
            case 3:
                info.l = AccountDetails.class;
                info.h = "account";
                break;
        }
    }

    public void setAccount(AccountDetails account) {
        this.account = account;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setValueList(String[] valueList) {
        this.valueList = valueList;
    }

    public AccountDetails getAccount() {
        return account;
    }

    public void setValueListCount(int valueListCount) {
        this.valueListCount = valueListCount;
    }

    public String[] getValueList() {
        return valueList;
    }

    public int getValueListCount() {
        return valueListCount;
    }
}
