/*
 * One sensor reading with fixed description fields and a value that can change. Only the value has
 * a setter; everything else is set once in the constructor.
 */
package com.lanvelix.iot.ccs.core.model;

public class Sensor {
    private String name;
    private String pid;
    private String shortname;
    /**
     * Public, unlike the other fields, so it can be changed directly as well as through setValue.
     */
    public String value;
    private String unit;
    private String type;
    private Boolean support;

    /**
     * The parameter order (pid, name, shortname, value, unit, support, type) differs from the
     * field order, so callers must pass arguments by this signature.
     */
    public Sensor(String pid, String name, String shortname, String value, String unit, Boolean support, String type) {
        this.pid = pid;
        this.name = name;
        this.shortname = shortname;
        this.value = value;
        this.unit = unit;
        this.support = support;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }

    public String getShortname() {
        return shortname;
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unboxes the Boolean field, so it throws NullPointerException if the constructor received
     * null for support.
     */
    public boolean isSupport() {
        return support;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
