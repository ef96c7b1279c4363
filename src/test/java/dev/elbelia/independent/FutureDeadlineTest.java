/*
 * Tests deadline waits on futures. A single wait returns the value or times out with a message
 * starting with the label. A wait on several futures fails fast with the first failure's cause.
 * Both cancel the futures left unfinished.
 */
package dev.elbelia.independent;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FutureDeadlineTest {
    @Test
    void deadlinesTimeOutWithTheLabelAndKeepTheCause() throws Exception {
        // A finished future returns its value right away.
        assertEquals("ok", FutureDeadline.await(CompletableFuture.completedFuture("ok"), Duration.ofSeconds(1), "page"));
        CompletableFuture<String> slow = new CompletableFuture<>();
        TimeoutException late = assertThrows(TimeoutException.class, () -> FutureDeadline.await(slow, Duration.ofMillis(20), "Auction page zero"));
        assertTrue(late.getMessage().startsWith("Auction page zero"));
        // A timeout also cancels the future, so late work is not left running.
        assertTrue(slow.isCancelled());

        CompletableFuture<String> failing = CompletableFuture.failedFuture(new IOException("reset"));
        CompletableFuture<String> pending = new CompletableFuture<>();
        // One future has failed and the other never finishes. awaitAll throws at once, well inside
        // five seconds, with the IOException as the cause.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> FutureDeadline.awaitAll(List.of(pending, failing), Duration.ofSeconds(5), "Full auction snapshot"));
        assertInstanceOf(IOException.class, failed.getCause());
        // The future still pending is cancelled when another one fails.
        assertTrue(pending.isCancelled());
        // A never-finishing future times out awaitAll as well.
        assertThrows(TimeoutException.class, () -> FutureDeadline.awaitAll(List.of(new CompletableFuture<>()), Duration.ofMillis(20), "scan"));
    }
}
