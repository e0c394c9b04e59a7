/*
 * Runs as a standalone program that checks the database enforces both unique constraints. For each
 * table it persists two conflicting rows in one transaction and expects the commit to throw. A
 * successful commit prints FAILED and exits with status 1, while a unique constraint violation
 * counts as a pass and its message is printed; any other exception ends the program with a
 * failure. The session factory is closed in finally whatever the outcome.
 */
package com.bank.sdd;

import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

public class SchemaVerifier {
    public static void main(String[] args) {
        SessionFactory sf = HibernateUtil.getSessionFactory();
        try (Session session = sf.openSession()) {
            System.out.println("Testing TransactionHistory uniqueness...");
            try {
                Transaction tx = session.beginTransaction();
                session.persist(new TransactionHistory("ACC1", 1L, "ID-1", 10, 90));
                // The same account and sequence as the row above but with a different key and
                // amount, so only the account_id plus sequence_key constraint can reject it.
                session.persist(new TransactionHistory("ACC1", 1L, "ID-2", 20, 80));
                tx.commit();
                System.err.println("FAILED: TransactionHistory uniqueness not enforced");
                System.exit(1);
            } catch (JDBCException e) {
                if (!isUniqueViolation(e)) {
                    throw e;
                }
                // The failed insert leaves this transaction open; roll it back so the next check
                // can begin and commit its own.
                session.getTransaction().rollback();
                System.out.println("PASSED: TransactionHistory uniqueness enforced: " + e.getMessage());
            }

            System.out.println("Testing IdempotencyMetadata uniqueness...");
            try {
                Transaction tx = session.beginTransaction();
                session.persist(new IdempotencyMetadata("ACC2", 1L, "KEY-A"));
                // A different sequence but the same key for ACC2. The composite id alone would
                // accept it, so only the account_id plus idempotency_key constraint forbids it.
                session.persist(new IdempotencyMetadata("ACC2", 2L, "KEY-A"));
                tx.commit();
                System.err.println("FAILED: IdempotencyMetadata uniqueness not enforced");
                System.exit(1);
            } catch (JDBCException e) {
                if (!isUniqueViolation(e)) {
                    throw e;
                }
                System.out.println("PASSED: IdempotencyMetadata uniqueness enforced: " + e.getMessage());
            }
            
            System.out.println("Schema verification completed successfully.");
        } finally {
            sf.close();
        }
    }

    private static boolean isUniqueViolation(JDBCException e) {
        return e.getSQLException() instanceof SQLiteException cause
                && cause.getResultCode() == SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE;
    }
}
