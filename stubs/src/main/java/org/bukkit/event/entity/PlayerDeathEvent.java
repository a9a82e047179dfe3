// Bukkit API stand-in (stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.*;
import org.bukkit.event.*;

public class PlayerDeathEvent extends Event {
    private final Player entity;
    /**
     * This is fixed here, while Bukkit lets handlers change it.
     */
    private final String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        this.entity = player;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return entity;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
