package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.CommandCatalogue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;

/**
 * Builds the command-catalogue answer on Bukkit-family servers.
 *
 * <p>The server's command map is read first. When it cannot be reached, the help map is used
 * instead. If neither offers anything, no catalogue is produced.
 *
 * <p>Narrowing by name also accepts the namespaced form, so {@code whitelist} still finds
 * {@code minecraft:whitelist}.
 *
 * <p>{@code getCommandMap()} is looked up through reflection rather than compiled against, so a
 * missing method falls through to the next source.
 */
final class BukkitCommandCatalogue
{
    private BukkitCommandCatalogue()
    {
    }

    /**
     * The catalogue, or {@code null} when no source could be read.
     *
     * <p>{@code only} narrows the result to the command with that name.
     */
    static String of(Server server, String only)
    {
        // Without a server there is nothing to read. Callers treat null as "no catalogue".
        if (server == null)
        {
            return null;
        }
        try
        {
            List<String> commands = fromCommandMap(server, only);
            // Only a null from the command map means it could not be read. An empty list means it
            // was read and nothing matched, so the help map is not tried then.
            if (commands == null)
            {
                commands = fromHelpMap(server, only);
            }
            return commands == null ? null : CommandCatalogue.format(commands);
        }
        catch (Throwable t)
        {
            // A catalogue offered as an extra must never take the answer flow down with it.
            return null;
        }
    }

    /**
     * The catalogue to offer for what has been typed so far: while no space has been typed, the
     * commands whose usage starts with it; after that, the usage of the chosen base command.
     */
    static String continuations(Server server, String typed)
    {
        if (server == null)
        {
            return null;
        }
        // Leading whitespace and slashes are stripped, so "  /wh" becomes "wh". A null input
        // becomes "", which yields the whole catalogue.
        String body = typed == null ? "" : typed.replaceFirst("^[\\s/]+", "");
        int space = body.indexOf(' ');
        if (space < 0)
        {
            return withPrefix(server, body.trim());
        }
        // A base command has been chosen; offer its usage.
        return of(server, body.substring(0, space));
    }

    /** Lines beginning with the typed prefix, at most 20 of them. */
    private static String withPrefix(Server server, String prefix)
    {
        String full = of(server, null);
        if (full == null)
        {
            return null;
        }
        if (prefix.isEmpty())
        {
            return full;
        }
        String wanted = prefix.toLowerCase(Locale.ROOT);
        List<String> kept = new ArrayList<>();
        // Only lines starting with cmd= count as commands; other lines of the formatted catalogue
        // are skipped. The prefix is matched case-insensitively against the text after cmd=.
        for (String line : full.split("\\R"))
        {
            if (!line.startsWith("cmd="))
            {
                continue;
            }
            String command = line.substring("cmd=".length());
            if (command.toLowerCase(Locale.ROOT).startsWith(wanted))
            {
                kept.add(command);
            }
            // The limit is checked after each kept line, so the loop ends as soon as the 20th
            // match has been added.
            if (kept.size() >= 20)
            {
                break;
            }
        }
        return CommandCatalogue.format(kept, 20);
    }

    /**
     * Reads {@code Server#getCommandMap()} and {@code CommandMap#getKnownCommands()} reflectively.
     * Returns {@code null} when either is unavailable so the caller can fall back.
     */
    private static List<String> fromCommandMap(Server server, String only) throws Exception
    {
        // The server class and its superclasses are searched, and only a method without parameters
        // counts.
        Method getCommandMap = findMethod(server.getClass(), "getCommandMap");
        if (getCommandMap == null)
        {
            return null;
        }
        Object commandMap = getCommandMap.invoke(server);
        if (commandMap == null)
        {
            return null;
        }
        Map<?, ?> known = knownCommands(commandMap);
        if (known == null)
        {
            return null;
        }

        // Only commands the console sender is permitted to use are listed.
        CommandSender console = server.getConsoleSender();
        List<String> lines = new ArrayList<>();
        for (Map.Entry<?, ?> entry : known.entrySet())
        {
            // Entries whose value is not a Command are skipped rather than failing the whole
            // listing.
            if (!(entry.getValue() instanceof Command))
            {
                continue;
            }
            Command command = (Command) entry.getValue();
            if (!matches(command.getName(), only))
            {
                continue;
            }
            // Without a console sender no permission filter applies, and every matching command is
            // listed.
            if (console != null && !command.testPermissionSilent(console))
            {
                continue;
            }
            lines.add(usageOf(command));
        }
        return lines;
    }

