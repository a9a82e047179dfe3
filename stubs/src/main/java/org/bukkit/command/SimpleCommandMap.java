// Bukkit API stand-in (stubs/).
package org.bukkit.command;

import java.util.*;
import java.util.concurrent.*;

public class SimpleCommandMap implements CommandMap {
    /** Read reflectively by MC-Sync, as on real servers. */
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /** Registers under the prefixed name, and under the plain name when that is still free. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
        return knownCommands.putIfAbsent(label, command) == null;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        Command target = getCommand(args[0]);
        if (target == null) {
            return false;
        }
        // Exceptions from execute reach the caller here; Bukkit wraps them in a CommandException.
        target.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        return true;
    }
}
