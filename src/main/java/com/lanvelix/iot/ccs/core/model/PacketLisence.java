/*
 * Plain data holder for one license packet entry, filled from server JSON by Parse.packetLisences
 * through JsonParser. It only stores values: no setter checks its input and nothing is computed
 * from other fields. All numeric fields are boxed types, so a value absent from the JSON stays
 * null rather than becoming zero.
 */
package com.lanvelix.iot.ccs.core.model;

import java.util.List;

public class PacketLisence {
    private String deviceCode;
    private String deviceName;
    private String licenseName;
    private String nameEn;
    /**
     * Boxed Short, so getCurrency returns null when never set, and unboxing it into a primitive
     * short then throws NullPointerException.
     */
    private Short currency;
    /**
     * Kept as the raw string it was set with. It is never parsed into a date here, so callers must
     * parse and check its format themselves.
     */
    private String endDate;
    private Long id;
    private Long licensePrice;
    private Short licenseStatus;
    private Integer deviceCycle;
    private Long devicePrice;
    private Integer licenseTime;
    private Short licenseType;
    /**
     * Holds exactly the list reference it is given. The getter returns that same list, so changes
     * made by a caller show up in every holder of the reference.
     */
    private List<PacketOption> lstPacketOption;

    public Short getCurrency() {
        return currency;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public Integer getDeviceCycle() {
        return deviceCycle;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Long getDevicePrice() {
        return devicePrice;
    }

    public String getEndDate() {
        return endDate;
    }

    public Long getId() {
        return id;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public Long getLicensePrice() {
        return licensePrice;
    }

    public Short getLicenseStatus() {
        return licenseStatus;
    }

    public Integer getLicenseTime() {
        return licenseTime;
    }

    public Short getLicenseType() {
        return licenseType;
    }

    public List<PacketOption> getLstPacketOption() {
        return lstPacketOption;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setCurrency(Short currency) {
        this.currency = currency;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDeviceCycle(Integer deviceCycle) {
        this.deviceCycle = deviceCycle;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDevicePrice(Long devicePrice) {
        this.devicePrice = devicePrice;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public void setLicensePrice(Long licensePrice) {
        this.licensePrice = licensePrice;
    }

    public void setLicenseStatus(Short licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public void setLicenseTime(Integer licenseTime) {
        this.licenseTime = licenseTime;
    }

    public void setLicenseType(Short licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Stores the reference without copying it. Passing null makes getLstPacketOption return null,
     * so callers must check for null before iterating.
     */
    public void setLstPacketOption(List<PacketOption> lstPacketOption) {
        this.lstPacketOption = lstPacketOption;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }
}
