/*
 * Holds car readings as strings. Five setters, for rpm, speed, engine coolant temperature, fuel
 * level and hybrid battery, pass their input through upValue, which multiplies it by the factor in
 * fix and truncates to an integer. setFix must therefore be called before any of those five. The
 * class is Serializable, so instances can be put into an Intent or Bundle.
 */
package com.lanvelix.iot.ccs.core.model;

import java.io.Serializable;

public class CarInfo implements Serializable {
    private String rpm;
    private String speed;
    private String engineCoolantTemperature;
    private String fuelLevel;
    private String HybridBattery;
    private String carId;
    private String totalKm;
    private String totalKmLampOn;
    private String fix;

    /**
     * "--" passes through unchanged; anything else is parsed and scaled. For example, fix "0.5"
     * with val "120" gives "60", and fix "0.5" with val "7" gives "3", since the int cast drops
     * the fraction. val and fix must be non-null numeric text, or the parsing throws.
     */
    private String upValue(String val) {
        String result = val;
        if (!val.equals("--")) {
            Double mFix = Double.valueOf(fix);
            Double mVal = Double.valueOf(val);
            result = String.valueOf((int) (mFix * mVal));
        }
        return result;
    }

    public String getCarId() {
        return carId;
    }

    public String getEngineCoolantTemperature() {
        return engineCoolantTemperature;
    }

    public String getFix() {
        return fix;
    }

    public String getFuelLevel() {
        return fuelLevel;
    }

    public String getHybridBattery() {
        return HybridBattery;
    }
    public String getRpm() {
        return rpm;
    }
    public String getSpeed() {
        return speed;
    }

    public String getTotalKm() {
        return totalKm;
    }

    public String getTotalKmLampOn() {
        return totalKmLampOn;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setEngineCoolantTemperature(String engineCoolantTemperature) {
        this.engineCoolantTemperature = upValue(engineCoolantTemperature);
    }

    public void setFix(String fix) {
        this.fix = fix;
    }

    public void setFuelLevel(String fuelLevel) {
        this.fuelLevel = upValue(fuelLevel);
    }

    public void setHybridBattery(String hybridBattery) {
        HybridBattery = upValue(hybridBattery);
    }

    public void setRpm(String rpm) {
        this.rpm = upValue(rpm);
    }

    public void setSpeed(String speed) {
        this.speed = upValue(speed);
    }

    /**
     * Not scaled, unlike the five readings above; totalKm and totalKmLampOn are stored as given.
     */
    public void setTotalKm(String totalKm) {
        this.totalKm = totalKm;
    }

    public void setTotalKmLampOn(String totalKmLampOn) {
        this.totalKmLampOn = totalKmLampOn;
    }

    @Override
    public String toString() {
        // Leaves out hybrid battery, both km totals and fix.
        return "car id "+this.carId+ " speed "+this.speed +" rmp "+this.rpm +" engineCoolantTemperature "+this.engineCoolantTemperature +" fuelLevel "+ this.fuelLevel;
    }
}
