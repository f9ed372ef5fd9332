/*
 * Holds the same device identity, readings and lat/lon as ContentDataPull, plus fwversion, other
 * and altitude. All of them are strings, and the setters store values unchanged.
 */
package com.lanvelix.iot.ccs.core.model;

public class DeviceInfo {
    /**
     * Every field starts null and no setter validates or converts, so a value never set stays null
     * and numeric readings must be parsed by the caller.
     */
    private String deviceid;
    private String devicelalbel;
    private String hwversion;
    private String fwversion;
    private String swversion;
    private String manufacturer;
    private String model;
    /**
     * other has no structure imposed here; it is an arbitrary string.
     */
    private String other;
    /**
     * altitude is text, like lat and lon, and nothing here checks it.
     */
    private String altitude;
    private String battery;
    private String hybridBattery;
    /**
     * Stored unscaled, unlike CarInfo's readings, which are multiplied by fix.
     */
    private String rpm;
    private String speed;
    private String engineCoolantTemperature;
    private String lat;
    private String lon;
    private String fuelLevel;
    public String getAltitude() {
        return altitude;
    }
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
    public String getFwversion() {
        return fwversion;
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
    public String getOther() {
        return other;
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
    public void setAltitude(String altitude) {
        this.altitude = altitude;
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
    public void setFwversion(String fwversion) {
        this.fwversion = fwversion;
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
    public void setOther(String other) {
        this.other = other;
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
