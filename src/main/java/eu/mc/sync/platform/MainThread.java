package eu.mc.sync.platform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs work on the server thread and waits for its outcome.
 */
public final class MainThread {

    public interface Scheduler {
        void run(Runnable task);
    }

    public interface Work {
        CommandOutcome call();
    }

    private MainThread() {
    }

    /** A failed outcome when the work throws, cannot be scheduled, or takes too long. */
    public static CommandOutcome call(Scheduler scheduler, final Work work, int timeoutSeconds) {
        final CompletableFuture<CommandOutcome> outcome = new CompletableFuture<>();
        try {
            scheduler.run(() -> {
                try {
                    // Throwable, so even an Error on the server thread completes the outcome.
                    outcome.complete(work.call());
                } catch (Throwable t) {
                    outcome.complete(CommandOutcome.failed("Failed on the server thread: " + t));
                }
            });
            return outcome.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // The work may still run later; its outcome is then dropped.
            return CommandOutcome.failed("The server thread did not answer within " + timeoutSeconds + " s.");
        } catch (Exception e) {
            return CommandOutcome.failed("No answer from the server thread: " + e);
        }
    }
}
