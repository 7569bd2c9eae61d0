package org.bukkit.plugin;

import java.io.*;
import java.util.*;

import org.yaml.snakeyaml.*;

/** Stand-in for Bukkit's PluginDescriptionFile: what a plugin.yml declares. */
public final class PluginDescriptionFile {
    private final Map<?, ?> yml;

    /**
     * Accepts a top level that is not a map, a missing name or version, and names such as A~;
     * Bukkit rejects all of these with InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream stream) {
        Object top = new Yaml().load(stream);
        yml = top instanceof Map ? (Map<?, ?>) top : Collections.emptyMap();
    }

    public String getName() { return text("name"); }

    public String getVersion() { return text("version"); }

    public String getMain() { return text("main"); }

    public List<String> getDepend() { return list("depend"); }

    public List<String> getSoftDepend() { return list("softdepend"); }

    public List<String> getLoadBefore() { return list("loadbefore"); }

    public List<String> getProvides() { return list("provides"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Collections.emptyMap();
    }

    private String text(String key) {
        Object value = yml.get(key);
        return value == null ? null : value.toString();
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        Object value = yml.get(key);
        if (value instanceof List) for (Object o : (List<?>) value) out.add(String.valueOf(o));
        return out;
    }
}
