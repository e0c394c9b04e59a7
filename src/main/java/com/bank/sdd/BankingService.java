/*
 * Applies a debit to an account at most once per sequence number, using three kinds of persisted
 * state: the Account row with its balance and last applied sequence, one TransactionHistory row
 * per applied debit, and IdempotencyMetadata tying each account and sequence pair to one client
 * key. processTransaction runs its checks in a fixed order inside
 * transactionManager.executeInImmediateTransaction: replay lookup in history, key conflict in
 * metadata, key reuse across sequences, then account, sequence order, amount and funds. Only when
 * all of them pass does it change the balance and write history and metadata. Every outcome,
 * rejections included, comes back as a TransactionResult rather than an exception.
 */
package com.bank.sdd;

import java.util.Optional;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class BankingService {
    private final SessionFactory sessionFactory;
    private final TransactionManager transactionManager;

    public BankingService(SessionFactory sessionFactory, TransactionManager transactionManager) {
        this.sessionFactory = sessionFactory;
        this.transactionManager = transactionManager;
    }

    public TransactionManager getTransactionManager() { return transactionManager; }

    /**
     * The history lookup runs before the sequence checks. A repeat of an already applied sequence
     * with the same key and amount therefore returns the stored result instead of failing as
     * stale.
     */
    public TransactionResult processTransaction(String accountId, long sequenceKey, String idempotencyKey, long amount) {
        return transactionManager.executeInImmediateTransaction(
                session -> processTransactionInternal(session, accountId, sequenceKey, idempotencyKey, amount));
    }

    /**
     * Runs the checks and writes in the caller's session and transaction, which commits or rolls
     * back all of them together.
     */
    public TransactionResult processTransactionInternal(Session session, String accountId, long sequenceKey, String idempotencyKey, long amount) {
        // 1. Check for historical idempotency (previous successful transaction with same sequence)
        Optional<TransactionHistory> historyOpt = findTransaction(session, accountId, sequenceKey);
        // History rows exist only for applied debits, so this branch answers replays.
        // Example: sequence 5 left balance 70, and a retry with the same key and amount
        // returns success(70, 5) without touching the account.
        if (historyOpt.isPresent()) {
            TransactionHistory history = historyOpt.get();
            // Must match both idempotency key and amount to be an idempotent replay
            if (!history.getIdempotencyKey().equals(idempotencyKey)) {
                return TransactionResult.failure("Idempotency key mismatch for historical record");
            }
            if (history.getAmount() != amount) {
                return TransactionResult.failure("Mismatched Payload");
            }
            
            // If matches, return the original result idempotently
            return TransactionResult.success(history.getBalanceSnapshot(), history.getSequenceKey());
        }

        // 2. Check idempotency metadata recorded for this sequence
        IdempotencyMetadata metadata = session.get(IdempotencyMetadata.class, new IdempotencyMetadataId(accountId, sequenceKey));
        // Metadata without history means an earlier attempt at this sequence was rejected
        // for funds, and that sequence may be retried only with the same key.
        if (metadata != null) {
            if (!metadata.getIdempotencyKey().equals(idempotencyKey)) {
                return TransactionResult.failure("Idempotency key conflict for this sequence");
            }
        }

        // 3. Idempotency keys are unique per account across all sequence keys
        if (isIdempotencyKeyUsedElsewhere(session, accountId, idempotencyKey, sequenceKey)) {
            return TransactionResult.failure("Idempotency key already used for a different sequence");
        }

        // Fetch account
        Account account = session.get(Account.class, accountId);
        // The key checks run first, so a reused key is reported even when the account does
        // not exist.
        if (account == null) {
            return TransactionResult.failure("Account not found");
        }

        // 4. Sequence checks
        // a) Not less than or equal to the last applied sequence
        if (sequenceKey <= account.getLastSequenceKey()) {
            // With lastSequenceKey 4, sequence 3 or 4 fails here, 5 passes both checks,
            // and 6 or above fails below as out of order.
            return TransactionResult.failure("Stale Sequence Key");
        }

        // b) Strict N+1
        if (sequenceKey != account.getLastSequenceKey() + 1) {
            return TransactionResult.failure("Out-of-Order Sequence Key");
        }

        // 5. Check amount and funds
        if (amount < 0) {
            // Zero passes this check, debits nothing and still advances the sequence.
            return TransactionResult.failure("Invalid amount");
        }
        // The balance and lastSequenceKey stay unchanged here, so this sequence is still
        // the next expected one. It can be retried later, but only with the key saved
        // here.
        if (account.getBalance() < amount) {
            // Even if insufficient funds, we store idempotency metadata to prevent reuse of key for another sequence
            saveIdempotencyMetadata(session, accountId, sequenceKey, idempotencyKey);
            return TransactionResult.failure("Insufficient funds");
        }

        // 6. Debit & Update
        long newBalance = account.getBalance() - amount;
        // Example: balance 100 and amount 30 give 70, which is both the stored balance and
        // the snapshot returned and kept in history.
        account.setBalance(newBalance);
        account.setLastSequenceKey(sequenceKey);
        session.merge(account);

        // 7. Store result in TransactionHistory (for idempotent replays)
        // The unique account and sequence constraint on transaction_history makes a second
        // insert for the same sequence fail.
        session.persist(new TransactionHistory(accountId, sequenceKey, idempotencyKey, amount, newBalance));
        
        // Also store metadata
        saveIdempotencyMetadata(session, accountId, sequenceKey, idempotencyKey);

        return TransactionResult.success(newBalance, sequenceKey);
    }

    /**
     * uniqueResultOptional gives empty when no row matches and throws if several do; the unique
     * constraint keeps the match to at most one row.
     */
    private Optional<TransactionHistory> findTransaction(Session session, String accountId, long sequenceKey) {
        return session.createQuery("from TransactionHistory where accountId = :acc and sequenceKey = :seq", TransactionHistory.class)
                .setParameter("acc", accountId)
                .setParameter("seq", sequenceKey)
                .uniqueResultOptional();
    }

    /**
     * The current sequence is excluded, so a retry after a funds rejection is not flagged by its
     * own metadata. Example: key K stored for sequence 5 and requested again for sequence 6
     * returns true.
     */
    private boolean isIdempotencyKeyUsedElsewhere(Session session, String accountId, String idempotencyKey, long sequenceKey) {
        // Metadata uniqueness: accountId + idempotencyKey must be unique in metadata table
        // If it exists but for a DIFFERENT sequenceKey, it's a violation.
        Long count = session.createQuery("select count(t) from IdempotencyMetadata t where t.id.accountId = :acc and t.idempotencyKey = :id and t.id.sequenceKey != :seq", Long.class)
                .setParameter("acc", accountId)
                .setParameter("id", idempotencyKey)
                .setParameter("seq", sequenceKey)
                .uniqueResult();
        
        return count != null && count > 0;
    }

    /**
     * merge works by the composite id, so saving again for the same account and sequence updates
     * that row instead of adding another.
     */
    private void saveIdempotencyMetadata(Session session, String accountId, long sequenceKey, String idempotencyKey) {
        session.merge(new IdempotencyMetadata(accountId, sequenceKey, idempotencyKey));
    }

    /**
     * failure sets balanceSnapshot and sequenceKey to 0, so callers must check success before
     * reading them.
     */
    public static class TransactionResult {
        public final boolean success;
        public final long balanceSnapshot;
        public final long sequenceKey;
        public final String error;

        private TransactionResult(boolean success, long balanceSnapshot, long sequenceKey, String error) {
            this.success = success;
            this.balanceSnapshot = balanceSnapshot;
            this.sequenceKey = sequenceKey;
            this.error = error;
        }

        public static TransactionResult success(long balance, long sequence) {
            return new TransactionResult(true, balance, sequence, null);
        }

        public static TransactionResult failure(String error) {
            return new TransactionResult(false, 0, 0, error);
        }
    }
}
