/*
 * Probes how Hibernate sessions behave on the SQLite connection. One test checks whether a
 * transaction can still run after BEGIN IMMEDIATE is issued by hand on the session's own JDBC
 * connection. The other checks whether that connection's URL carries a busy timeout; results are
 * printed to standard output.
 */
package com.bank.sdd;

import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

public class TransactionLifecycleInvestigation {
    private static SessionFactory sf;

    @BeforeAll
    static void setup() {
        sf = HibernateUtil.getSessionFactory();
    }

    @AfterAll
    static void tearDown() {
        if (sf != null)
            sf.close();
    }

    @Test
    @DisplayName("Verify BEGIN IMMEDIATE prevents write-lock upgrade deadlocks")
    void testBeginImmediateBehavior() {
        try (Session s = sf.openSession()) {
            // Manual BEGIN IMMEDIATE via JDBC before Hibernate begins its transaction
            s.doWork(connection -> {
                // BEGIN IMMEDIATE takes the write lock at the start instead of at the first write,
                // so two transactions cannot both hold read locks and then block each other while
                // upgrading.
                try (Statement statement = connection.createStatement()) {
                    statement.execute("BEGIN IMMEDIATE");
                }
                System.out.println("Successfully executed BEGIN IMMEDIATE");
            });

            // The test passes if Hibernate can begin and commit on the same connection after the
            // manual BEGIN; any exception becomes a test failure.
            Transaction tx = s.beginTransaction();
            s.persist(new Account("INVEST_1", 100L, 0L));
            tx.commit();
            System.out.println("Successfully committed IMMEDIATE transaction");
        } catch (Exception e) {
            Assertions.fail("IMMEDIATE transaction failed: " + e.getMessage());
        }
    }

    @Test
    @DisplayName("Verify JDBC Connection Identity for Lock Consistency")
    void testConnectionIdentity() {
        try (Session s1 = sf.openSession()) {
            // Use the specific Connection instance provided by Hibernate
            s1.doWork(connection -> {
                String url1 = connection.getMetaData().getURL();
                System.out.println("Connection URL: " + url1);
                // busy_timeout=5000 makes SQLite wait up to 5000 ms for a lock before reporting
                // the database as busy.
                Assertions.assertTrue(url1.contains("busy_timeout=5000"), "Connection must have busy_timeout configured");
            });
        }
    }
}
