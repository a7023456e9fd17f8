// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read into nested maps; a dotted path walks into them. */
public class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();

    /** Reads the file in place of what was held; an absent or empty file leaves nothing. */
    public void load(Path file) throws IOException {
        root.clear();
        // An absent file gives an empty config in this stub, whereas Bukkit's load throws
        // FileNotFoundException.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Map<String, Object> read = new Yaml().load(reader);
                if (read != null) {
                    root.putAll(read);
                }
            }
        }
    }

    public void save(Path file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml(options).dump(root), StandardCharsets.UTF_8);
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        // A null value is stored under its key here, while Bukkit's set removes the key.
        section.put(keys[keys.length - 1], value);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** The list's items as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> lines = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Every item becomes text here, maps and nulls included, while Bukkit's
                // getStringList keeps only strings and primitive-like values.
                lines.add(String.valueOf(item));
            }
        }
        return lines;
    }
}
