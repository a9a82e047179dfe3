package eu.mc.sync.logic.model.chat;

/**
 * A chat message a player wrote in game.
 */
public class ChatEvent {

    private final String player;
    private final String message;

    /**
     * Neither field is checked; the core sends both as given.
     */
    public ChatEvent(String player, String message) {
        this.player = player;
        this.message = message;
    }

    public String getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }
}
