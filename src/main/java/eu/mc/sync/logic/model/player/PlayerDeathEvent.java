package eu.mc.sync.logic.model.player;

import eu.mc.sync.logic.model.chat.ChatEvent;

/**
 * A player died in game; like a chat line, it carries the player and a message.
 */
public final class PlayerDeathEvent extends ChatEvent {

    /**
     * A ChatEvent in shape only; the core sends it with type death.
     */
    public PlayerDeathEvent(String player, String message) {
        super(player, message);
    }
}
