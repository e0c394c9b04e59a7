/*
 * Maps one row of transaction_history per applied debit, keeping the request's key and amount
 * together with the balance left after it. BankingService finds a row by account and sequence to
 * answer replays and compares its key and amount with the retried request. The unique constraint
 * on account_id and sequence_key allows at most one recorded debit per sequence.
 */
package com.bank.sdd;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

@Entity
@Table(name = "transaction_history", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"account_id", "sequence_key"})
})
public class TransactionHistory {
    // Assigned by the database on insert, and null until the entity has been persisted and
    // flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long transactionId;

    @Column(name = "account_id", nullable = false)
    private String accountId;

    @Column(name = "sequence_key", nullable = false)
    private long sequenceKey;

    @Column(name = "idempotency_key", nullable = false)
    private String idempotencyKey;

    // Compared by value with a replayed request's amount, and a different amount rejects the
    // replay.
    private long amount;

    @Column(name = "balance_snapshot", nullable = false)
    private long balanceSnapshot;

    // Set from the JVM's local clock without a zone, and only by the main constructor.
    private LocalDateTime timestamp;

    // No-argument constructor that JPA uses when loading rows.
    public TransactionHistory() {}

    public TransactionHistory(String accountId, long sequenceKey, String idempotencyKey, long amount, long balanceSnapshot) {
        this.accountId = accountId;
        this.sequenceKey = sequenceKey;
        this.idempotencyKey = idempotencyKey;
        this.amount = amount;
        this.balanceSnapshot = balanceSnapshot;
        this.timestamp = LocalDateTime.now();
    }

    public Long getTransactionId() { return transactionId; }
    public String getAccountId() { return accountId; }
    public long getSequenceKey() { return sequenceKey; }
    public String getIdempotencyKey() { return idempotencyKey; }
    public long getAmount() { return amount; }
    public long getBalanceSnapshot() { return balanceSnapshot; }
    public LocalDateTime getTimestamp() { return timestamp; }
}
