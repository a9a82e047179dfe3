/*
 * Bridges Bukkit and the shared logic in both directions. The listener from createListener turns
 * non-cancelled chat events and all death events into the logic layer's own event objects and
 * hands them to McSyncCommon. broadcast goes the other way, sending a message to each online
 * player whose name passes a predicate. The class itself holds no state; the listener keeps only
 * the common reference it was built with.
 */
package eu.mc.sync.bukkit.compat;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;

import java.util.function.Predicate;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Bukkit-spezifische Stellen: der Listener fuer Chat und Tod sowie die
 * Rundsendung mit einem Filter.
 */
public final class BukkitCompat {

    private BukkitCompat() {
    }

    public static Listener createListener(final McSyncCommon common) {
        return new LegacyListener(common);
    }

    private static final class LegacyListener implements Listener {

        private final McSyncCommon common;

        private LegacyListener(final McSyncCommon common) {
            this.common = common;
        }

        /**
         * AsyncPlayerChatEvent can fire off the main server thread, so common.onChat may be called
         * from a chat thread.
         */
        @EventHandler
        public void onChat(AsyncPlayerChatEvent event) {
            // Chat that an earlier handler cancelled is not forwarded.
            if (event.isCancelled()) {
                return;
            }
            common.onChat(new ChatEvent(event.getPlayer().getName(), event.getMessage()));
        }

        @EventHandler
        public void onDeath(PlayerDeathEvent event) {
            String message = event.getDeathMessage();
            if (message == null) {
                // Ohne Todesmeldung eine einfache Ersatzmeldung verwenden.
                message = event.getEntity().getName() + " died";
            }
            // The fully qualified name avoids a clash with Bukkit's PlayerDeathEvent, which is
            // imported above.
            common.onDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(
                    event.getEntity().getName(), message));
        }
    }

    /**
     * Schickt eine Nachricht an alle Online-Spieler, deren Name den Filter erfuellt.
     */
    public static void broadcast(final Server server, final String message, final Predicate<String> wants) {
        for (Player player : server.getOnlinePlayers()) {
            // The predicate sees only the player's name, so a filter that rejects every name sends
            // nothing.
            if (wants.test(player.getName())) {
                player.sendMessage(message);
            }
        }
    }
}
