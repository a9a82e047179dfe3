// Bukkit API stand-in (stubs/).
package org.bukkit.configuration.file;

import java.util.*;

/** Values read from nested maps; a dotted path reaches a nested key. */
public abstract class FileConfiguration {
    protected Map<?, ?> root = Map.of();

    public Object get(String path, Object def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return def;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value == null ? def : value;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path, null) instanceof List) {
            for (Object entry : (List<?>) get(path, null)) {
                // Bukkit keeps only strings and primitive wrappers, but this stub turns every
                // entry into text, nulls included.
                list.add(String.valueOf(entry));
            }
        }
        return list;
    }
}
