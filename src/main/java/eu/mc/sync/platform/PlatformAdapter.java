package eu.mc.sync.platform;

import eu.mc.sync.logic.services.player.DiscordChatMutes;

import java.util.List;
import java.util.Map;

/**
 * What the shared core needs from the server it runs on.
 */
public interface PlatformAdapter {

    /**
     * May be null, blank or the placeholder; the core then does not connect.
     */
    String getApiToken();

    boolean getDevMode();

    String getCommandMode();

    String getAllowedCommands();

    String getHttpMode();

    String getAllowedHttpHosts();

    String getUpdateMode();

    boolean isLiveConsoleEnabled();

    void logInfo(String message);

    void logSevere(String message);

    /** To every online player who has not muted the Discord chat. */
    void broadcast(String message);

    DiscordChatMutes.Store muteStore();

    List<String> onlinePlayers();

    List<String> whitelistedPlayers();

    String playerStatistics();

    String serverStatus();

    /**
     * null when there is no icon.
     */
    String serverIcon();

    /**
     * Empty when the player is not online.
     */
    Map<String, String> playerContext(String player);

    /**
     * null when there is no catalogue; only narrows it.
     */
    String commandCatalogue(String only);

    String commandContinuations(String typed);

    CommandOutcome executeConsoleCommand(String command);

    boolean registerFlowCommands(List<String> names);
}
