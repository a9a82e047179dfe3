package eu.mc.sync.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;

/**
 * The players with the most play time.
 */
final class PlayerStatistics {

    private PlayerStatistics() {
    }

    /** The ten players who played longest, most first, one {@code <name>=<minutes played>} a line. */
    static String topPlayers(Server server) {
        // Read once each: an online player's play time grows while sorting.
        List<Map.Entry<String, Integer>> played = new ArrayList<>();
        for (OfflinePlayer player : server.getOfflinePlayers()) {
            // Players without a known name are left out.
            if (player.getName() != null) {
                played.add(Map.entry(player.getName(), player.getStatistic(Statistic.PLAY_ONE_MINUTE)));
            }
        }
        // Longest first; List.sort is stable, so ties keep the server's order.
        played.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        List<String> lines = new ArrayList<>();
        // Ten at most, fewer when fewer players are named. Integer division rounds down: 71999
        // ticks give 59.
        for (Map.Entry<String, Integer> entry : played.subList(0, Math.min(10, played.size()))) {
            // PLAY_ONE_MINUTE counts ticks, 1200 a minute.
            lines.add(entry.getKey() + "=" + entry.getValue() / 1200);
        }
        // An empty string when nobody is listed.
        return String.join("\n", lines);
    }
}
