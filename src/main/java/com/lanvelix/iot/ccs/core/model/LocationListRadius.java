package com.lanvelix.iot.ccs.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of SCPLocation that starts as an empty ArrayList, unlike LocationList, so getList
 * returns non-null until null is set. The returned list is the stored instance, so adding to it
 * changes this object.
 */
public class LocationListRadius {
    private List<SCPLocation> list;

    public LocationListRadius() {
        this.list = new ArrayList<>();
    }

    public List<SCPLocation> getList() {
        return list;
    }

    public void setList(List<SCPLocation> list) {
        this.list = list;
    }
}
