/*
 * Runs a unit of work in its own session and transaction. The connection URL makes every
 * transaction begin IMMEDIATE, so the write lock is taken at the start. The callback's result is
 * returned after the commit; when the callback or the commit throws, the transaction is rolled
 * back and the exception reaches the caller.
 */
package com.bank.sdd;

import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class TransactionManager {
    private final SessionFactory sessionFactory;

    public TransactionManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public <T> T executeInImmediateTransaction(Function<Session, T> work) {
        try (Session session = sessionFactory.openSession()) {
            Transaction tx = session.beginTransaction();
            try {
                T result = work.apply(session);
                tx.commit();
                return result;
            } catch (RuntimeException e) {
                if (tx.isActive()) {
                    tx.rollback();
                }
                throw e;
            }
        }
    }
}
