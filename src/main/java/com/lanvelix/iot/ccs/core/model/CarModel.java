package com.lanvelix.iot.ccs.core.model;

/**
 * Car model entry. The boxed id is null until set.
 */
public class CarModel {
    private Long carModelId;
    private String carModelName;

    public Long getCarModelId() {
        return carModelId;
    }
    public String getCarModelName() {
        return carModelName;
    }
    public void setCarModelId(Long carModelId) {
        this.carModelId = carModelId;
    }
    public void setCarModelName(String carModelName) {
        this.carModelName = carModelName;
    }
}
