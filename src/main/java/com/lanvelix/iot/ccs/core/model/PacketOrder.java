/*
 * Mutable data holder for one order, with ids of related records, money amounts, state codes and
 * dates. No method derives any value from another field. Total, discount, VAT and shipping charges
 * are only as correct as the values a caller sets.
 */
package com.lanvelix.iot.ccs.core.model;

import java.util.Date;

public class PacketOrder {
    private Long id;

    private Long userId;

    /**
     * Starts at 0L instead of null, as do countNumber, serviceAmount and deviceAmount. A fresh
     * order can have these read and unboxed safely. Discount, shippingCharges, vat and total start
     * as null, so unboxing any of them before it is set throws NullPointerException.
     */
    private Long bankAccountId = 0L;

    private Long billingAddressId;

    private Long shippingAddressId;

    /**
     * Defaults to 0L like the other counters and amounts, so a newly built order reports a count
     * of zero rather than null.
     */
    private Long countNumber = 0L;

    private Long serviceAmount = 0L;

    private Long deviceAmount = 0L;

    private Long discount;

    private Long shippingCharges;

    private Long vat;

    /**
     * A java.util.Date is mutable and is stored by reference. Changing the Date object after
     * calling setCreateDate also changes this order's createDate, and the same holds for
     * receivedDate, paymentDate and shippingDate.
     */
    private Date createDate;

    /**
     * Set separately and never computed here. For example, with serviceAmount 100 and deviceAmount
     * 50, total stays null until setTotal is called, whatever those amounts are.
     */
    private Long total;

    private Short status;

    private Date receivedDate;

    private Date paymentDate;

    private Short currencyType;

    private Short paymentType;

    private Date shippingDate;

    private String note;

    /**
     * Boxed Long with no default, so it is null until set, unlike the zero-initialised fields
     * above.
     */
    private Long packetLisenceId;

    private String orderNote;

    private String orderCode;

    public Long getBankAccountId() {
        return bankAccountId;
    }

    public Long getBillingAddressId() {
        return billingAddressId;
    }

    public Long getCountNumber() {
        return countNumber;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Short getCurrencyType() {
        return currencyType;
    }

    public Long getDeviceAmount() {
        return deviceAmount;
    }

    public Long getDiscount() {
        return discount;
    }

    public Long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public Long getPacketLisenceId() {
        return packetLisenceId;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public Short getPaymentType() {
        return paymentType;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public Long getServiceAmount() {
        return serviceAmount;
    }

    public Long getShippingAddressId() {
        return shippingAddressId;
    }

    public Long getShippingCharges() {
        return shippingCharges;
    }

    public Date getShippingDate() {
        return shippingDate;
    }

    public Short getStatus() {
        return status;
    }

    public Long getTotal() {
        return total;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getVat() {
        return vat;
    }

    public void setBankAccountId(Long bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public void setBillingAddressId(Long billingAddressId) {
        this.billingAddressId = billingAddressId;
    }

    public void setCountNumber(Long countNumber) {
        this.countNumber = countNumber;
    }

    /**
     * No null check, so setting null leaves getCreateDate returning null. The caller's Date object
     * is kept as it is, not copied.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setCurrencyType(Short currencyType) {
        this.currencyType = currencyType;
    }

    public void setDeviceAmount(Long deviceAmount) {
        this.deviceAmount = deviceAmount;
    }

    public void setDiscount(Long discount) {
        this.discount = discount;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public void setPacketLisenceId(Long packetLisenceId) {
        this.packetLisenceId = packetLisenceId;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setPaymentType(Short paymentType) {
        this.paymentType = paymentType;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public void setServiceAmount(Long serviceAmount) {
        this.serviceAmount = serviceAmount;
    }

    public void setShippingAddressId(Long shippingAddressId) {
        this.shippingAddressId = shippingAddressId;
    }

    public void setShippingCharges(Long shippingCharges) {
        this.shippingCharges = shippingCharges;
    }

    public void setShippingDate(Date shippingDate) {
        this.shippingDate = shippingDate;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setVat(Long vat) {
        this.vat = vat;
    }
}
