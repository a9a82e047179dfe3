// Bukkit API stand-in (stubs/).
package org.bukkit.entity;

import java.util.*;

import org.bukkit.*;
import org.bukkit.command.*;

public interface Player extends OfflinePlayer, CommandSender {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    GameMode getGameMode();

    double getHealth();

    int getLevel();
}
