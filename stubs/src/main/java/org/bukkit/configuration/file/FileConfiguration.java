/* Stand-in for the Bukkit server API: a plug-in's config.yml, read with snakeyaml. Paths are dotted; a key
 * that is missing falls back to the defaults, the plug-in's own config.yml. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private boolean copyDefaults;

    public FileConfiguration(File file, URL defaults) throws IOException {
        if (file.exists()) {
            try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
                putAll(values, new Yaml().load(in));
            }
        }
        if (defaults != null) {
            try (InputStream in = defaults.openStream()) {
                putAll(this.defaults, new Yaml().load(in));
            }
        }
    }

    public FileConfiguration options() {
        return this;
    }

    public FileConfiguration copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Object section, String path) {
        for (String key : path.split("\\.")) {
            section = section instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return section;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? null : String.valueOf(value);
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Every entry is turned into a string here, nested maps and nulls included; Bukkit's
            // getStringList keeps only strings and primitive wrappers.
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    /** Writes the values, and when copyDefaults is set, the defaults that they lack. */
    public void save(File file) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        if (copyDefaults) {
            putAll(all, defaults);
        }
        putAll(all, values);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // No parent folders are made here, whereas Bukkit's save creates them before writing.
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(all, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static void putAll(Map<String, Object> target, Object source) {
        if (source instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (value instanceof Map && target.get(String.valueOf(key)) instanceof Map) {
                    putAll((Map<String, Object>) target.get(String.valueOf(key)), value);
                } else {
                    target.put(String.valueOf(key), value instanceof Map ? copy(value) : value);
                }
            });
        }
    }

    private static Map<String, Object> copy(Object section) {
        Map<String, Object> map = new LinkedHashMap<>();
        putAll(map, section);
        return map;
    }
}
