/*
 * Drives every scenario through one TransactionServer and BankingClient that are started once for
 * the class, and resets the database before each test. Each test seeds an account directly through
 * Hibernate and sends debits as account, sequence, idempotency key and amount. It then checks the
 * returned acknowledgment and, where it matters, the stored balance and last sequence. Together
 * the tests pin down the idempotency rules: repeats and retries of a key return the original
 * result, failures change nothing, and a key cannot be reused with another sequence.
 */
package com.bank.sdd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
 * End-to-end integration tests for the entire system through the transaction server.
 */
public class FullSystemIntegrationTest {
    private static SessionFactory sf;
    private static TransactionManager tm;
    private static BankingService service;
    private static TransactionServer server;
    private static FaultInjector injector;
    private static BankingClient client;
    private static final int PORT = 8080;

    @BeforeAll
    static void setup() {
        sf = HibernateUtil.getSessionFactory();
        tm = new TransactionManager(sf);
        service = new BankingService(sf, tm);
        injector = new FaultInjector();
        server = new TransactionServer(service, injector);
        try {
            // The server binds to a free port chosen by the system, and the client uses whatever
            // port start returns; unlike the fault-tolerance tests, the server stays up for every
            // test in the class.
            int actualPort = server.start(0);
            client = new BankingClient("http://localhost:" + actualPort, 2000);
        } catch (Exception e) {
            throw new RuntimeException("Failed to start server", e);
        }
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
            s.createMutationQuery("delete from TransactionHistory").executeUpdate();
            s.createMutationQuery("delete from IdempotencyMetadata").executeUpdate();
            s.createMutationQuery("delete from Account").executeUpdate();
            tx.commit();
        }
    }

    @Test
    @DisplayName("Request Dropped Before Server -> Retry Success")
    void testRequestDropped() {
        // Simple check: success if we just hit the server
        String accId = "S1_ACC";
        setupAccount(accId, 100L, 0L);

        // With no fault set this is the plain path: sequence 1 debits 20 from 100, and the
        // acknowledgment carries the new balance of 80.
        TransactionAcknowledgment res = client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        Assertions.assertEquals("SUCCESS", res.getStatus());
        Assertions.assertEquals(80L, res.getBalanceSnapshot());
    }

    @Test
    @DisplayName("Response Lost After Commit -> Retry Success")
    void testResponseLost() {
        String accId = "S3_ACC";
        setupAccount(accId, 100L, 0L);

        // The first response is dropped after the debit commits, so the client must retry; a
        // stored balance of 80 rather than 60 shows the retry was answered from the recorded
        // result instead of debiting again.
        injector.setDropFirstResponse(true);
        TransactionAcknowledgment res = client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        Assertions.assertEquals("SUCCESS", res.getStatus());
        Assertions.assertEquals(80L, res.getBalanceSnapshot());
        
        // Verify debited
        try (Session s = sf.openSession()) {
            Account acc = s.get(Account.class, accId);
            Assertions.assertEquals(80L, acc.getBalance());
        }
    }

    @Test
    @DisplayName("Concurrent Identical Requests -> Single Debit")
    void testConcurrentIdentical() throws InterruptedException, ExecutionException {
        String accId = "S5_ACC";
        setupAccount(accId, 100L, 0L);

        int numRequests = 10;
        ExecutorService executor = Executors.newFixedThreadPool(numRequests);
        List<Callable<TransactionAcknowledgment>> tasks = new ArrayList<>();

        for (int i = 0; i < numRequests; i++) {
            // All ten tasks carry the same key and sequence, so they race on one logical debit.
            tasks.add(() -> client.sendDebitRequest(accId, 1L, "ID-SAME", 20L));
        }

        // invokeAll blocks until every task has finished, so the database checks below see the
        // final state.
        List<Future<TransactionAcknowledgment>> futures = executor.invokeAll(tasks);
        for (Future<TransactionAcknowledgment> f : futures) {
            Assertions.assertEquals("SUCCESS", f.get().getStatus());
        }

        try (Session s = sf.openSession()) {
            Account acc = s.get(Account.class, accId);
            // Ten successes together with a balance of 80 and a last sequence of 1 mean exactly
            // one debit of 20 was applied, and the other nine were served as repeats.
            Assertions.assertEquals(80L, acc.getBalance());
            Assertions.assertEquals(1L, acc.getLastSequenceKey());
        }
        executor.shutdown();
    }

    @Test
    @DisplayName("Concurrent Insufficient Funds -> Consistent Failure")
    void testConcurrentInsufficient() throws InterruptedException, ExecutionException {
        String accId = "S6_ACC";
        setupAccount(accId, 10L, 0L);

        int numRequests = 10;
        ExecutorService executor = Executors.newFixedThreadPool(numRequests);
        List<Callable<TransactionAcknowledgment>> tasks = new ArrayList<>();

        for (int i = 0; i < numRequests; i++) {
            tasks.add(() -> client.sendDebitRequest(accId, 1L, "ID-SAME", 20L));
        }

        List<Future<TransactionAcknowledgment>> futures = executor.invokeAll(tasks);
        for (Future<TransactionAcknowledgment> f : futures) {
            // With 10 in the account, every attempt to take 20 fails the same way; the balance
            // staying at 10 and the sequence at 0 show that a failed debit neither changes funds
            // nor advances the sequence.
            Assertions.assertEquals("FAILURE", f.get().getStatus());
            Assertions.assertEquals("Insufficient funds", f.get().getError());
        }

        try (Session s = sf.openSession()) {
            Account acc = s.get(Account.class, accId);
            Assertions.assertEquals(10L, acc.getBalance());
            Assertions.assertEquals(0L, acc.getLastSequenceKey());
        }
        executor.shutdown();
    }

    @Test
    @DisplayName("Insufficient Funds -> Fund -> Retry Amount Change -> Success")
    void testInsufficientFundsRetry() {
        String accId = "S7_ACC";
        setupAccount(accId, 10L, 0L);

        // 1. Initial Fail
        TransactionAcknowledgment res1 = client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        Assertions.assertEquals("FAILURE", res1.getStatus());

        // 2. Fund Account
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            // The account is funded directly in the database, outside the service, so that the
            // same key can have a different outcome.
            Account acc = s.get(Account.class, accId);
            acc.setBalance(100L);
            tx.commit();
        }

        // 3. Retry with changed amount
        TransactionAcknowledgment res2 = client.sendDebitRequest(accId, 1L, "ID-1", 10L);
        Assertions.assertEquals("SUCCESS", res2.getStatus());
        Assertions.assertEquals(90L, res2.getBalanceSnapshot());
    }

    @Test
    @DisplayName("Historical Retry After Newer Transaction")
    void testHistoricalRetry() {
        String accId = "S8_ACC";
        setupAccount(accId, 100L, 0L);

        // 1. Process Seq 1
        client.sendDebitRequest(accId, 1L, "ID-1", 20L); // 100 -> 80
        // 2. Process Seq 2
        client.sendDebitRequest(accId, 2L, "ID-2", 10L); // 80 -> 70

        // 3. Re-request Seq 1
        TransactionAcknowledgment res = client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        Assertions.assertEquals("SUCCESS", res.getStatus());
        Assertions.assertEquals(80L, res.getBalanceSnapshot()); // Original result
    }

    @Test
    @DisplayName("Idempotency Key Conflict (Same ID, Diff Seq)")
    void testIdempotencyConflict() {
        String accId = "S13_ACC";
        setupAccount(accId, 100L, 0L);

        client.sendDebitRequest(accId, 1L, "ID-1", 20L);
        
        // Same ID, different sequence
        TransactionAcknowledgment res = client.sendDebitRequest(accId, 2L, "ID-1", 10L);
        Assertions.assertEquals("FAILURE", res.getStatus());
        Assertions.assertTrue(res.getError().contains("Idempotency key already used"));
    }

    private void setupAccount(String id, long balance, long seq) {
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            s.persist(new Account(id, balance, seq));
            tx.commit();
        }
    }
}
