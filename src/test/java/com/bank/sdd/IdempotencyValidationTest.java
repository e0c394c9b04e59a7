/*
 * Calls BankingService.processTransaction directly, without the server, to check the rules for
 * sequence numbers and idempotency keys. Each test seeds an account with last sequence 0 and
 * inspects the success, balanceSnapshot and error fields of the returned TransactionResult.
 * Together the tests show three rules: a new request must carry exactly the next sequence, a
 * sequence and a key are bound to each other once used, and repeating a used pair replays its
 * recorded snapshot.
 */
package com.bank.sdd;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * Verifies sequence validation and idempotency constraints.
 */
public class IdempotencyValidationTest {
    private static SessionFactory sf;
    private static TransactionManager tm;
    private static BankingService service;

    @BeforeAll
    static void setup() {
        sf = HibernateUtil.getSessionFactory();
        tm = new TransactionManager(sf);
        service = new BankingService(sf, tm);
    }

    @AfterAll
    static void tearDown() {
        if (sf != null)
            sf.close();
    }

    @BeforeEach
    void clearDb() {
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.createMutationQuery("delete from TransactionHistory").executeUpdate();
            s.createMutationQuery("delete from IdempotencyMetadata").executeUpdate();
            s.createMutationQuery("delete from Account").executeUpdate();
            tx.commit();
        }
    }

    @Test
    @DisplayName("Historical Retry returns original result and snapshot")
    void testHistoricalRetry() {
        String accId = "HIST_1";
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(accId, 100L, 0L));
            tx.commit();
        }

        // 1. Original transaction (Seq 1)
        BankingService.TransactionResult res1 = service.processTransaction(accId, 1L, "ID-1", 20L);
        Assertions.assertTrue(res1.success);
        Assertions.assertEquals(80L, res1.balanceSnapshot);

        // 2. Intermediate transaction (Seq 2)
        BankingService.TransactionResult res2 = service.processTransaction(accId, 2L, "ID-2", 10L);
        Assertions.assertTrue(res2.success);
        Assertions.assertEquals(70L, res2.balanceSnapshot);

        // 3. Historical retry (Seq 1 again)
        BankingService.TransactionResult retry = service.processTransaction(accId, 1L, "ID-1", 20L);
        Assertions.assertTrue(retry.success);
        Assertions.assertEquals(80L, retry.balanceSnapshot, "Should return original snapshot of 80, not current 70");
    }

    @Test
    @DisplayName("Detect Idempotency Key conflict (Same Seq, Diff ID)")
    void testIdempotencyConflictSameSeq() {
        String accId = "CONFLICT_1";
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(accId, 100L, 0L));
            tx.commit();
        }

        // Update balance to 10
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            Account acc = s.get(Account.class, accId);
            // Lowering the balance to 10 makes the first call below fail for insufficient funds.
            acc.setBalance(10L);
            tx.commit();
        }

        // This debit of 20 fails, yet the test expects it to bind sequence 1 to ID-1; that is why
        // the next call is rejected as a key conflict and not for insufficient funds.
        service.processTransaction(accId, 1L, "ID-1", 20L);

        // Same Seq (1), different Key ("ID-2")
        BankingService.TransactionResult res = service.processTransaction(accId, 1L, "ID-2", 20L);

        Assertions.assertFalse(res.success);
        Assertions.assertEquals("Idempotency key conflict for this sequence", res.error);
    }

    @Test
    @DisplayName("Detect Idempotency Key conflict (Same ID, Diff Seq)")
    void testIdempotencyConflictSameId() {
        String accId = "CONFLICT_2";
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(accId, 100L, 0L));
            tx.commit();
        }

        service.processTransaction(accId, 1L, "ID-1", 20L);

        // Same Key ("ID-1"), different Seq (2)
        BankingService.TransactionResult res = service.processTransaction(accId, 2L, "ID-1", 10L);

        Assertions.assertFalse(res.success);
        Assertions.assertEquals("Idempotency key already used for a different sequence", res.error);
    }

    @Test
    @DisplayName("Rejections: replay with other key or amount, unknown account, negative amount")
    void testRejectionsLeaveAccountUnchanged() {
        String accId = "REJECT_1";
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(accId, 100L, 0L));
            tx.commit();
        }
        Assertions.assertTrue(service.processTransaction(accId, 1L, "ID-1", 20L).success);

        BankingService.TransactionResult otherKey = service.processTransaction(accId, 1L, "ID-X", 20L);
        Assertions.assertFalse(otherKey.success);
        Assertions.assertEquals("Idempotency key mismatch for historical record", otherKey.error);

        BankingService.TransactionResult otherAmount = service.processTransaction(accId, 1L, "ID-1", 30L);
        Assertions.assertFalse(otherAmount.success);
        Assertions.assertEquals("Mismatched Payload", otherAmount.error);

        BankingService.TransactionResult unknown = service.processTransaction("NO_SUCH_ACC", 1L, "ID-N", 20L);
        Assertions.assertFalse(unknown.success);
        Assertions.assertEquals("Account not found", unknown.error);

        BankingService.TransactionResult negative = service.processTransaction(accId, 2L, "ID-2", -5L);
        Assertions.assertFalse(negative.success);
        Assertions.assertEquals("Invalid amount", negative.error);

        try (Session s = sf.openSession()) {
            Account acc = s.get(Account.class, accId);
            Assertions.assertEquals(80L, acc.getBalance());
            Assertions.assertEquals(1L, acc.getLastSequenceKey());
        }
    }

    @Test
    @DisplayName("Out-of-order and Stale keys")
    void testSequenceValidation() {
        String accId = "SEQ_1";
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(accId, 100L, 0L));
            tx.commit();
        }

        // Stale (lastSeq=0, got 0)
        BankingService.TransactionResult resStale = service.processTransaction(accId, 0L, "ID-S", 10L);
        Assertions.assertFalse(resStale.success);

        // Out of order (lastSeq=0, exp=1, got 2)
        BankingService.TransactionResult resOrder = service.processTransaction(accId, 2L, "ID-O", 10L);
        Assertions.assertFalse(resOrder.success);
    }
}
