/*
 * Passes each player's join and quit to the shared core by player name only, which sends them to
 * the service as join and quit events while the stream is connected.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Join and quit, which are the same on every Bukkit fork.
 */
public class CoreListener implements Listener {

    private final McSyncCommon common;

    public CoreListener(McSyncCommon common) {
        this.common = common;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Only the name goes on, so the service cannot tell apart two players who share a name.
        common.onJoin(event.getPlayer().getName());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        common.onQuit(event.getPlayer().getName());
    }
}
