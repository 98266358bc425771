/*
 * Plain holder for a user's name, contact and address fields, lock and active flags, session
 * token, level, role and department. Only name, level, role and department have getters; every
 * other field can be set but is never read by this class.
 */
package com.torbetix.dto;

public class LoginInfo   {

    public String getName() {
        return name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    public int getLevel() {
        return level;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private String name;

    private String email;

    private String phone;

    private String address;

    private String city;

    private String country;

    private String postcode;

    private boolean locked;

    /**
     * Stored as passed; there is no getter, so no public method of this class returns the token.
     */
    private String sessionToken;

    /**
     * Level defaults to 0 until setLevel is called, and any int is accepted.
     */
    private  int level;

    private String role;

    private String department;

    private boolean active;

    public String getRole() {
        return role;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDepartment() {
        return department;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
