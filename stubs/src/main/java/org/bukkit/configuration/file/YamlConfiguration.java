// Bukkit API stand-in (stubs/).
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.yaml.snakeyaml.*;

public class YamlConfiguration extends FileConfiguration {

    /** A missing file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Object loaded = new Yaml().load(reader);
                if (loaded instanceof Map) {
                    config.root = (Map<?, ?>) loaded;
                }
            } catch (IOException e) {
                // Bukkit logs a read failure and returns an empty configuration, but this stub
                // throws.
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
