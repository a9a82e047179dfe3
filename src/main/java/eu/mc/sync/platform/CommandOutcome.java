/*
 * An immutable result that the platform hands to the core for its replies: a success flag and an
 * output text that is never null, since every factory maps null to an empty string.
 */
package eu.mc.sync.platform;

/**
 * Whether something done on the server worked, and what it answered.
 */
public final class CommandOutcome {

    private final boolean success;
    private final String output;

    private CommandOutcome(boolean success, String output) {
        this.success = success;
        this.output = output;
    }

    public static CommandOutcome of(boolean success, String output) {
        return new CommandOutcome(success, output == null ? "" : output);
    }

    public static CommandOutcome of(boolean success) {
        return of(success, "");
    }

    /**
     * A failure carries its reason as output, so the reply's output field explains the refusal.
     */
    public static CommandOutcome failed(String reason) {
        return of(false, reason);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getOutput() {
        return output;
    }
}
