package eu.mc.sync.logic.services.player;

import java.util.HashSet;
import java.util.Set;

/**
 * The players who switched the Discord chat off. The game thread toggles, the stream thread reads.
 */
public class DiscordChatMutes {

    public interface Store {
        Set<String> load();

        void save(Set<String> names);
    }

    private final Store store;
    private final Set<String> muted;

    public DiscordChatMutes(Store store) {
        this.store = store;
        // load must return a set, not null; a copy is kept.
        this.muted = new HashSet<>(store.load());
    }

    /** Switches the player's Discord chat; {@code true} when it is now muted. */
    public synchronized boolean toggle(String name) {
        // remove is true when the player was muted, so this toggle unmutes.
        boolean nowMuted = !muted.remove(name);
        if (nowMuted) {
            muted.add(name);
        }
        // Saved on every toggle, as a copy, so the store never sees later changes.
        store.save(new HashSet<>(muted));
        return nowMuted;
    }

    public synchronized boolean isMuted(String name) {
        return muted.contains(name);
    }
}
