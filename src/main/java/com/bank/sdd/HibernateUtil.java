/*
 * Builds the one SessionFactory for bank.db in the working directory. Every transaction begins
 * IMMEDIATE and waits up to 5000 ms for another connection's write lock, while autocommit keeps an
 * idle pooled connection from holding any lock. The tables and both unique constraints come from
 * schema.sql, since the SQLite dialect writes no multi-column unique constraints itself. A closed
 * factory is replaced by a new one on the next call.
 */
package com.bank.sdd;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateUtil {
    private static SessionFactory sessionFactory;

    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null || sessionFactory.isClosed()) {
            sessionFactory = new Configuration()
                    .setProperty("hibernate.connection.url", "jdbc:sqlite:bank.db?busy_timeout=5000&transaction_mode=IMMEDIATE")
                    .setProperty("hibernate.connection.autocommit", "true")
                    .setProperty("hibernate.dialect", "org.hibernate.community.dialect.SQLiteDialect")
                    .setProperty("jakarta.persistence.schema-generation.database.action", "create")
                    .setProperty("jakarta.persistence.schema-generation.create-source", "script")
                    .setProperty("jakarta.persistence.schema-generation.create-script-source", "schema.sql")
                    .addAnnotatedClass(Account.class)
                    .addAnnotatedClass(TransactionHistory.class)
                    .addAnnotatedClass(IdempotencyMetadata.class)
                    .buildSessionFactory();
        }
        return sessionFactory;
    }
}
