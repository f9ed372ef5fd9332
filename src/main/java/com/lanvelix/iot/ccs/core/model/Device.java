/*
 * Device record with an int id, a separate string deviceId, a name, car id, bar code, active date
 * and type, exposed through getters only. CarStatusFragment puts the string deviceId, not the int
 * id, into request bodies and the MQTT topic.
 */
package com.lanvelix.iot.ccs.core.model;

public class Device {
    private int id;
    private String deviceId;
    private String name;
    private int carId;
    private String barCode;
    private String activeDate;
    private String deviceType;

    public int getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public int getCarId() {
        return carId;
    }

    public String getBarCode() {
        return barCode;
    }

    public String getActiveDate() {
        return activeDate;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
