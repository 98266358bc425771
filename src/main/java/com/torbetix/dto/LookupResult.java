/*
 * Lookup reply holding a nested LoginInfo, a validity flag, and a string array with its count.
 * These are reachable both through typed accessors and through four positional slots in the a()
 * methods, numbered 0 for loginInfo, 1 for valid, 2 for valueList and 3 for valueListCount.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class LookupResult implements org.c.a.f {


    private LoginInfo loginInfo;

    private boolean valid;

    /**
     * The array and valueListCount are set independently; nothing here keeps the count equal to
     * valueList.length, and a null array is accepted.
     */
    private String[] valueList;

    private int valueListCount;



    @Override
    public int a() {
        return 4;
    }

    @Override
    public Object a(int index) {
        switch (index) {
            case 0:
                return loginInfo;
            case 1:
                return valid;
            case 2:
                return valueList;
            case 3:
                return valueListCount;
            default:
                return null;
        }
    }

    /**
     * Slots 0 and 2 are cast, not converted: anything other than a LoginInfo or a String[] throws
     * ClassCastException, while null is stored as null. Slots 1 and 3 go through toString, so they
     * throw NullPointerException on null, and slot 3 turns 5 into 5 via Integer.parseInt.
     */
    @Override
    public void a(int index, Object value) {
        switch (index) {
            case 0:
                loginInfo = (LoginInfo) value;
                break;
            case 1:
                valid = Boolean.parseBoolean(value.toString());
                break;
            case 2:
                valueList = (String[]) value;
                break;
            case 3:
                valueListCount = Integer.parseInt(value.toString());
                break;
        }
    }

    /**
     * Both object slots, 0 and 2, get org.c.a.i.a in info.l, and slot 0 is named loginResponse in
     * info.h.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index) {
            case 0:
                info.l = org.c.a.i.a;
                info.h = "loginResponse";
                break;
            case 1:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
            case 2:
                info.l = org.c.a.i.a;
                info.h = "valueList";
                break;
            case 3:
                info.l = org.c.a.i.c;
                info.h = "valueListCount";
                break;
        }
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setValueList(String[] valueList) {
        this.valueList = valueList;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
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
