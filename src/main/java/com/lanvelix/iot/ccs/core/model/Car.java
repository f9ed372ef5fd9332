/*
 * Holds one car, with its manufacturer, model and body type as nested objects and its plate, year,
 * owner id and creation date as plain values.
 */
package com.lanvelix.iot.ccs.core.model;

public class Car {
    /**
     * Primitive int, so its default is 0 rather than null.
     */
    private int id;
    private String licensePlate;
    /**
     * Nested objects, unlike CarCreate, which carries only their ids.
     */
    private Manufacture manufacture;
    private CarModel model;
    private CarBodyType carBodyType;
    /**
     * Year and createDate are kept as text; nothing here parses them.
     */
    private String year;
    /**
     * Boxed Long, so it stays null when no owner id is given.
     */
    private Long userId;
    private String createDate;
    public CarBodyType getCarBodyType() {
        return carBodyType;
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
    public Manufacture getManufacture() {
        return manufacture;
    }
    public CarModel getModel() {
        return model;
    }
    public Long getUserId() {
        return userId;
    }
    public String getYear() {
        return year;
    }
    public void setCarBodyType(CarBodyType carBodyType) {
        this.carBodyType = carBodyType;
    }
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
    public void setId(int id) {
    }
    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }
    public void setManufacture(Manufacture manufacture) {
        this.manufacture = manufacture;
    }
    public void setModel(CarModel model) {
        this.model = model;
    }
    public void setUserId(Long userId) {
        this.userId = userId;
    }
    public void setYear(String year) {
        this.year = year;
    }
}
