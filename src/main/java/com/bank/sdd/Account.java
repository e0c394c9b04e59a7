/*
 * Maps one row of account: the account id, its balance and the last sequence applied to it.
 * BankingService reads both values to check a debit and writes both when it applies one.
 */
package com.bank.sdd;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "account")
public class Account {
    @Id
    @Column(name = "account_id")
    private String accountId;

    @Column(name = "balance", nullable = false)
    private long balance;

    @Column(name = "key_sequence_last", nullable = false)
    private long lastSequenceKey;

    // No-argument constructor that JPA uses when loading rows.
    public Account() {}

    public Account(String accountId, long balance, long lastSequenceKey) {
        this.accountId = accountId;
        this.balance = balance;
        this.lastSequenceKey = lastSequenceKey;
    }

    public long getBalance() { return balance; }
    public void setBalance(long balance) { this.balance = balance; }
    public long getLastSequenceKey() { return lastSequenceKey; }
    public void setLastSequenceKey(long lastSequenceKey) { this.lastSequenceKey = lastSequenceKey; }
}
