/*
 * Place record with latitude and longitude kept as strings, a board name, address, detail, display
 * name and a nullable Integer icon. The coordinates and icon have getters only. The four text
 * fields can also be set, so a caller can relabel a location but cannot move it through this
 * class.
 */
package com.lanvelix.iot.ccs.core.model;

public class SCPLocation {
    private String lat;
    private String lon;
    private String boardName;
    private String address;
    private String detail;
    private String name;
    private Integer icon;

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getBoardName() {
        return boardName;
    }

    public String getAddress() {
        return address;
    }

    public String getDetail() {
        return detail;
    }

    public String getName() {
        return name;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setName(String name) {
        this.name = name;
    }
}
