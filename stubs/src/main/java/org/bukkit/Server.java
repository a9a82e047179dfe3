// Bukkit API stand-in (stubs/).
package org.bukkit;

import java.io.*;
import java.util.*;

import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.help.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

public interface Server {
    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer[] getOfflinePlayers();

    Set<OfflinePlayer> getWhitelistedPlayers();

    Player getPlayerExact(String name);

    String getMotd();

    int getMaxPlayers();

    File getWorldContainer();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    PluginCommand getPluginCommand(String name);

    HelpMap getHelpMap();
}
