/*
 * Pairs a manufacturer id with its name and is nested inside Car, while CarCreate carries only the
 * id. The id is a boxed Long, so it reads null until set.
 */
package com.lanvelix.iot.ccs.core.model;

public class Manufacture {
    private Long manufactureId;
    private String manufactureName;
    public Long getManufactureId() {
        return manufactureId;
    }
    public String getManufactureName() {
        return manufactureName;
    }
    public void setManufactureId(Long manufactureId) {
        this.manufactureId = manufactureId;
    }
    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

}
