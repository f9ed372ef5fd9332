package com.lanvelix.iot.ccs.core.model;

public class DataLocation {
    private String deviceid;
    private String lat;
    private String lon;

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }
}
