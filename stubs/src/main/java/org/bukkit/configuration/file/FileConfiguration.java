// Stand-in for the Bukkit API: the settings read from a plug-in's config.yml.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    /**
     * Keys are flat here; in Bukkit a dotted path walks nested sections.
     */
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> _values) {
        values = _values == null ? Map.of() : _values;
    }

    /** False when the key is missing or not true. */
    public boolean getBoolean(String _path) {
        return Boolean.TRUE.equals(values.get(_path));
    }

    /** Null when the key is missing. */
    public String getString(String _path) {
        Object v = values.get(_path);
        return v == null ? null : String.valueOf(v);
    }
}
