package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The slash commands that flows ask to exist.
 *
 * <p>Running one of them passes the sender, the command name and its arguments on to the common
 * logic. A command that is removed is retired first, so a reference that lingers answers that the
 * command no longer exists instead of doing anything.
 */
final class BukkitFlowCommands
{
    private static final String ACCEPTED = "\u00a79[MC-Sync] \u00a77Weitergegeben.";
    private final JavaPlugin plugin;
    private final McSyncCommon common;
    /**
     * Keyed by the names as given to apply(). Only read and changed on the main thread, inside
     * applyOnMainThread.
     */
    private final Map<String, FlowCommand> registered = new LinkedHashMap<>();

    BukkitFlowCommands(JavaPlugin plugin, McSyncCommon common)
    {
        this.plugin = plugin;
        this.common = common;
    }

    /**
     * Asks the server to make the registered commands match {@code names}.
     *
     * <p>The work is handed to the main thread. Returns {@code false} only when it could not be
     * scheduled.
     */
    boolean apply(final List<String> names)
    {
        try
        {
            Bukkit.getScheduler().runTask(plugin, new Runnable()
            {
                @Override
                public void run()
                {
                    applyOnMainThread(names);
                }
            });
            // true means scheduled, not applied. An unreachable command map is only logged later,
            // on the main thread.
            return true;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    private void applyOnMainThread(List<String> names)
    {
        CommandMap map = commandMap();
        if (map == null)
        {
            plugin.getLogger().warning("MC-Sync: Die Befehlsliste des Servers ist nicht erreichbar. "
                    + "Befehle aus Ablaeufen gibt es auf diesem Server nicht.");
            return;
        }

        // Remove before adding: a renamed command must not leave its old name behind.
        for (String name : new ArrayList<String>(registered.keySet()))
        {
            if (!names.contains(name))
            {
                remove(map, name);
            }
        }
        // A name listed twice is added once, because the first add() puts it into registered.
        for (String name : names)
        {
            if (!registered.containsKey(name))
            {
                add(map, name);
            }
        }

        // Push the updated command list to the players who are online.
        refreshClients();
    }

    private void add(CommandMap map, String name)
    {
        FlowCommand command = new FlowCommand(name);
        // Registered under the mcsync fallback prefix, so it is also known as "mcsync:<name>".
        // forget() removes that key too.
        map.register("mcsync", command);
        registered.put(name, command);
    }

    private void remove(CommandMap map, String name)
    {
        FlowCommand command = registered.remove(name);
        if (command == null)
        {
            return;
        }
        // Retire first, so a reference that survives the removal only answers that it is gone.
        command.retire();
        try
        {
            command.unregister(map);
        }
        catch (RuntimeException e)
        {
            // Forgetting the entries below is what matters.
        }
        forget(map, name, command);
    }

    /**
     * Removes the namespaced key, and the plain key while it names this command, from the
     * map's known commands, which unregistering may leave in place.
     */
    private void forget(CommandMap map, String name, Command command)
    {
        try
        {
            Field field = knownCommandsField(map.getClass());
            if (field == null)
            {
                return;
            }
            field.setAccessible(true);
            Map<String, Command> known = (Map<String, Command>) field.get(map);
            // The two-argument remove drops the plain key only while it still maps to this
            // command, so another command that holds the name stays.
            known.remove(name, command);
            known.remove("mcsync:" + name);
        }
        catch (Exception e)
        {
            // The map is sealed. The retirement above still stands; the name is simply still
            // listed.
        }
    }

    private static Field knownCommandsField(Class<?> type)
    {
        // Walks up the class chain until knownCommands is declared. Returns null when no class
        // declares it.
        Class<?> current = type;
        while (current != null)
        {
            try
            {
                return current.getDeclaredField("knownCommands");
            }
            catch (NoSuchFieldException e)
            {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The server's command map: from {@code getCommandMap()} if the server has it, otherwise from
     * the plugin manager's {@code commandMap} field.
     */
    private CommandMap commandMap()
    {
        try
        {
            // getMethod finds public methods only. Any failure, or a result that is not a
            // CommandMap, falls through to the plugin manager's field.
            Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
            Object map = method.invoke(Bukkit.getServer());
            if (map instanceof CommandMap)
            {
                return (CommandMap) map;
            }
        }
        catch (Exception e)
        {
            // Not available; try the plugin manager's field.
        }
        return commandMapFromPluginManager();
    }

    private CommandMap commandMapFromPluginManager()
    {
        try
        {
            Object pluginManager = Bukkit.getServer().getPluginManager();
            Field field = pluginManager.getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            Object map = field.get(pluginManager);
            return map instanceof CommandMap ? (CommandMap) map : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void refreshClients()
    {
        final Method update;
        try
        {
            // Looked up reflectively so this class still loads where Player has no updateCommands.
            update = Player.class.getMethod("updateCommands");
        }
        catch (NoSuchMethodException e)
        {
            // This server cannot push the command list to clients.
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers())
        {
            try
            {
                update.invoke(player);
            }
            catch (Exception e)
            {
                // A player who will be told again next time is not worth failing over.
            }
        }
    }

    private final class FlowCommand extends Command
    {
        /** Cleared when retired; a retired command no longer passes anything on. */
        private volatile boolean active = true;

        private FlowCommand(String name)
        {
            super(name);
            setDescription("MC-Sync: " + name);
            setUsage("/" + name);
        }

        void retire()
        {
            active = false;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args)
        {
            if (!active)
            {
                sender.sendMessage("§9[MC-Sync] §7Diesen Befehl gibt es nicht mehr.");
                return true;
            }
            // Arguments are rejoined with single spaces, and the command name is lowercased before
            // it is passed on.
            String arguments = args.length == 0 ? "" : String.join(" ", args);
            common.onFlowCommand(sender.getName(), getName().toLowerCase(Locale.ROOT), arguments);
            // The sender is told the command was passed on, whatever the common logic then does
            // with it.
            sender.sendMessage(ACCEPTED);
            return true;
        }
    }
}
