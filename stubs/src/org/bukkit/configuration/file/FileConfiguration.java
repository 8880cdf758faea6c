// Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfiguration (test host).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    public final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public boolean copyDefaults() {
            return copyDefaults;
        }
    }

    private final Options options = new Options();

    public Options options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new ConfigurationSection();
        defaults.set(path, value);
    }

    /** Values, plus the defaults of missing paths when copyDefaults is on, as plain nested maps. */
    protected Map<String, Object> values() {
        if (options.copyDefaults && defaults != null) {
            for (String k : defaults.getKeys(true)) {
                Object v = defaults.get(k);
                // Saving with copyDefaults writes each missing default into this configuration
                // itself, so isSet is true for it afterwards; Bukkit only adds the defaults to the
                // saved output.
                if (!(v instanceof ConfigurationSection) && !isSet(k)) set(k, v);
            }
        }
        return toMap();
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
