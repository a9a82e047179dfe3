// Bukkit API stand-in (stubs/).
package org.bukkit;

public interface OfflinePlayer {
    String getName();

    int getStatistic(Statistic statistic);
}
