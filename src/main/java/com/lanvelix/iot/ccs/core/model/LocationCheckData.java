package com.lanvelix.iot.ccs.core.model;

/**
 * Pairs a count with a type code. count is a primitive that defaults to 0, while type is a boxed
 * Integer that stays null until set, so an unset type can be told apart.
 */
public class LocationCheckData {

    private int count;
    private Integer type;
    public int getCount() {
        return count;
    }
    public Integer getType() {
        return type;
    }

    public void setCount(int count) {
        this.count = count;
    }
    public void setType(Integer type) {
        this.type = type;
    }


}
