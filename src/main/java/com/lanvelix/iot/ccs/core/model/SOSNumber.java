/*
 * Data holder for one emergency phone entry, filled from the "listSos" array by
 * Parse.sosNumberList. The numeric fields are primitive ints, so a value missing from the JSON
 * reads as 0, never null.
 */
package com.lanvelix.iot.ccs.core.model;

public class SOSNumber {
    private String countryCode;
    /**
     * Primitive int, so it defaults to 0 and cannot represent an unset value. userId and phoneType
     * work the same way.
     */
    private int id;
    private String phoneNumber;
    private int phoneType;
    private int userId;

    public String getCountryCode() {
        return countryCode;
    }

    public int getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public int getUserId() {
        return userId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
