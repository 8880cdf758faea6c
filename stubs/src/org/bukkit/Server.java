// Stand-in for the Bukkit API type org.bukkit.Server (test host).
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The in-memory server: worlds, online players, plug-in manager, scheduler, messenger, console. */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> playedBefore = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<String> dispatched = new CopyOnWriteArrayList<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private final Spigot spigot = new Spigot();
    /**
     * The thread that constructed this server counts as the main thread until setPrimaryThread
     * changes it.
     */
    private volatile Thread primaryThread = Thread.currentThread();

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public String getName() { return "StandIn"; }
    public String getVersion() { return "standin (MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }

    /** Host side: the thread that ticks the server counts as the main thread. */
    public void setPrimaryThread(Thread t) { primaryThread = t; }

    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** Host side. */
    public void addWorld(World w) { worlds.add(w); }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players); }

    /** Host side: joins (true) or drops (false) a player from the online list. */
    public void setOnline(Player p, boolean online) {
        if (online) {
            if (!players.contains(p)) players.add(p);
            playedBefore.put(p.getUniqueId(), p.getName());
        } else {
            players.remove(p);
        }
    }

    public Player getPlayer(UUID id) {
        for (Player p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Exact name first, then the single best prefix match. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String low = name.toLowerCase(java.util.Locale.ROOT);
        Player best = null;
        for (Player p : players) {
            String n = p.getName().toLowerCase(java.util.Locale.ROOT);
            if (n.startsWith(low) && (best == null || n.length() < best.getName().length())) best = p;
        }
        return best;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id, playedBefore.get(id));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() { return false; }
    }

    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /**
     * Returns nothing and skips any permission check, so every online player gets the message;
     * Bukkit returns how many received it and sends only to holders of the user broadcast
     * permission.
     */
    public void broadcastMessage(String message) {
        for (Player p : players) p.sendMessage(message);
        console.sendMessage(message);
    }

    /** Records the line, runs the server's own ban/ban-ip, then the plug-in command; false when no plug-in command matched. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        dispatched.add(line);
        String[] a = line.split(" ");
        // Only the second word is banned, with no reason or expiry kept, and ban-ip stores that
        // word as given, even a player name, where the server's ban-ip turns a name into that
        // player's address.
        if (a.length > 1 && (a[0].equals("ban") || a[0].equals("ban-ip"))) getBanList(a[0].equals("ban") ? BanList.Type.NAME : BanList.Type.IP).addBan(a[1]);
        return pluginManager.dispatchCommand(sender, line);
    }

    /** Host side: every line given to dispatchCommand, in order. */
    public List<String> getDispatchedCommands() { return new ArrayList<>(dispatched); }

    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }

    public synchronized BanList getBanList(BanList.Type type) { return banLists.computeIfAbsent(type, t -> new BanList()); }

    public Spigot spigot() { return spigot; }

    public static class Spigot {
        private final YamlConfiguration config = new YamlConfiguration();

        /** The spigot.yml settings (settings.bungeecord); the host may set values in it. */
        public YamlConfiguration getConfig() { return config; }
    }
}
