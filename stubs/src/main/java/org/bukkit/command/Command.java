// Bukkit API stand-in (stubs/).
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String description = "";
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public Command setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }

    /** No command of this stand-in has a permission set, so every sender may. */
    public boolean testPermissionSilent(CommandSender target) {
        return true;
    }

    /** The map's entries stay, as on a real server; this stand-in keeps no link to the map. */
    public boolean unregister(CommandMap commandMap) {
        return true;
    }
}
