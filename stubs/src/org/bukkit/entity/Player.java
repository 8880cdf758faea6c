// Stand-in for the Bukkit API type org.bukkit.entity.Player (test host).
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** An online player: state flags, inventory, chat/plugin-message logs, permissions and visibility. */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    /** One plugin message the plug-in sent through this player. */
    public record PluginMessage(String channel, byte[] data) {}

    private final String name;
    private final InetSocketAddress address;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, online = true, flying, allowFlight, gliding;
    private float exp;
    private int level, totalExperience, ping;
    private Entity spectatorTarget;
    private final Map<UUID, Boolean> visibility = new ConcurrentHashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView openView;
    private ItemStack cursor;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<BaseComponent[]> componentMessages = new CopyOnWriteArrayList<>();
    private final List<PluginMessage> pluginMessages = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();

    public Player(String name, Location at) {
        super(at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000 + getEntityId() % 20000);
    }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    /** Host side: marks the player as gone (quit/kick). */
    public void setOnline(boolean v) { online = v; }

    @Override
    public boolean isValid() { return online && super.isValid(); }

    @Override
    public void sendMessage(String message) { messages.add(ChatColor.stripColor(String.valueOf(message))); }

    /** Host side: chat lines received, colour codes removed (component messages as their text). */
    public List<String> getReceivedMessages() { return new ArrayList<>(messages); }

    /** Host side: the raw components sent through spigot().sendMessage. */
    public List<BaseComponent[]> getReceivedComponents() { return new ArrayList<>(componentMessages); }

    public Spigot spigot() { return spigot; }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            componentMessages.add(components);
            messages.add(ChatColor.stripColor(BaseComponent.toLegacyText(components)));
        }
    }

    /**
     * Any channel is accepted and only recorded here; Bukkit requires the plugin to have
     * registered the outgoing channel.
     */
    public void sendPluginMessage(Plugin plugin, String channel, byte[] data) { pluginMessages.add(new PluginMessage(channel, data.clone())); }

    /** Host side: plugin messages sent through this player. */
    public List<PluginMessage> getSentPluginMessages() { return new ArrayList<>(pluginMessages); }

    @Override
    public boolean isOp() { return op; }
    public void setOp(boolean v) { op = v; }

    @Override
    public boolean hasPermission(String perm) { return op; }

    /**
     * Always an empty set here; Bukkit lists every permission the player holds.
     */
    public Set<PermissionAttachmentInfo> getEffectivePermissions() { return new HashSet<>(); }

    public InetSocketAddress getAddress() { return address; }
    public int getPing() { return ping; }
    public void setPing(int p) { ping = p; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent ev = new PlayerGameModeChangeEvent(this, mode);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        if (gameMode == GameMode.SPECTATOR) spectatorTarget = null;
        gameMode = mode;
    }

    public Entity getSpectatorTarget() { return spectatorTarget; }

    /** Only in spectator mode; the camera (and so the player) moves to the target. */
    public void setSpectatorTarget(Entity target) {
        // Outside spectator mode the call is ignored here; Bukkit throws IllegalStateException.
        if (gameMode != GameMode.SPECTATOR) return;
        spectatorTarget = target;
        if (target != null) moveTo(target.getLocation());
    }

    @Override
    public boolean teleport(Location to) { return teleport(to, TeleportCause.PLUGIN); }

    public boolean teleport(Location to, TeleportCause cause) {
        if (!online || to == null) return false;
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        moveTo(ev.getTo());
        return true;
    }

    /** Fires PlayerVelocityEvent; applies its (possibly changed) velocity unless cancelled. */
    @Override
    public void setVelocity(Vector v) {
        PlayerVelocityEvent ev = new PlayerVelocityEvent(this, v.clone());
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) super.setVelocity(ev.getVelocity());
    }

    /** Health 0 kills: PlayerDeathEvent with the inventory as drops; unless kept, the inventory empties and the drops fall. */
    @Override
    public void setHealth(double h) {
        boolean dies = h <= 0 && !isDead();
        super.setHealth(h);
        if (!dies) return;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : inventory.getContents()) if (s != null) drops.add(s);
        org.bukkit.event.entity.PlayerDeathEvent ev = new org.bukkit.event.entity.PlayerDeathEvent(this, drops, 0);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.getKeepInventory()) return;
        inventory.clear();
        for (ItemStack s : ev.getDrops()) getWorld().dropItem(getLocation(), s);
    }

    @Override
    public double getEyeHeight() { return 1.62; }

    public boolean canSee(Entity e) { return visibility.getOrDefault(e.getUniqueId(), e.isVisibleByDefault()); }
    public void showEntity(Plugin plugin, Entity e) { visibility.put(e.getUniqueId(), true); }
    public void hideEntity(Plugin plugin, Entity e) { visibility.put(e.getUniqueId(), false); }

    public PlayerInventory getInventory() { return inventory; }
    public PlayerInventory getEquipment() { return inventory; }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(this, top);
        InventoryOpenEvent ev = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return null;
        openView = view;
        return view;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    /** The open view, or a view of the player's own inventory when nothing is open. */
    public InventoryView getOpenInventory() { return openView != null ? openView : new InventoryView(this, inventory); }

    public void updateInventory() {}
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack s) { cursor = s; }
    /**
     * Always 0 here; Bukkit returns the ticks left on the item's cooldown.
     */
    public int getCooldown(Material m) { return 0; }

    /**
     * Played to the whole world here; Bukkit plays it to this player alone.
     */
    public void playSound(Location at, Sound s, float volume, float pitch) { getWorld().playSound(at, s, volume, pitch); }

    public boolean isFlying() { return flying; }
    public void setFlying(boolean v) { flying = v; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean v) { allowFlight = v; if (!v) flying = false; }
    /**
     * These states are always false here and cannot be set, unlike Bukkit, which reports what the
     * player is doing.
     */
    public boolean isSneaking() { return false; }
    public boolean isSprinting() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean v) { gliding = v; }
    public boolean isBlocking() { return false; }
    public float getExp() { return exp; }
    public void setExp(float v) { exp = v; }
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int v) { totalExperience = v; }
}
