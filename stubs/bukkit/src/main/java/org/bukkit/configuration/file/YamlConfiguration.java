package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.*;
import java.util.*;

import org.bukkit.configuration.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.error.*;

/** Stand-in for Bukkit's YamlConfiguration: snakeyaml parses, paths are dotted, a missing value comes from the defaults. */
public class YamlConfiguration {
    private Map<?, ?> root = Collections.emptyMap();
    private YamlConfiguration defaults;

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws InvalidConfigurationException {
        try {
            Object top = new Yaml().load(reader);
            root = top == null ? Collections.emptyMap() : (Map<?, ?>) top;
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    /** The file's configuration, empty when it cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (InvalidConfigurationException e) {
            // Bukkit logs it; the configuration stays empty
        }
        return config;
    }

    private Object get(String path) {
        Object at = root;
        for (String part : path.split("\\.")) at = at instanceof Map ? ((Map<?, ?>) at).get(part) : null;
        // The defaults are consulted even when the caller passes its own default; Bukkit returns
        // the caller's default in that case.
        return at == null && defaults != null ? defaults.get(path) : at;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) { return get(path) == null ? def : get(path).toString(); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean ? (Boolean) get(path) : def; }

    public int getInt(String path, int def) { return get(path) instanceof Number ? ((Number) get(path)).intValue() : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object value = get(path);
        // Every element becomes text, null included; Bukkit keeps only strings and primitive
        // wrappers.
        if (value instanceof List) for (Object o : (List<?>) value) out.add(String.valueOf(o));
        return out;
    }

    public void setDefaults(YamlConfiguration defaults) { this.defaults = defaults; }
}
