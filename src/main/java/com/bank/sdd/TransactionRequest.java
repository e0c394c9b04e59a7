/*
 * Immutable value holding one request's account, sequence key, idempotency key, amount and retry
 * flag, each exposed through a getter. Four of these fields line up with the parameters of
 * BankingService.processTransaction, though in a different order.
 */
package com.bank.sdd;

import com.google.gson.annotations.SerializedName;

public class TransactionRequest {
    private final String accountId;
    private final long sequenceKey;
    private final String idempotencyKey;
    @SerializedName("retryIs")
    private final boolean retry;
    private final long amount;


    public TransactionRequest(String accountId, long sequenceKey, String idempotencyKey, boolean retry, long amount) {
        this.accountId = accountId;
        this.sequenceKey = sequenceKey;
        this.idempotencyKey = idempotencyKey;
        this.retry = retry;
        this.amount = amount;
    }

    public String getAccountId() { return accountId; }
    public long getSequenceKey() { return sequenceKey; }
    public String getIdempotencyKey() { return idempotencyKey; }
    public boolean isRetry() { return retry; }
    public long getAmount() { return amount; }
}
