/*
 * Composite key embedded as the id of IdempotencyMetadata and mapped to the account_id and
 * sequence_key columns. BankingService builds one to look metadata up with session.get.
 */
package com.bank.sdd;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

@Embeddable
class IdempotencyMetadataId implements Serializable {
    @Column(name = "account_id")
    private String accountId;

    @Column(name = "sequence_key")
    private long sequenceKey;

    /**
     * No-argument constructor that JPA uses to build the id when loading.
     */
    public IdempotencyMetadataId() {}

    public IdempotencyMetadataId(String accountId, long sequenceKey) {
        this.accountId = accountId;
        this.sequenceKey = sequenceKey;
    }

    /**
     * Equality compares both fields, and hashCode uses the same two fields. Two separately built
     * ids for the same account and sequence therefore resolve to the same entity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IdempotencyMetadataId that = (IdempotencyMetadataId) o;
        return sequenceKey == that.sequenceKey && Objects.equals(accountId, that.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, sequenceKey);
    }

    public String getAccountId() { return accountId; }
    public long getSequenceKey() { return sequenceKey; }
}
