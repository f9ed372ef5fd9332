/*
 * Mutable data holder for a promotion's terms, with each boxed field read and written through a
 * plain getter and setter that do no validation and derive no values.
 */
package com.lanvelix.iot.ccs.core.model;

public class Promotion {
    /**
     * The three date fields are plain strings; nothing here parses them, checks their format, or
     * checks that fromDate comes before toDate.
     */
    private String createDate;
    /**
     * Every field is a wrapper type, so an unset value reads back as null, and a caller that
     * unboxes it gets a NullPointerException.
     */
    private Short currencyType;
    /**
     * discount, shippingCharge and vat are whole numbers; no scale or unit is recorded here.
     */
    private Long discount;
    private Short discountType;
    private String fromDate;
    private Long promotionId;
    private Long shippingCharge;
    private Long status;
    private String toDate;
    private Long vat;


    public String getCreateDate() {
        return createDate;
    }

    public Short getCurrencyType() {
        return currencyType;
    }

    public Long getDiscount() {
        return discount;
    }

    public Short getDiscountType() {
        return discountType;
    }

    public String getFromDate() {
        return fromDate;
    }

    public Long getPromotionId() {
        return promotionId;
    }

    public Long getShippingCharge() {
        return shippingCharge;
    }

    public Long getStatus() {
        return status;
    }

    public String getToDate() {
        return toDate;
    }

    public Long getVat() {
        return vat;
    }

    /**
     * Setters store the argument as given, so zero, negative or null values are kept unchanged.
     */
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setCurrencyType(Short currencyType) {
        this.currencyType = currencyType;
    }

    public void setDiscount(Long discount) {
        this.discount = discount;
    }

    public void setDiscountType(Short discountType) {
        this.discountType = discountType;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setPromotionId(Long promotionId) {
        this.promotionId = promotionId;
    }

    public void setShippingCharge(Long shippingCharge) {
        this.shippingCharge = shippingCharge;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setVat(Long vat) {
        this.vat = vat;
    }
}
