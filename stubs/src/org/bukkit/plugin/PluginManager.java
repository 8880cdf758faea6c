// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager (test host).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Host: reads plugin.yml from the class path, creates `main`, binds its commands, calls onLoad. */
    public Plugin loadPlugin(File dataFolder) throws Exception {
        YamlConfiguration yml = new YamlConfiguration();
        try (InputStream in = PluginManager.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(desc, dataFolder);
        ConfigurationSection cmds = desc.getCommands();
        if (cmds != null) {
            for (String name : cmds.getKeys(false)) {
                PluginCommand c = new PluginCommand(name, plugin, cmds.getString(name + ".permission"));
                commands.put(name.toLowerCase(Locale.ROOT), c);
                for (String alias : cmds.getStringList(name + ".aliases")) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), c);
            }
        }
        plugins.put(desc.getName(), plugin);
        plugin.onLoad();
        return plugin;
    }

    /** Host: calls onEnable; a throwing onEnable is logged and the plug-in disabled again. */
    public void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's event handlers and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), t);
        }
        // Plugin-message channels stay registered with the Messenger, unlike Bukkit, whose
        // disablePlugin also unregisters the plug-in's channels and services.
        unregisterAll(plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public Plugin getPlugin(String name) {
        synchronized (plugins) {
            for (Plugin p : plugins.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Host: the plug-in command bound to this name or alias. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Host: runs a command line (no leading slash); false if no plug-in command has that name. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand c = getCommand(parts[0]);
        if (c == null) return false;
        try {
            c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            c.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing '" + line + "'", t);
        }
        return true;
    }

    /** Host: tab completion of a partial command line ("pac " completes the first argument). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand c = getCommand(parts[0]);
        if (c == null || parts.length < 2) return Collections.emptyList();
        return c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Walks every superclass and takes private methods too, while Bukkit reads the listener's
        // public methods plus only its own class's declared ones.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                @SuppressWarnings("unchecked")
                Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
                registerEvent(type, listener, h.priority(), (l, e) -> {
                    try {
                        m.invoke(l, e);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause() instanceof Exception x ? x : new RuntimeException(ex.getCause());
                    }
                }, plugin, h.ignoreCancelled());
            }
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    /** Removes the handlers of a listener or of a plug-in (HandlerList.unregisterAll). */
    public void unregisterAll(Object listenerOrPlugin) {
        handlers.removeIf(h -> h.listener == listenerOrPlugin || h.plugin == listenerOrPlugin);
    }

    /** Runs the handlers whose event type matches, by priority; handler exceptions are logged. */
    public void callEvent(Event event) {
        List<Handler> due = new ArrayList<>();
        // Matches by isInstance, so a handler for a supertype gets every subtype; Bukkit instead
        // dispatches through the event's own HandlerList and refuses to register for an event
        // class without getHandlerList.
        for (Handler h : handlers) if (h.type.isInstance(event)) due.add(h);
        due.sort(Comparator.comparing(Handler::priority));
        for (Handler h : due) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!h.plugin.isEnabled()) continue;
            try {
                h.executor.execute(h.listener, event);
            } catch (Throwable t) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), t);
            }
        }
    }
}
