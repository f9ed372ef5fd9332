package com.lanvelix.iot.ccs.core.model;

import java.util.List;

/**
 * Wraps a list of SCPLocation; the list is null until setList is called, and getList returns the
 * stored instance itself.
 */
public class LocationList {
    private List<SCPLocation> list;
    public List<SCPLocation> getList() {
        return list;
    }
    public void setList(List<SCPLocation> list) {
        this.list = list;
    }

}
