/*
 * Stand-in for a Bukkit server (stubs/), not Minecraft: loads the jars in plugins/, runs a main
 * thread, and plays the game clients from the console.
 */
package eu.mc.sync.stubs;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import java.util.stream.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.help.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.*;

public class StubServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Minecraft");

    private final File folder;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final Set<OfflinePlayer> whitelist = ConcurrentHashMap.newKeySet();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private volatile boolean running = true;

    private final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Environment getEnvironment() {
            return Environment.NORMAL;
        }
    };

    public StubServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        for (String usage : new String[] {"/list", "/whitelist add <name>", "/op <name>", "/stop"}) {
            Command command = new ServerCommand(usage.split(" ")[0].substring(1));
            command.setUsage(usage);
            commandMap.register("minecraft", command);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StubServer server = new StubServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StubServer.class.getClassLoader()));
        }
        new Thread(() -> {
            server.run();
            System.exit(0);
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.console(line);
        }
    }

    /** Loads, registers and enables the plugin whose plugin.yml the loader holds. */
    public void enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        var create = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        create.setAccessible(true);
        Map<String, Map<String, Object>> commands = (Map) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
            PluginCommand command = create.newInstance(entry.getKey(), plugin);
            command.setUsage(String.valueOf(entry.getValue().getOrDefault("usage", "/" + entry.getKey())));
            commandMap.register(name.toLowerCase(Locale.ROOT), command);
        }
        LOG.info("Enabling " + name + " v" + description.get("version"));
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Disables the plugins and ends the main thread. */
    public void shutdown() {
        for (JavaPlugin plugin : plugins) {
            LOG.info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        plugins.clear();
        handlers.clear();
        running = false;
        tasks.add(() -> { });
    }

    /** The main thread: scheduled tasks and console lines, in order, until shut down. */
    public void run() {
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Task failed", e);
            }
        }
    }

    public void console(String line) {
        tasks.add(() -> handle(line.trim()));
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        if (!Set.of("join", "quit", "chat", "die", "as", "tab").contains(words[0]) || words.length < 2) {
            if (!line.isEmpty() && !dispatchCommand(console, line)) {
                LOG.info("Unknown command: " + words[0]);
            }
            return;
        }
        StubPlayer player = known(words[1]);
        String rest = words.length > 2 ? words[2].replaceFirst("^/", "") : "";
        if (words[0].equals("join")) {
            player.joinedAt = System.currentTimeMillis();
            LOG.info(player.name + " joined the game");
            call(new PlayerJoinEvent(player));
        } else if (player.joinedAt == 0) {
            LOG.info(player.name + " is not online");
        } else if (words[0].equals("quit")) {
            call(new PlayerQuitEvent(player));
            player.playedMillis += System.currentTimeMillis() - player.joinedAt;
            player.joinedAt = 0;
            LOG.info(player.name + " left the game");
        } else if (words[0].equals("chat")) {
            call(new AsyncPlayerChatEvent(player, rest));
            LOG.info("<" + player.name + "> " + rest);
        } else if (words[0].equals("die")) {
            call(new PlayerDeathEvent(player, player.name + " died"));
            LOG.info(player.name + " died");
        } else if (words[0].equals("tab")) {
            String[] args = rest.split(" ", -1);
            PluginCommand command = getPluginCommand(args[0]);
            LOG.info("Tab: " + (command == null ? "-" : command.tabComplete(player, args[0], Arrays.copyOfRange(args, 1, args.length))));
        } else if (!dispatchCommand(player, rest)) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private StubPlayer known(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StubPlayer(name));
    }

    private void call(Event event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
        return new BukkitTask() {
        };
    }

    @Override
    public String getBukkitVersion() {
        return System.getProperty("bukkit.version", "1.20.1-R0.1-SNAPSHOT");
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.joinedAt != 0).collect(Collectors.toList());
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return new HashSet<>(whitelist);
    }

    @Override
    public Player getPlayerExact(String name) {
        StubPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.joinedAt != 0 ? player : null;
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public HelpMap getHelpMap() {
        return null;
    }

    private static void print(String message) {
        LOG.info(message.replaceAll("\u00a7.", ""));
    }

    private static final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    /** A player known to the server; online while joinedAt is set. Ops hold every permission. */
    private final class StubPlayer implements Player {
        private final String name;
        private volatile long joinedAt;
        private volatile long playedMillis;
        private volatile boolean op;

        private StubPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public int getStatistic(Statistic statistic) {
            long online = joinedAt == 0 ? 0 : System.currentTimeMillis() - joinedAt;
            return (int) ((playedMillis + online) / 50);
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public Location getLocation() {
            return new Location(world, 0.5, 64, 0.5);
        }

        @Override
        public GameMode getGameMode() {
            return GameMode.SURVIVAL;
        }

        @Override
        public double getHealth() {
            return 20;
        }

        @Override
        public int getLevel() {
            return 0;
        }
    }

    /** The server's own commands: list, whitelist add, op and stop. */
    private final class ServerCommand extends Command {
        private ServerCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (getName().equals("list")) {
                Collection<? extends Player> online = getOnlinePlayers();
                sender.sendMessage("There are " + online.size() + " of a max of " + getMaxPlayers() + " players online: "
                        + online.stream().map(Player::getName).collect(Collectors.joining(", ")));
            } else if (getName().equals("stop")) {
                sender.sendMessage("Stopping the server");
                shutdown();
            } else if (getName().equals("op") && args.length == 1) {
                known(args[0]).op = true;
                sender.sendMessage("Made " + args[0] + " a server operator");
            } else if (getName().equals("whitelist") && args.length == 2 && args[0].equalsIgnoreCase("add")) {
                whitelist.add(known(args[1]));
                sender.sendMessage("Added " + args[1] + " to the whitelist");
            } else {
                sender.sendMessage("Usage: " + getUsage());
            }
            return true;
        }
    }
}