    /**
     * The accessor is used if it yields a Map. Otherwise the first knownCommands field up the
     * class chain is used. Returns null when neither gives a Map.
     */
    private static Map<?, ?> knownCommands(Object commandMap) throws Exception
    {
        Method method = findMethod(commandMap.getClass(), "getKnownCommands");
        if (method != null)
        {
            Object value = method.invoke(commandMap);
            if (value instanceof Map)
            {
                return (Map<?, ?>) value;
            }
        }

        // Some servers declare the field rather than exposing the accessor.
        for (Class<?> type = commandMap.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField("knownCommands");
                // Lets the field be read whatever its declared visibility.
                field.setAccessible(true);
                Object value = field.get(commandMap);
                if (value instanceof Map)
                {
                    return (Map<?, ?>) value;
                }
            }
            catch (NoSuchFieldException ignored)
            {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * Fallback source: the server's help topics for slash commands.
     */
    private static List<String> fromHelpMap(Server server, String only)
    {
        HelpMap help = server.getHelpMap();
        if (help == null)
        {
            return null;
        }
        CommandSender console = server.getConsoleSender();
        Collection<HelpTopic> topics = help.getHelpTopics();
        if (topics == null)
        {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (HelpTopic topic : topics)
        {
            String name = topic.getName();
            if (name == null || !name.startsWith("/"))
            {
                // Only topics for slash commands are listed.
                continue;
            }
            String command = name.substring(1);
            if (!matches(command, only))
            {
                continue;
            }
            if (console != null && !topic.canSee(console))
            {
                continue;
            }
            lines.add(usageFromText(command, topic, console));
        }
        return lines;
    }

    /** The usage line out of the topic's own text, or the bare name if none is found. */
    private static String usageFromText(String name, HelpTopic topic, CommandSender sender)
    {
        // With a sender the full text is used, which may be tailored to that sender; without one,
        // only the short text.
        String text = sender != null ? topic.getFullText(sender) : topic.getShortText();
        if (text == null)
        {
            return name;
        }
        for (String line : text.split("\\R"))
        {
            // The usage starts at the first "/name" found in any line, e.g. "Usage: /home <name>"
            // gives "/home <name>".
            int slash = line.indexOf('/' + name);
            if (slash >= 0)
            {
                return line.substring(slash).trim();
            }
        }
        return name;
    }

    private static String usageOf(Command command)
    {
        String usage = command.getUsage();
        if (usage == null || usage.trim().isEmpty())
        {
            // Without a declared usage, the name is still a valid entry.
            return command.getName();
        }
        // E.g. the usage "/<command> add <player>" on whitelist becomes "/whitelist add <player>".
        return usage.replace("<command>", command.getName());
    }

    /**
     * @param only a bare name, or empty/{@code null} for all of them
     */
    private static boolean matches(String name, String only)
    {
        if (only == null || only.trim().isEmpty())
        {
            return true;
        }
        if (name == null)
        {
            return false;
        }
        String wanted = only.trim();
        // Case-insensitive. "whitelist" matches "WhiteList" and any name ending in ":whitelist",
        // such as "minecraft:whitelist".
        return name.equalsIgnoreCase(wanted)
                || name.toLowerCase(Locale.ROOT).endsWith(":" + wanted.toLowerCase(Locale.ROOT));
    }

    private static Method findMethod(Class<?> type, String name)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Method method : c.getMethods())
            {
                // The first public no-argument method with this name wins.
                if (method.getName().equals(name) && method.getParameterTypes().length == 0)
                {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }
}
