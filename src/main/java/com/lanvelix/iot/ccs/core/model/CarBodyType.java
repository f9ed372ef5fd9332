package com.lanvelix.iot.ccs.core.model;

/**
 * Pairs a body type id with its name; Car holds one of these, while CarCreate keeps only the id.
 */
public class CarBodyType {
    /**
     * Boxed Long, so an unset id reads null.
     */
    private Long carBodyTypeId;
    private String carBodyTypeName;

    public Long getCarBodyTypeId() {
        return carBodyTypeId;
    }
    public String getCarBodyTypeName() {
        return carBodyTypeName;
    }
    public void setCarBodyTypeId(Long carBodyTypeId) {
        this.carBodyTypeId = carBodyTypeId;
    }
    public void setCarBodyTypeName(String carBodyTypeName) {
        this.carBodyTypeName = carBodyTypeName;
    }
}
