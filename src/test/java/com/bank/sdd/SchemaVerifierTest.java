/*
 * Runs SchemaVerifier's main as a user would and checks that it reports both unique constraints
 * as enforced. A FAILED check exits the JVM with status 1, which fails the whole test run.
 */
package com.bank.sdd;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

public class SchemaVerifierTest {
    @Test
    @DisplayName("SchemaVerifier prints PASSED for both unique constraints")
    void testSchemaVerifierPasses() {
        PrintStream originalOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SchemaVerifier.main(new String[0]);
        } finally {
            System.setOut(originalOut);
        }
        Assertions.assertTrue(printed.toString().contains("PASSED: TransactionHistory uniqueness enforced"), printed.toString());
        Assertions.assertTrue(printed.toString().contains("PASSED: IdempotencyMetadata uniqueness enforced"), printed.toString());
    }
}
