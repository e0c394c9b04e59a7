/*
 * Holds switches for simulated faults around a transaction: a request dropped before execution, a
 * crash before commit, a lost response and a slow response. Each flag is set through its setter
 * and read by a single method. preCommitHook throws while crashBeforeCommit is set,
 * shouldDropResponse answers true once each time its flag is set, and applyDelay sleeps while
 * delayResponse is set.
 */
package com.bank.sdd;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class FaultInjector {
    private final Random random = new Random();
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    private boolean dropFirstResponse = false;
    private boolean crashBeforeCommit = false;
    private boolean delayResponse = false;

    public synchronized void setDropFirstResponse(boolean drop) { this.dropFirstResponse = drop; }
    public void setCrashBeforeCommit(boolean crash) { this.crashBeforeCommit = crash; }
    public void setDelayResponse(boolean delay) { this.delayResponse = delay; }

    /**
     * Ignores all flags: the atomic counter makes calls 5, 10, 15 and so on throw, and the count
     * stays exact even when threads call it at the same time.
     */
    public void preExecutionHook() throws Exception {
        int count = requestCounter.incrementAndGet();
        // Every fifth request is dropped before execution
        if (count % 5 == 0) {
            throw new Exception("FAULT_INJECTOR: Request dropped before execution");
        }
    }

    public void preCommitHook() {
        if (crashBeforeCommit) {
            System.err.println("FAULT_INJECTOR: Simulating crash before commit...");
            throw new RuntimeException("CRASH_BEFORE_COMMIT");
        }
    }

    /**
     * The flag clears on its first true answer, so every later call returns false until
     * setDropFirstResponse(true) is called again.
     */
    public synchronized boolean shouldDropResponse() {
        if (dropFirstResponse) {
            dropFirstResponse = false; // Only drop once
            System.err.println("FAULT_INJECTOR: Dropping response after successful commit");
            return true;
        }
        return false;
    }

    public void applyDelay() {
        if (delayResponse) {
            try {
                System.err.println("FAULT_INJECTOR: Delaying response for 10 seconds...");
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // Restores the interrupt status, so an interrupted sleep ends early and callers
                // can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
