/*
 * Login reply carried as thirteen positional slots, from sessionCode at index 0 to valid at index
 * 12. a() reports 13, and the getter, setter and info switches all share this numbering. Adding a
 * field therefore means extending all three switches and the count together. Typed setters and
 * getStatusCode let other code fill and inspect the same fields directly, so a value written one
 * way can be read the other.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class LoginResponse  implements org.c.a.f{
    /**
     * Slot 0; the info method gives it the short name sC in info.h rather than the field name.
     */
    private String sessionCode;

    /**
     * Slots 1 to 3 are strings. The positional setter stores value.toString() for them, so a
     * Boolean true arrives as the text true. Their info.h names are isAVSRequire, isPOSEnabled and
     * isPostCodeRequire.
     */
    private String  avsRequired;
    private String  posEnabled;
    private String postCodeRequired;
    private String lastLoginDate;
    private String lastLoginTime;
    private String merchantImageUrl;
    private boolean mustChangePassword;
    private String responseMessage;
    private int statusCode;
    private String userType;
    private String userTypeNumber;
    private boolean valid;

    /**
     * Slot count; it must equal the number of cases handled in the switches below, which are 0
     * through 12.
     */
    @Override
    public int a() {
        return 13;
    }

    /**
     * The int and boolean fields come back autoboxed as Integer and Boolean, and any index outside
     * 0..12 yields null.
     */
    @Override
    public Object a(int index) {
        switch (index){
            case 0:
                return sessionCode;
            case 1:
                return avsRequired;
            case 2:
                return posEnabled;
            case 3:
                return postCodeRequired;
            case 4:
                return lastLoginDate;
            case 5:
                return lastLoginTime;
            case 6:
                return merchantImageUrl;
            case 7:
                return mustChangePassword;
            case 8:
                return responseMessage;
            case 9:
                return statusCode;
            case 10:
                return userType;
            case 11:
                return userTypeNumber;
            case 12:
                return valid;
            default:
                return null;
        }
    }

    /**
     * Conversion per slot: text slots take value.toString(), and indices 7 and 12 use
     * Boolean.parseBoolean, so yes gives false and only true in any case gives true. Index 9 uses
     * Integer.parseInt: 200 gives 200, while 2.0 throws NumberFormatException. A null value throws
     * NullPointerException for every handled index, and other indices are ignored.
     */
    @Override
    public void a(int index, Object value) {
        switch (index) {
            case 0:
                sessionCode = value.toString();
                break;
            case 1:
                avsRequired = value.toString();
                break;
            case 2:
                posEnabled = value.toString();
                break;
            case 3:
                postCodeRequired = value.toString();
                break;
            case 4:
                lastLoginDate = value.toString();
                break;
            case 5:
                lastLoginTime = value.toString();
                break;
            case 6:
                merchantImageUrl = value.toString();
                break;
            case 7:
                mustChangePassword = Boolean.parseBoolean(value.toString());
                break;
            case 8:
                responseMessage = value.toString();
                break;
            case 9:
                statusCode = Integer.parseInt(value.toString());
                break;
            case 10:
                userType = value.toString();
                break;
            case 11:
                userTypeNumber = value.toString();
                break;
            case 12:
                valid = Boolean.parseBoolean(value.toString());
                break;
        }
    }

    /**
     * Fills info for one slot. info.l gets org.c.a.i.b for text slots, c for statusCode and e for
     * slots 1, 2, 3, 7 and 12. info.h holds an external name that differs from the field name for
     * slots 0, 1, 2, 3 and 6. Indices outside 0..12 leave info untouched, and the hashtable
     * argument is not used.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index) {
            case 0:
                info.l = org.c.a.i.b;
                info.h = "sC";
                break;
            case 1:
                info.l = org.c.a.i.e;
                info.h = "isAVSRequire";
                 break;
            case 2:
                info.l = org.c.a.i.e;
                info.h = "isPOSEnabled";
                break;
            case 3:
                info.l = org.c.a.i.e;
                info.h = "isPostCodeRequire";
                break;
            case 4:
                info.l = org.c.a.i.b;
                info.h = "lastLoginDate";
                break;
            case 5:
                info.l = org.c.a.i.b;
                info.h = "lastLoginTime";
                break;
            case 6:
                info.l = org.c.a.i.b;
                info.h = "merchantImageURL";
                break;
            case 7:
                info.l = org.c.a.i.e;
                info.h = "mustChangePassword";
                break;
            case 8:
                info.l = org.c.a.i.b;
                info.h = "responseMessage";
                break;
            case 9:
                info.l = org.c.a.i.c;
                info.h = "statusCode";
                break;
            case 10:
                info.l = org.c.a.i.b;
                info.h = "userType";
                break;
            case 11:
                info.l = org.c.a.i.b;
                info.h = "userTypeNumber";
                break;
            case 12:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
        }
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public void setMustChangePassword(boolean mustChangePassword) {
        this.mustChangePassword = mustChangePassword;
    }

    /**
     * Reads the same field that slot 9 writes, so a value set through a(9, ...) shows up here.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public void setAvsRequired(String avsRequired) {
        this.avsRequired = avsRequired;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setPosEnabled(String posEnabled) {
        this.posEnabled = posEnabled;
    }

    public void setPostCodeRequired(String postCodeRequired) {
        this.postCodeRequired = postCodeRequired;
    }

    public void setLastLoginDate(String lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setMerchantImageUrl(String merchantImageUrl) {
        this.merchantImageUrl = merchantImageUrl;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUserTypeNumber(String userTypeNumber) {
        this.userTypeNumber = userTypeNumber;
    }
}
