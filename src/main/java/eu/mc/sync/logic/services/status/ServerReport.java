package eu.mc.sync.logic.services.status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The server status as {@code key=value} lines, and the server icon as a data URL.
 */
public final class ServerReport {

    private ServerReport() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The icon as {@code data:image/png;base64,...}, or {@code null} when the file is missing. */
    public static String iconFromFile(File file) {
        try {
            // Any read error, not only a missing file, gives null. Bytes 1, 2, 3 encode as AQID.
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /** A value left {@code null} leaves its line out. */
    public static final class Builder {
        private final List<String> lines = new ArrayList<>();

        private Builder line(String key, Object value) {
            // Lines keep the order of the calls.
            if (value != null) {
                lines.add(key + "=" + value);
            }
            return this;
        }

        public Builder motd(String motd) {
            return line("motd", motd);
        }

        public Builder version(String version) {
            return line("version", version);
        }

        /**
         * An int is never null, so players and maxPlayers always get a line.
         */
        public Builder players(int players) {
            return line("players", players);
        }

        public Builder maxPlayers(int maxPlayers) {
            return line("maxPlayers", maxPlayers);
        }

        public Builder names(List<String> names) {
            // An empty list gives "names=" with nothing after it.
            return line("names", names == null ? null : String.join(",", names));
        }

        public String build() {
            // With no lines, an empty string.
            return String.join("\n", lines);
        }
    }
}
