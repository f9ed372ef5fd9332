/*
 * Carries one device's identity and version strings together with vehicle readings and a lat/lon
 * position, all kept as text behind plain getters and setters. Unlike CarInfo, its setters store
 * values exactly as given, with no scaling. DeviceInfo holds the same fields plus a few more.
 */
package com.lanvelix.iot.ccs.core.model;

public class ContentDataPull {
    /**
     * The identity fields are independent strings; none is required and all start null.
     */
    private String deviceid;
    private String devicelalbel;
    private String hwversion;
    private  String swversion;
    private  String manufacturer;
    private  String model;
    private  String battery;
    private  String hybridBattery;
    /**
     * Readings are stored unscaled; unlike CarInfo's setters, no factor is applied here.
     */
    private String rpm;
    private String speed;
    private String engineCoolantTemperature;
    /**
     * lat and lon are text, so callers must parse them before any arithmetic; nothing here checks
     * their format.
     */
    private String lat;
    private String lon;
    private String fuelLevel;

    public String getBattery() {
        return battery;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getDevicelalbel() {
        return devicelalbel;
    }

    public String getEngineCoolantTemperature() {
        return engineCoolantTemperature;
    }

    public String getFuelLevel() {
        return fuelLevel;
    }

    public String getHwversion() {
        return hwversion;
    }

    public String getHybridBattery() {
        return hybridBattery;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getRpm() {
        return rpm;
    }

    public String getSpeed() {
        return speed;
    }

    public String getSwversion() {
        return swversion;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDevicelalbel(String devicelalbel) {
        this.devicelalbel = devicelalbel;
    }

    public void setEngineCoolantTemperature(String engineCoolantTemperature) {
        this.engineCoolantTemperature = engineCoolantTemperature;
    }

    public void setFuelLevel(String fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public void setHwversion(String hwversion) {
        this.hwversion = hwversion;
    }

    public void setHybridBattery(String hybridBattery) {
        this.hybridBattery = hybridBattery;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setRpm(String rpm) {
        this.rpm = rpm;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setSwversion(String swversion) {
        this.swversion = swversion;
    }
}
