package com.zennono.light.model;

/**
 * Withdrawal request as listed in the transactions screen.
 */
public class Transaction {
    public String value;
    public String time;
    public String address;
    public boolean processed = false;

    public Transaction() {
    }
}
