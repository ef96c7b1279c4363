package dev.elbelia.independent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for futures with an outer deadline. A missed deadline cancels the work and surfaces as a
 * TimeoutException naming the label; a failure is rethrown as an ExecutionException whose cause is
 * the original error, so callers that walk the cause chain still find it.
 */
public final class FutureDeadline {
    private FutureDeadline() {}

    public static <T> T await(CompletableFuture<T> future, Duration deadline, String label)
            throws InterruptedException, ExecutionException, TimeoutException {
        try {
            // Only a missed deadline is caught here. A failed future still surfaces as the
            // ExecutionException from get.
            return future.get(deadline.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException late) {
            // Cancelling keeps the waited future from finishing later. The new TimeoutException
            // carries the label and the deadline in milliseconds.
            future.cancel(true);
            throw new TimeoutException(label + " timed out after " + deadline.toMillis() + " ms");
        }
    }

    /**
     * Returns once every future has completed. The first failure, or the deadline, ends the wait
     * early and cancels the futures still running.
     */
    public static void awaitAll(List<? extends CompletableFuture<?>> futures, Duration deadline, String label)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Fails as soon as any future fails, so anyOf below can end the wait before allOf, which
        // waits for every future.
        CompletableFuture<Object> firstFailure = new CompletableFuture<>();
        for (CompletableFuture<?> future : futures) {
            future.whenComplete((value, error) -> {
                if (error != null) firstFailure.completeExceptionally(error);
            });
        }
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        try {
            await(CompletableFuture.anyOf(all, firstFailure), deadline, label);
        } finally {
            // Runs after success too. Cancelling a future that is already done has no effect, so
            // only unfinished work is stopped.
            for (CompletableFuture<?> future : futures) future.cancel(true);
        }
    }
}
