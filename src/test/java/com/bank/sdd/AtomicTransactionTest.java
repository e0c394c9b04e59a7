/*
 * Checks that a debit applied through BankingService.processTransactionInternal leaves no trace
 * when the callback given to TransactionManager.executeInImmediateTransaction throws afterwards.
 * The test seeds an account with balance 100 and sequence 0, runs a debit of 20 for sequence 1
 * followed by a thrown exception, and then reads the row back in a fresh session.
 */
package com.bank.sdd;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * Verifies that transaction updates are fully rolled back on failure.
 */
public class AtomicTransactionTest {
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

    @Test
    @DisplayName("Verify balance and sequence are rolled back on failure")
    void testAtomicRollback() {
        // 1. Setup account
        String accId = "ROLLBACK_TEST";
        // The account is committed in its own session, so it exists before, and independently of,
        // the transaction that is made to fail.
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(accId, 100L, 0L));
            tx.commit();
        }

        // 2. Fail inside the transaction after the service has applied its updates
        try {
            // The exception escapes the callback after the debit has run, so the test expects the
            // whole transaction to be rolled back and the exception rethrown; the catch below
            // swallows it so that the assertions still run.
            tm.executeInImmediateTransaction(s -> {
                service.processTransactionInternal(s, accId, 1L, "ID-1", 20L);
                throw new RuntimeException("Simulated crash before commit");
            });
        } catch (RuntimeException e) {
            // Expected
        }

        // 3. Assert balance and sequence are still initial values
        try (Session s = sf.openSession()) {
            // A new session makes the read come from the database rather than from a session that
            // saw the update.
            Account acc = s.get(Account.class, accId);
            Assertions.assertEquals(100L, acc.getBalance(), "Balance should be rolled back to 100");
            Assertions.assertEquals(0L, acc.getLastSequenceKey(), "Sequence should be rolled back to 0");
        }
    }
}
