/*
 * Checks that the database enforces uniqueness on TransactionHistory for account and sequence, and
 * on IdempotencyMetadata for account and key. Each test persists two conflicting rows in one
 * transaction and expects the write to fail with a message that mentions a constraint.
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
 * Verifies that the database schema is created correctly with the required
 * unique constraints.
 */
public class SchemaVerificationTest {
    private static SessionFactory sessionFactory;

    @BeforeAll
    static void setup() {
        sessionFactory = HibernateUtil.getSessionFactory();
    }

    @AfterAll
    static void tearDown() {
        if (sessionFactory != null)
            sessionFactory.close();
    }

    @Test
    @DisplayName("Verify TransactionHistory unique constraint on {account_id, sequence_key}")
    void testTransactionHistoryUniqueness() {
        try (Session s = sessionFactory.openSession()) {
            Transaction tx = s.beginTransaction();

            s.persist(new TransactionHistory("ACC1", 1L, "ID-1", 10L, 90L));

            // Try to persist another one with same sequence but different ID
            s.persist(new TransactionHistory("ACC1", 1L, "ID-2", 20L, 80L));

            // The duplicate may be rejected at persist or at the flush during commit; either way
            // the exception leaves the try block and reaches the catch.
            tx.commit();
            // Assertions.fail throws an AssertionFailedError, which is an Error rather than an
            // Exception, so the catch below does not swallow it.
            Assertions.fail("Should have thrown a constraint violation exception");
        } catch (Exception e) {
            // Only the words CONSTRAINT or UNIQUE are looked for, so any database error whose
            // message contains either one passes.
            Assertions.assertTrue(e.getMessage().contains("CONSTRAINT") || e.getMessage().contains("UNIQUE"),
                    "Expected unique constraint violation: " + e.getMessage());
        }
    }

    @Test
    @DisplayName("Verify IdempotencyMetadata uniqueness on {account_id, idempotency_key}")
    void testIdempotencyMetadataUniqueness() {
        try (Session s = sessionFactory.openSession()) {
            Transaction tx = s.beginTransaction();

            s.persist(new IdempotencyMetadata("ACC2", 1L, "KEY-A"));

            // Try to persist another one with same key but different sequence
            // The second row reuses KEY-A for sequence 2, the same clash the service reports as a
            // key already used for a different sequence.
            s.persist(new IdempotencyMetadata("ACC2", 2L, "KEY-A"));

            tx.commit();
            Assertions.fail("Should have thrown a constraint violation exception");
        } catch (Exception e) {
            Assertions.assertTrue(e.getMessage().contains("CONSTRAINT") || e.getMessage().contains("UNIQUE"),
                    "Expected unique constraint violation: " + e.getMessage());
        }
    }
}
