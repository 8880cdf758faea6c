// Stand-in for the Bukkit API type org.bukkit.configuration.ConfigurationSection (test host).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** In-memory section: nested sections under dotted paths; the root's defaults answer missing paths. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final ConfigurationSection root;
    protected final String path;
    protected ConfigurationSection defaults;

    public ConfigurationSection() {
        root = this;
        path = "";
    }

    protected ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    public Object get(String path) {
        Object v = raw(path);
        if (v == null && root.defaults != null) v = root.defaults.raw(this.path.isEmpty() ? path : this.path + "." + path);
        return v;
    }

    public Object get(String path, Object def) {
        Object v = get(path);
        return v == null ? def : v;
    }

    private Object raw(String p) {
        ConfigurationSection s = this;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            if (!(s.map.get(p.substring(0, i)) instanceof ConfigurationSection c)) return null;
            s = c;
            p = p.substring(i + 1);
        }
        return s.map.get(p);
    }

    public void set(String path, Object value) {
        ConfigurationSection s = this;
        int i;
        while ((i = path.indexOf('.')) >= 0) {
            String key = path.substring(0, i);
            Object c = s.map.get(key);
            if (!(c instanceof ConfigurationSection)) {
                if (value == null) return;
                c = new ConfigurationSection(root, s.child(key));
                s.map.put(key, c);
            }
            s = (ConfigurationSection) c;
            path = path.substring(i + 1);
        }
        if (value == null) {
            s.map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection c = new ConfigurationSection(root, s.child(path));
            for (Map.Entry<?, ?> e : m.entrySet()) c.set(String.valueOf(e.getKey()), e.getValue());
            s.map.put(path, c);
        } else {
            s.map.put(path, value);
        }
    }

    private String child(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return raw(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    /**
     * Numeric strings such as "12" count as numbers here through num; Bukkit's getInt, getLong and
     * getDouble give the default for any value that is not a Number.
     */
    public int getInt(String path, int def) {
        Number n = num(get(path));
        return n == null ? def : n.intValue();
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        Number n = num(get(path));
        return n == null ? def : n.longValue();
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        Number n = num(get(path));
        return n == null ? def : n.doubleValue();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        // The strings "true" and "false" count as booleans here; Bukkit's getBoolean gives the
        // default for any value that is not a Boolean.
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
        return v instanceof Boolean b ? b : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o != null && !(o instanceof Map || o instanceof List)) out.add(String.valueOf(o));
        }
        return out;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack i ? i : null;
    }

    private static Number num(Object v) {
        if (v instanceof Number n) return n;
        if (v instanceof String s) {
            try {
                return s.trim().matches("[-+]?\\d+") ? (Number) Long.valueOf(s.trim()) : Double.valueOf(s.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /** Plain nested maps of this section (sections turned into maps), for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.toMap() : e.getValue());
        }
        return out;
    }
}
