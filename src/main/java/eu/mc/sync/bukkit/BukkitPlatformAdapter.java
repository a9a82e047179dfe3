package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.status.ServerReport;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@link PlatformAdapter} implementation for Bukkit-family servers.
 *
 * <p>Everything the shared core needs from the server goes through this class: configuration,
 * logging, broadcasts, player and server information, and console commands, which are dispatched
 * on the server thread through {@link Server#dispatchCommand dispatchCommand}.
 */
public class BukkitPlatformAdapter implements PlatformAdapter {

    private final JavaPlugin plugin;

    private final FileMuteStore muteStore;

    /** Attached right after the service exists; see {@link #setMutes(DiscordChatMutes)}. */
    private DiscordChatMutes mutes;

    /** Attached in {@link BukkitEntrypoint#onEnable()}. */
    private BukkitFlowCommands flowCommands;

    public BukkitPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        this.muteStore = new FileMuteStore(plugin);
    }

    /**
     * Wires the mutes after construction.
     *
     * <p>They come from the common core, which is itself built from this adapter.
     */
    void setMutes(DiscordChatMutes mutes) {
        this.mutes = mutes;
    }

    /**
     * Attached in {@link BukkitEntrypoint#onEnable()}, once the common core exists.
     */
    void setFlowCommands(BukkitFlowCommands commands) {
        this.flowCommands = commands;
    }

    @Override
    public boolean registerFlowCommands(List<String> names) {
        // Flow commands stay on unless flowCommands.enabled is false. false is returned then, and
        // also while no BukkitFlowCommands is attached.
        if (!plugin.getConfig().getBoolean("flowCommands.enabled", true)) {
            return false;
        }
        return flowCommands != null && flowCommands.apply(names);
    }

    @Override
    public DiscordChatMutes.Store muteStore() {
        return muteStore;
    }

    @Override
    public String getApiToken() {
        // An unset token reads as the empty string.
        return plugin.getConfig().getString("api.token", "");
    }

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    @Override
    public void broadcast(String message) {
        // Only recipients the predicate accepts get the message. Until mutes are attached, nobody
        // is filtered out.
        BukkitCompat.broadcast(plugin.getServer(), message,
                name -> mutes == null || !mutes.isMuted(name));
    }

    @Override
    public List<String> onlinePlayers() {
        List<String> names = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    @Override
    public List<String> whitelistedPlayers() {
        List<String> names = new ArrayList<>();
        for (OfflinePlayer player : plugin.getServer().getWhitelistedPlayers()) {
            // Whitelisted players whose name the server does not know are left out rather than
            // listed as null.
            if (player != null && player.getName() != null) {
                names.add(player.getName());
            }
        }
        return names;
    }

    @Override
    public String playerStatistics() {
        return PlayerStatistics.topPlayers(plugin.getServer());
    }

    @Override
    public String serverStatus() {
        Server server = plugin.getServer();
        return ServerReport.builder()
            .motd(server.getMotd())
            .version(minecraftVersion(server))
            .players(server.getOnlinePlayers().size())
            .maxPlayers(server.getMaxPlayers())
            .names(onlinePlayers())
            .build();
    }

    @Override
    public String serverIcon() {
        // server-icon.png is looked up in the world container.
        return ServerReport.iconFromFile(new File(plugin.getServer().getWorldContainer(), "server-icon.png"));
    }

    /** "1.20.1-R0.1-SNAPSHOT" becomes "1.20.1". {@code null} if the server reports no version. */
    private String minecraftVersion(Server server) {
        String bukkitVersion = server.getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        int dash = bukkitVersion.indexOf('-');
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    @Override
    public boolean getDevMode() {
        return plugin.getConfig().getBoolean("dev.mode", false);
    }

    @Override
    public String getUpdateMode() {
        return plugin.getConfig().getString("update.mode", "install");
    }

    @Override
    public String getCommandMode() {
        return plugin.getConfig().getString("commands.mode", "whitelist");
    }

    /**
     * Details about an online player. Empty when the name is missing or the player is not online.
     */
    @Override
    public Map<String, String> playerContext(String player) {
        Map<String, String> context = new LinkedHashMap<>();
        // The result is an empty map, never null, for a missing name or an offline player.
        if (player == null || player.isEmpty()) {
            return context;
        }
        // getPlayerExact: an offline player has nothing to report.
        final Player online = plugin.getServer().getPlayerExact(player);
        if (online == null) {
            return context;
        }

        context.put("uuid", online.getUniqueId().toString());
        context.put("displayName", online.getName());

        final World world = online.getWorld();
        if (world != null) {
            context.put("world", world.getName());
            // Environment names are lowercased, e.g. NETHER becomes "nether".
            context.put("dimension", world.getEnvironment().name().toLowerCase(Locale.ROOT));
        }
        final Location location = online.getLocation();
        if (location != null) {
            // Block coordinates are floored, so x = -0.5 is reported as -1.
            context.put("x", String.valueOf(location.getBlockX()));
            context.put("y", String.valueOf(location.getBlockY()));
            context.put("z", String.valueOf(location.getBlockZ()));
        }

        context.put("gamemode", online.getGameMode().name().toLowerCase(Locale.ROOT));
        // Health is reported rounded to a whole number.
        context.put("health", String.valueOf(Math.round(online.getHealth())));
        context.put("level", String.valueOf(online.getLevel()));
        return context;
    }

    @Override
    public String getHttpMode() {
        return plugin.getConfig().getString("http.mode", "off");
    }

    @Override
    public String getAllowedHttpHosts() {
        return joinOrRead("http.allow");
    }

    @Override
    public String getAllowedCommands() {
        return joinOrRead("commands.allow");
    }

    private String joinOrRead(String path) {
        // A YAML list is joined with commas; otherwise the value is read as a plain string.
        List<String> allowed = plugin.getConfig().getStringList(path);
        if (allowed.isEmpty()) {
            // A list [a, b] gives "a,b". An empty list or a non-list value is read as a string,
            // defaulting to "".
            return plugin.getConfig().getString(path, "");
        }
        return String.join(",", allowed);
    }

    @Override
    public boolean isLiveConsoleEnabled() {
        return plugin.getConfig().getBoolean("console.live", true);
    }

    /**
     * Answered on the server thread, since the command map is read there.
     */
    @Override
    public String commandCatalogue(final String only) {
        final Server server = plugin.getServer();
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                // A missing catalogue is turned into a failed outcome, so the caller returns null.
                String catalogue = BukkitCommandCatalogue.of(server, only);
                return catalogue == null
                        ? CommandOutcome.failed("no catalogue")
                        : CommandOutcome.of(true, catalogue);
            }
        });
        // Any unsuccessful outcome gives null.
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    @Override
    public String commandContinuations(final String typed) {
        final Server server = plugin.getServer();
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                String answer = BukkitCommandCatalogue.continuations(server, typed);
                return answer == null
                        ? CommandOutcome.failed("no catalogue")
                        : CommandOutcome.of(true, answer);
            }
        });
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    /**
     * Dispatched on the server thread, with the console output of the command captured.
     */
    @Override
    public CommandOutcome executeConsoleCommand(final String command) {
        final Server server = plugin.getServer();
        return callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                return dispatchCapturing(server, command);
            }
        });
    }

    /**
     * Runs the work on the server thread through the Bukkit scheduler.
     */
    private CommandOutcome callOnMainThread(MainThread.Work work) {
        return MainThread.call(new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                // runTask only queues the task for the server thread; the calling thread does not
                // run the work itself.
                plugin.getServer().getScheduler().runTask(plugin, task);
            }
        }, work, 10);
    }


    /**
     * Dispatches {@link Server#dispatchCommand(CommandSender, String)}, handing it a console sender
     * that also writes to an internal buffer: the answer this command produces is part of the reply.
     */
    private static CommandOutcome dispatchCapturing(Server server, String command) {
        CapturingConsole console = new CapturingConsole(server.getConsoleSender());
        try {
            // dispatchCommand answers false when no command of that name exists. A found command
            // with no output still succeeds, with empty output.
            boolean found = server.dispatchCommand(console.sender(), command);
            return found
                    ? CommandOutcome.of(true, console.output())
                    : CommandOutcome.of(false, "The server does not know this command.");
        } catch (Throwable t) {
            // It may have done part of its work: running it again would repeat that.
            return CommandOutcome.of(false, "The command failed: " + t);
        }
    }
}
