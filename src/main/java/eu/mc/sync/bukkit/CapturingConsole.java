package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

/**
 * A console sender that records what it is told, so a command's answer can be returned as its
 * output.
 *
 * <p>This is a dynamic proxy around the real console sender. Only {@code sendMessage} is observed;
 * every call, including that one, is delegated to the real sender.
 *
 * <p>{@code sendMessage} arguments may be {@code String}s or, where Adventure is present,
 * {@code net.kyori.adventure.text.Component}s. Adventure is reached through reflection, so it is
 * not needed to build or load this class.
 */
final class CapturingConsole {

    /** Upper bound on the number of captured lines. */
    private static final int MAX_LINES = 30;

    /** Capturing stops once this many characters have been collected. */
    private static final int MAX_CHARS = 1500;

    /**
     * All of these are {@code null} together or set together. Without them, components are not
     * captured.
     */
    private static final Class<?> COMPONENT;
    private static final Object PLAIN_SERIALIZER;
    private static final Method SERIALIZE;

    static {
        Class<?> component = null;
        Object serializer = null;
        Method serialize = null;
        // All four lookups must succeed. A failure in any of them leaves all three fields null, so
        // they stay consistent.
        try {
            Class<?> plain = Class.forName(
                    "net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            component = Class.forName("net.kyori.adventure.text.Component");
            serializer = plain.getMethod("plainText").invoke(null);
            serialize = serializer.getClass().getMethod("serialize", component);
        } catch (Exception noAdventure) {
            // No Adventure on this server: components are skipped, plain strings are still captured.
            component = null;
            serializer = null;
            serialize = null;
        }
        COMPONENT = component;
        PLAIN_SERIALIZER = serializer;
        SERIALIZE = serialize;
    }

    private final ConsoleCommandSender real;

    /** Filled from the thread that dispatches the command. */
    private final List<String> lines = new ArrayList<String>();

    /**
     * Counts the trimmed characters of captured lines, without the line breaks that output() adds.
     */
    private int chars;

    CapturingConsole(ConsoleCommandSender real) {
        this.real = real;
    }

    /**
     * The sender to dispatch on &mdash; the real one, if a proxy cannot be created.
     */
    ConsoleCommandSender sender() {
        try {
            // The proxy implements ConsoleCommandSender, so every call on it goes through Handler.
            return (ConsoleCommandSender) Proxy.newProxyInstance(ConsoleCommandSender.class.getClassLoader(),
                    new Class<?>[] {ConsoleCommandSender.class}, new Handler());
        } catch (RuntimeException cannotProxy) {
            // The command still runs; only its output is not captured.
            return real;
        }
    }

    /**
     * The captured lines, in order, joined with line breaks.
     *
     * @return empty if the command wrote nothing, never {@code null}
     */
    String output() {
        return String.join("\n", lines);
    }

    /** Observes {@code sendMessage} and delegates every call. */
    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Text is recorded before delegating, so it is kept even if the real sender throws.
            if ("sendMessage".equals(method.getName()) && args != null) {
                for (Object argument : args) {
                    capture(argument);
                }
            }
            try {
                // Object methods such as equals and hashCode are forwarded to the real sender as
                // well.
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // Rethrow what the real sender threw, not the reflection wrapper.
                throw e.getCause();
            }
        }
    }

    /** Arrays (as from {@code sendMessage(String...)}) are captured element by element. */
    private void capture(Object argument) {
        if (argument == null) {
            return;
        }
        if (argument instanceof Object[]) {
            for (Object entry : (Object[]) argument) {
                capture(entry);
            }
            return;
        }
        String line = text(argument);
        if (line == null || line.isEmpty()) {
            return;
        }
        // The limits are checked before adding, so the last line may run past MAX_CHARS. At 1490
        // characters a 100-character line is still kept, giving 1590. Text beyond the limits is
        // only dropped from the capture; the real sender still receives it.
        if (lines.size() >= MAX_LINES || chars >= MAX_CHARS) {
            return;
        }
        lines.add(line);
        chars += line.length();
    }

    /** The readable text of a line the command wrote, or {@code null} if there is none. */
    private static String text(Object argument) {
        // Strings are trimmed, and a line that is blank after trimming is not captured.
        if (argument instanceof String) {
            return ((String) argument).trim();
        }
        if (COMPONENT != null && COMPONENT.isInstance(argument)) {
            try {
                // Serialized to plain text rather than relying on toString().
                Object serialized = SERIALIZE.invoke(PLAIN_SERIALIZER, argument);
                return serialized == null ? null : serialized.toString().trim();
            } catch (Exception notUsable) {
                return null;
            }
        }
        return null;
    }
}
