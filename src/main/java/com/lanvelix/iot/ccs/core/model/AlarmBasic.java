/*
 * Alarm record with a numeric id, type and status plus a text value, exposed through getters only.
 */
package com.lanvelix.iot.ccs.core.model;

public class AlarmBasic {
    private int id;
    private int type;
    private int status;
    private String value;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }
}
