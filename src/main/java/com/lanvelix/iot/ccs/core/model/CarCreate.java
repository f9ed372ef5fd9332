/*
 * Holds the values for a car as flat ids, plate, year, record id and creation date. Where Car
 * nests Manufacture, CarModel and CarBodyType objects, this class keeps only carBodyTypeId,
 * manufacturerId and carModelId. Every field is a plain get/set pair with no checks.
 */
package com.lanvelix.iot.ccs.core.model;

public class CarCreate {
    /**
     * The ids are boxed Longs and read null when unset, so callers can tell an absent id from
     * zero.
     */
    private Long userId;
    private Long carBodyTypeId;
    private Long manufacturerId;
    private Long carModelId;
    private String licensePlate;
    private String year;
    /**
     * Primitive, defaulting to 0 rather than null.
     */
    private int id;
    private String createDate;


    public Long getCarBodyTypeId() {
        return carBodyTypeId;
    }
    public Long getCarModelId() {
        return carModelId;
    }
    public String getCreateDate() {
        return createDate;
    }
    public int getId() {
        return id;
    }
    public String getLicensePlate() {
        return licensePlate;
    }
    public Long getManufacturerId() {
        return manufacturerId;
    }
    public Long getUserId() {
        return userId;
    }
    public String getYear() {
        return year;
    }
    public void setCarBodyTypeId(Long carBodyTypeId) {
        this.carBodyTypeId = carBodyTypeId;
    }
    public void setCarModelId(Long carModelId) {
        this.carModelId = carModelId;
    }
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }
    public void setManufacturerId(Long manufacturerId) {
        this.manufacturerId = manufacturerId;
    }
    public void setUserId(Long userId) {
        this.userId = userId;
    }
    public void setYear(String year) {
        this.year = year;
    }

}
