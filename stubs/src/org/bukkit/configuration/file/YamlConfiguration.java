// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration (test host).
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(o), o);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = values();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    /** Replaces the values with the YAML document's; an empty document gives an empty configuration. */
    @Override
    public void loadFromString(String contents) {
        Object doc = yaml().load(contents);
        // A top level that is not a map throws IllegalArgumentException here, where Bukkit throws
        // InvalidConfigurationException.
        if (doc != null && !(doc instanceof Map)) throw new IllegalArgumentException("YAML top level is not a map");
        map.clear();
        if (doc != null) for (Map.Entry<?, ?> e : ((Map<?, ?>) doc).entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** A missing or unreadable file gives an empty configuration (the failure is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            // A missing file gives an empty configuration with nothing logged here; Bukkit logs
            // the failed load.
            if (file.isFile()) c.load(file);
        } catch (Exception e) {
            Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + e);
        }
        return c;
    }
}
