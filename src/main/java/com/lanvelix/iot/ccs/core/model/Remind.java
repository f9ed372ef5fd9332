/*
 * Reminder record with a Long id, name, int type, text value, description and Short status. The
 * boxed id and status can be null, unlike type. Only the name has a setter, so no other field is
 * changed through this class.
 */
package com.lanvelix.iot.ccs.core.model;

public class Remind {
    private Long remindId;
    private String name;
    private int type;
    private String value;
    private String description;
    private Short status;

    public Long getRemindId() {
        return remindId;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public Short getStatus() {
        return status;
    }

    public void setName(String name) {
        this.name = name;
    }
}
