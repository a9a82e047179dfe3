/*
 * Builds the five chat lines shown by the status subcommand: a header, the connection state,
 * whether a token is set, and the command and update modes as given.
 */
package eu.mc.sync.logic.services.player;

import java.util.Arrays;
import java.util.List;

/**
 * Die Zeilen von {@code /mcsync status}.
 */
public final class McSyncStatus {

    private McSyncStatus() {
    }

    /**
     * The modes are printed as passed; a null mode shows as the text null.
     */
    public static List<String> lines(boolean connected, boolean tokenConfigured, String commandMode, String updateMode) {
        return Arrays.asList(
                "\u00a79[MC-Sync] \u00a77Status",
                "\u00a77Verbindung: " + (connected ? "\u00a7averbunden" : "\u00a7cgetrennt"),
                "\u00a77API-Token: " + (tokenConfigured ? "\u00a7agesetzt" : "\u00a7cfehlt"),
                "\u00a77commands.mode: \u00a7f" + commandMode,
                "\u00a77update.mode: \u00a7f" + updateMode);
    }
}
