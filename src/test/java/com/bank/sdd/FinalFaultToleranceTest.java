/*
 * Runs the HTTP path end to end under injected faults. BankingClient sends debit requests to a
 * TransactionServer whose FaultInjector can delay responses, and in one scenario the test itself
 * holds an external SQLite write lock. One service stack is built for the whole class, but the
 * server is started on a fresh port and stopped around every test, and all three tables are
 * emptied beforehand. Each scenario debits 20 from a balance of 100 and expects a single success
 * with snapshot 80, so a retry that debited twice would show 60.
 */
package com.bank.sdd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

public class FinalFaultToleranceTest {
    private static SessionFactory sf;
    private static TransactionManager tm;
    private static BankingService service;
    private static TransactionServer server;
    private static FaultInjector injector;
    private static BankingClient client;
    private static final int PORT = 8081;

    @BeforeAll
    static void setup() {
        sf = HibernateUtil.getSessionFactory();
        tm = new TransactionManager(sf);
        service = new BankingService(sf, tm);
        injector = new FaultInjector();
        server = new TransactionServer(service, injector);
    }

    @BeforeEach
    void setupServer() {
        try {
            // Port 0 lets the server pick a free port; the client is rebuilt each time because
            // that port can differ between tests.
            int actualPort = server.start(0);
            client = new BankingClient("http://localhost:" + actualPort, 2000);
        } catch (Exception e) {
            throw new RuntimeException("Failed to start server", e);
        }
    }

    @AfterEach
    void stopServer() {
        // This stop pairs with the start in setupServer; the check in tearDown stops the server
        // once more at the end of the class.
        if (server != null) server.stop();
    }

    @AfterAll
    static void tearDown() {
        if (server != null) server.stop();
        if (sf != null) sf.close();
    }

    @BeforeEach
    void clearDb() {
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            // Emptying history, idempotency metadata and accounts gives each test an empty
            // database with no recorded keys or sequences.
            s.createMutationQuery("delete from TransactionHistory").executeUpdate();
            s.createMutationQuery("delete from IdempotencyMetadata").executeUpdate();
            s.createMutationQuery("delete from Account").executeUpdate();
            tx.commit();
        }
    }

    @Test
    @DisplayName("Delayed Response -> Client Timeout -> Retry Success")
    void testDelayedResponse() {
        String accId = "S4_ACC";
        setupAccount(accId, 100L, 0L);

        injector.setDelayResponse(true);
        
        // Disable delay after some time so retry succeeds
        CompletableFuture.runAsync(() -> {
            // Another thread switches the delay off after 1000 ms, so early attempts are slow and
            // a later retry from the client gets a prompt answer.
            try { Thread.sleep(1000L); injector.setDelayResponse(false); } catch (Exception ignored) {}
        });

        TransactionAcknowledgment res = client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        Assertions.assertEquals("SUCCESS", res.getStatus());
        Assertions.assertEquals(80L, res.getBalanceSnapshot());
    }

    @Test
    @DisplayName("SQLite Lock Timeout -> Database Busy -> Retry Success")
    void testLockTimeout() throws Exception {
        String accId = "S12_ACC";
        setupAccount(accId, 100L, 0L);

        // 1. Manual lock the DB
        CountDownLatch lockAcquired = new CountDownLatch(1);
        CountDownLatch releaseLock = new CountDownLatch(1);
        
        CompletableFuture.runAsync(() -> {
            // A separate raw JDBC connection takes the write lock with BEGIN IMMEDIATE and keeps
            // it until releaseLock opens; the scenario relies on this URL reaching the same
            // database file the SessionFactory uses.
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:bank.db")) {
                conn.createStatement().execute("BEGIN IMMEDIATE");
                lockAcquired.countDown();
                try {
                    releaseLock.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                conn.createStatement().execute("COMMIT");
            } catch (Exception e) { e.printStackTrace(); }
        });

        // Waiting here ensures the lock is already held before the debit request is sent.
        lockAcquired.await();

        // 2. Start banking service call which may block waiting for the lock
        // Start the call in a separate thread using CompletableFuture
        Future<TransactionAcknowledgment> future1 = CompletableFuture.supplyAsync(() -> 
            client.sendDebitRequest(accId, 1L, "ID-1", 20L)
        );

        // 3. Release the lock
        releaseLock.countDown();

        // 4. Wait for the result
        TransactionAcknowledgment res = future1.get(15L, TimeUnit.SECONDS);
        
        // The 15 second bound on the wait lets the request get past the busy database once the
        // lock is released; a success with snapshot 80 means the debit went through exactly once.
        Assertions.assertEquals("SUCCESS", res.getStatus());
        Assertions.assertEquals(80L, res.getBalanceSnapshot());
    }

    @Test
    @DisplayName("Crash Before Commit -> Full Rollback -> Success Once Cleared")
    void testCrashBeforeCommit() {
        String accId = "CRASH_ACC";
        setupAccount(accId, 100L, 0L);

        // Every try crashes inside the debit's transaction, so none of its writes may remain.
        injector.setCrashBeforeCommit(true);
        TransactionAcknowledgment crashed = client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        injector.setCrashBeforeCommit(false);
        Assertions.assertNotEquals("SUCCESS", crashed.getStatus());
        try (Session s = sf.openSession()) {
            Account acc = s.get(Account.class, accId);
            Assertions.assertEquals(100L, acc.getBalance());
            Assertions.assertEquals(0L, acc.getLastSequenceKey());
        }

        TransactionAcknowledgment res = client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        Assertions.assertEquals("SUCCESS", res.getStatus());
        Assertions.assertEquals(80L, res.getBalanceSnapshot());
    }

    private void setupAccount(String id, long balance, long seq) {
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(id, balance, seq));
            tx.commit();
        }
    }
}
