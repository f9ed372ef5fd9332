/*
 * Bank account details (holder name, address, account name and account number) held as strings and
 * exposed through getters only.
 */
package com.lanvelix.iot.ccs.core.model;

public class BankAccount {
    private String name;
    private String address;
    private String accountName;
    private String accountNumber;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }
}
