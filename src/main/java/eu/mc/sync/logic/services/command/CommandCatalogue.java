package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Formats command usages as the catalogue answer: one {@code cmd=} line each.
 */
public final class CommandCatalogue {

    private CommandCatalogue() {
    }

    public static String format(List<String> entries) {
        // No limit: nothing is cut and no more line appears.
        return format(entries, Integer.MAX_VALUE);
    }

    /**
     * Distinct entries, leading {@code /} dropped, sorted case-insensitively, at most {@code limit};
     * when entries were cut, a last line {@code more=<how many>}.
     */
    public static String format(List<String> entries, int limit) {
        // Trimmed and unslashed before distinct, so "/list" and "list" count once.
        List<String> sorted = entries.stream().map(entry -> entry.trim().replaceFirst("^/", "")).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
        List<String> lines = new ArrayList<>();
        for (String entry : sorted.subList(0, Math.min(limit, sorted.size()))) {
            lines.add("cmd=" + entry);
        }
        // Five entries with limit 2 give two cmd lines, then more=3.
        if (sorted.size() > limit) {
            lines.add("more=" + (sorted.size() - limit));
        }
        return String.join("\n", lines);
    }
}
