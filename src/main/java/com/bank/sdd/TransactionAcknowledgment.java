/*
 * Immutable reply value carrying a status string, the balance snapshot, the sequence key and an
 * error message. It mirrors BankingService.TransactionResult but uses a string status instead of a
 * boolean.
 */
package com.bank.sdd;

public class TransactionAcknowledgment {
    private final String status;
    private final long balanceSnapshot;
    private final long sequenceKey;
    /**
     * Holds the rejection text when there is one.
     */
    private final String error;

    public TransactionAcknowledgment(String status, long balanceSnapshot, long sequenceKey, String error) {
        this.status = status;
        this.balanceSnapshot = balanceSnapshot;
        this.sequenceKey = sequenceKey;
        this.error = error;
    }

    public String getStatus() { return status; }
    public long getBalanceSnapshot() { return balanceSnapshot; }
    public long getSequenceKey() { return sequenceKey; }
    public String getError() { return error; }

    /**
     * Status and error are wrapped in quotes, so a null error prints as the word null between
     * quotes.
     */
    @Override
    public String toString() {
        return "TransactionAcknowledgment{" +
                "status='" + status + '\'' +
                ", balanceSnapshot=" + balanceSnapshot +
                ", sequenceKey=" + sequenceKey +
                ", error='" + error + '\'' +
                '}';
    }
}
