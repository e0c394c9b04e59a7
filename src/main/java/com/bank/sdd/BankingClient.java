/*
 * Sends debits to a TransactionServer. Each try is bounded by the timeout; a timeout, a connection
 * closed without a reply or an answer other than 200 is tried again with the same request marked
 * a retry, up to MAX_ATTEMPTS tries. The server's acknowledgment is returned, or, when every try
 * fails, an ERROR acknowledgment carrying the last cause.
 */
package com.bank.sdd;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.Gson;

public class BankingClient {
    private static final int MAX_ATTEMPTS = 5;
    private static final Gson GSON = new Gson();

    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final URI debitUri;
    private final Duration timeout;

    public BankingClient(String baseUrl, int timeoutMs) {
        this.debitUri = URI.create(baseUrl + "/debit");
        this.timeout = Duration.ofMillis(timeoutMs);
    }

    public TransactionAcknowledgment sendDebitRequest(String accountId, long sequenceKey, String idempotencyKey, long amount) {
        String lastError = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            TransactionRequest request = new TransactionRequest(accountId, sequenceKey, idempotencyKey, attempt > 0, amount);
            HttpRequest httpRequest = HttpRequest.newBuilder(debitUri)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request)))
                    .build();
            try {
                HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    return GSON.fromJson(response.body(), TransactionAcknowledgment.class);
                }
                lastError = "HTTP status " + response.statusCode();
            } catch (IOException e) {
                lastError = e.toString();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new TransactionAcknowledgment("ERROR", 0, 0, e.toString());
            }
        }
        return new TransactionAcknowledgment("ERROR", 0, 0, lastError);
    }
}
