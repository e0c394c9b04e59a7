/*
 * Maps one row of idempotency_metadata, with the account and sequence pair as a composite id plus
 * the client idempotency key. The table's unique constraint on account_id and idempotency_key lets
 * each key belong to only one sequence per account. It backs the query check in BankingService
 * with a database rule.
 */
package com.bank.sdd;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

@Entity
@Table(name = "idempotency_metadata", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"account_id", "idempotency_key"})
})
public class IdempotencyMetadata {
    @EmbeddedId
    private IdempotencyMetadataId id;

    @Column(name = "idempotency_key", nullable = false)
    private String idempotencyKey;

    // No-argument constructor that JPA uses when loading rows.
    public IdempotencyMetadata() {}

    public IdempotencyMetadata(String accountId, long sequenceKey, String idempotencyKey) {
        this.id = new IdempotencyMetadataId(accountId, sequenceKey);
        this.idempotencyKey = idempotencyKey;
    }

    public IdempotencyMetadataId getId() { return id; }
    public String getIdempotencyKey() { return idempotencyKey; }
    public void setIdempotencyKey(String idempotencyKey) { this.idempotencyKey = idempotencyKey; }
}
