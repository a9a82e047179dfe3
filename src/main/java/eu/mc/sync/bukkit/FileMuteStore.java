/*
 * Keeps the Discord chat mutes in a text file in the plugin's data folder. Load reads every
 * non-blank line, trimmed, into a new set. Save writes the given set back sorted, one name a line,
 * replacing the whole file. Read and write errors are only logged as warnings, so an unreadable
 * file loads as an empty set.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.player.DiscordChatMutes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The players who muted the Discord chat, one a line in {@code mutes.txt} in the data folder.
 */
final class FileMuteStore implements DiscordChatMutes.Store {

    private final JavaPlugin plugin;

    FileMuteStore(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** A missing file is an empty set. */
    @Override
    public Set<String> load() {
        Set<String> names = new HashSet<>();
        try {
            // Any read error ends the loop before names is returned, so names read before the
            // error are not kept.
            for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    names.add(line.trim());
                }
            }
        } catch (NoSuchFileException e) {
            // Nobody has muted it yet.
        } catch (IOException e) {
            plugin.getLogger().warning("[MC-Sync] mutes.txt ist nicht lesbar: " + e);
        }
        return names;
    }

    private File file() {
        return new File(plugin.getDataFolder(), "mutes.txt");
    }

    @Override
    public void save(Set<String> names) {
        try {
            // The TreeSet keeps the file in a stable sorted order whatever the HashSet's order;
            // Files.write creates or truncates the file but needs the data folder to exist.
            Files.write(file().toPath(), new TreeSet<>(names), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("[MC-Sync] mutes.txt konnte nicht geschrieben werden: " + e);
        }
    }
}
