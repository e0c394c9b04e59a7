/*
 * Immutable value holding one request's account, sequence key, idempotency key, amount and retryIs
 * flag, each exposed through a getter. Four of these fields line up with the parameters of
 * BankingService.processTransaction, though in a different order.
 */
package com.bank.sdd;

public class TransactionRequest {
    private final String accountId;
    private final long sequenceKey;
    private final String idempotencyKey;
    private final boolean retryIs;
    private final long amount;


    public TransactionRequest(String accountId, long sequenceKey, String idempotencyKey, boolean retryIs, long amount) {
        this.accountId = accountId;
        this.sequenceKey = sequenceKey;
        this.idempotencyKey = idempotencyKey;
        this.retryIs = retryIs;
        this.amount = amount;
    }

    public String getAccountId() { return accountId; }
    public long getSequenceKey() { return sequenceKey; }
    public String getIdempotencyKey() { return idempotencyKey; }
    public boolean isRetryIs() { return  retryIs; }
    public long getAmount() { return amount; }
}
