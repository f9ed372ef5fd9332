/*
 * Transaction history row: a time string, a packet name in packetName and packetNameEN, and a
 * boxed Short status and transaction type, both of which can be null. Getters only.
 */
package com.lanvelix.iot.ccs.core.model;

public class TransactionHistory {
    private String time;
    private String packetName;
    private String packetNameEN;
    private Short status;
    private Short transactionType;

    public String getTime() {
        return time;
    }

    public String getPacketName() {
        return packetName;
    }

    public String getPacketNameEN() {
        return packetNameEN;
    }

    public Short getStatus() {
        return status;
    }

    public Short getTransactionType() {
        return transactionType;
    }
}
