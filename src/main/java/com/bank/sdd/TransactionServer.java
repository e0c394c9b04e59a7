/*
 * Serves debits over HTTP: POST /debit takes a TransactionRequest as JSON and answers 200 with a
 * TransactionAcknowledgment as JSON. Requests run on a thread pool, so a slow answer holds no
 * other request up. The FaultInjector's hooks run around each request: preExecutionHook before it
 * runs, preCommitHook inside the debit's transaction before the commit, shouldDropResponse after
 * the commit and applyDelay before the reply. A request that throws or whose response is dropped
 * gets no reply: its connection is closed, and the client retries.
 */
package com.bank.sdd;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.hibernate.SessionFactory;

public class TransactionServer {
    private static final Gson GSON = new Gson();

    private final BankingService service;
    private final FaultInjector injector;
    private HttpServer server;
    private ExecutorService executor;

    public TransactionServer(BankingService service, FaultInjector injector) {
        this.service = service;
        this.injector = injector;
    }

    /**
     * Starts the server on bank.db, on the port given as the first argument (8080 when none).
     */
    public static void main(String[] args) throws IOException {
        SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
        BankingService service = new BankingService(sessionFactory, new TransactionManager(sessionFactory));
        TransactionServer server = new TransactionServer(service, new FaultInjector());
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TransactionServer listening on port " + port);
    }

    /**
     * Port 0 binds a free port; the port actually bound is returned.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/debit", this::handleDebit);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    private void handleDebit(HttpExchange exchange) {
        try (exchange) {
            TransactionRequest request = GSON.fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), TransactionRequest.class);
            injector.preExecutionHook();
            // preCommitHook runs after the checks and writes and before the commit, so its throw
            // rolls the whole debit back.
            BankingService.TransactionResult result = service.getTransactionManager().executeInImmediateTransaction(session -> {
                BankingService.TransactionResult applied = service.processTransactionInternal(session,
                        request.getAccountId(), request.getSequenceKey(), request.getIdempotencyKey(), request.getAmount());
                injector.preCommitHook();
                return applied;
            });
            if (injector.shouldDropResponse()) {
                return;
            }
            injector.applyDelay();
            TransactionAcknowledgment ack = new TransactionAcknowledgment(result.success ? "SUCCESS" : "FAILURE",
                    result.balanceSnapshot, result.sequenceKey, result.error);
            byte[] body = GSON.toJson(ack).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            System.err.println("TransactionServer: request closed without reply: " + e.getMessage());
        }
    }
}
