// Bukkit API stand-in (stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.*;

public class AsyncPlayerChatEvent extends PlayerEvent {
    /**
     * This is fixed here, while Bukkit lets handlers replace it.
     */
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player who, String message) {
        super(who);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
