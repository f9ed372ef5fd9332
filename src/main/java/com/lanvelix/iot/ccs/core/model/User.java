/*
 * Account record of a user with login, contact, activation and profile fields. Only name, email,
 * password, birth date and sex have setters, so those are the only fields a caller can change
 * through this class. Id, status, account and group types, country code, phone number and
 * activation code are read-only here.
 */
package com.lanvelix.iot.ccs.core.model;

public class User {
    private int id;
    private String name;
    private String email;
    private String password;
    private String phoneNumber;
    private int accountType;
    private int status;
    private String codeActive;
    private int groupType;
    private String countryCode;
    private String dayOfBirth;
    /**
     * Boxed, so an unset sex stays null, whereas the int fields default to 0.
     */
    private Integer sex;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getAccountType() {
        return accountType;
    }

    public int getStatus() {
        return status;
    }

    public String getCodeActive() {
        return codeActive;
    }

    public int getGroupType() {
        return groupType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDayOfBirth() {
        return dayOfBirth;
    }

    public Integer getSex() {
        return sex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDayOfBirth(String dayOfBirth) {
        this.dayOfBirth = dayOfBirth;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }
}
