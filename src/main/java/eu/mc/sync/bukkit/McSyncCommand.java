/*
 * Handles the plugin command: onCommand lowercases the first argument, uses status when there is
 * none, and dispatches to status, reload or toggle, answering anything else with a usage line.
 * onTabComplete offers the same three names by prefix. status and reload require the mcsync.admin
 * permission and read the plugin config. toggle is open to any in-game player and flips that
 * player's mute state in the shared common object. Every branch returns true, so Bukkit never
 * prints the command's own usage text.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.player.McSyncStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin-Befehl fuer Bukkit und Spigot mit den Unterbefehlen status, reload und toggle.
 */
public class McSyncCommand implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final McSyncCommon common;

    public McSyncCommand(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps the match independent of the server locale, so "STATUS" always becomes
        // "status".
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status": status(sender); return true;
            case "reload": reload(sender); return true;
            case "toggle": toggle(sender); return true;
            default:
                sender.sendMessage("\u00a79[MC-Sync] \u00a77/" + label + " \u00a7fstatus \u00a77| \u00a7freload \u00a77| \u00a7ftoggle");
                return true;
        }
    }

    private void status(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        String token = plugin.getConfig().getString("api.token", "");
        // The token counts as configured only when it is non-blank after trimming and is not the
        // placeholder, so " YOUR_API_TOKEN " is reported as unset.
        boolean configured = token != null && !token.trim().isEmpty() && !"YOUR_API_TOKEN".equals(token.trim());
        // Missing mode keys fall back to whitelist and install, so the status output always shows
        // a mode, even for an incomplete config.
        for (String line : McSyncStatus.lines(
                common.isStreamConnected(), configured,
                plugin.getConfig().getString("commands.mode", "whitelist"),
                plugin.getConfig().getString("update.mode", "install"))) {
            sender.sendMessage(line);
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        // config.yml neu einlesen reicht fuer Moduswechsel. Ein geaenderter
        // API-Token braucht weiterhin einen Neustart.
        plugin.reloadConfig();
        sender.sendMessage("\u00a79[MC-Sync] \u00a7aKonfiguration neu gelesen.");
        sender.sendMessage("\u00a77commands.mode und update.mode gelten sofort.");
        sender.sendMessage("\u00a77Ein geaenderter API-Token braucht weiterhin einen Neustart.");
    }

    private void toggle(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("\u00a79[MC-Sync] \u00a77Das geht nur im Spiel.");
            return;
        }
        // The returned flag is the new state, where true means Discord chat is now hidden for this
        // player; the state is keyed by player name.
        boolean muted = common.mutes().toggle(((Player) sender).getName());
        sender.sendMessage("\u00a79[MC-Sync] " + (muted
                ? "\u00a77Der Discord-Chat ist fuer dich \u00a7caus\u00a77."
                : "\u00a77Der Discord-Chat ist fuer dich \u00a7aan\u00a77."));
    }

    private void denied(CommandSender sender) {
        sender.sendMessage("\u00a79[MC-Sync] \u00a7cDafuer fehlt dir das Recht mcsync.admin.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; later argument positions get an empty list.
        if (args.length != 1) {
            return new ArrayList<>();
        }
        // For example, "RE" becomes "re" and matches only "reload", while an empty first argument
        // matches all three names.
        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        for (String candidate : Arrays.asList("status", "reload", "toggle")) {
            if (candidate.startsWith(typed)) {
                options.add(candidate);
            }
        }
        return options;
    }
}
