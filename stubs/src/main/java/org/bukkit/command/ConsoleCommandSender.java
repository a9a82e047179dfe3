// Bukkit API stand-in (stubs/).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
