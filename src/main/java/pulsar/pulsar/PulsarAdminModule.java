/*
 * Implements owner-bound admin items: a magnet bow, a TNT snowball, a pig egg and a zombie egg,
 * plus the live effects each one starts. Each item stores its type and owner UUID in persistent
 * data, and the handlers read both through readPacAdminItemData. Moves that would hand an item to
 * someone else are cancelled, and items bound to another owner are wiped. Using an item creates a
 * session (magnet hold, magnet launch, pig ride or zombie horde) stored by UUID in maps on the
 * plugin. A repeating one-tick job drives magnets and pigs and a five-tick job drives hordes; each
 * starts on demand and stops itself once its maps are empty.
 */
package pulsar.pulsar;

import static pulsar.pulsar.PulsarCombatModule.color;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.EntityEffect;
import org.bukkit.FireworkEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityUnleashEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerUnleashEntityEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import pulsar.pulsar.admin.AdminZombieHorde;
import pulsar.pulsar.admin.AdminZombieUnit;
import pulsar.pulsar.admin.MagnetLaunchSession;
import pulsar.pulsar.admin.MagnetSession;
import pulsar.pulsar.admin.PacAdminItemData;
import pulsar.pulsar.admin.PigRideSession;

final class PulsarAdminModule {

    /**
     * Shared plugin instance. Every session map, cached key, scheduler handle and sibling module
     * used here lives on it, so this module keeps no state of its own and several handlers can see
     * the same sessions.
     */
    final PulsarAC plugin;

    PulsarAdminModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

/**
 * Cancels any drop of an admin item, so the stack stays in the inventory. The dropper is marked as
 * tracked so the periodic sweep rechecks them. If the dropped stack belongs to someone else, the
 * dropped entity is also removed and the inventory is purged of foreign admin items, so a borrowed
 * item cannot be kept or passed on this way.
 */
public void onPacAdminItemDrop(PlayerDropItemEvent e) {
    if (e == null || e.getItemDrop() == null) return;
    Player p = e.getPlayer();
    ItemStack stack = e.getItemDrop().getItemStack();
    if (!isPacAdminItem(stack)) return;
    e.setCancelled(true);
    markPacAdminPlayer(p);
    if (!isPacAdminItemOwnedBy(stack, p)) {
        try { e.getItemDrop().remove(); } catch (Throwable ignored) {}
        removePacAdminItemsFromPlayer(p);
    }
    if (p != null) p.sendMessage(color(plugin.lifecycleModule.prefixed("&cЭтот админ-предмет нельзя выбрасывать или передавать.")));
}

/**
 * Blocks moving an admin item between hands. The item going to the main hand and the one going to
 * the off hand are both checked. Ownership is not checked, so even the owner cannot put their own
 * item in the off hand.
 */
public void onPacAdminItemSwap(PlayerSwapHandItemsEvent e) {
    if (e == null) return;
    Player p = e.getPlayer();
    if (isPacAdminItem(e.getMainHandItem()) || isPacAdminItem(e.getOffHandItem())) {
        e.setCancelled(true);
        markPacAdminPlayer(p);
        if (p != null) p.sendMessage(color(plugin.lifecycleModule.prefixed("&cАдмин-предмет нельзя переносить во вторую руку.")));
    }
}

/**
 * Looks at the three stacks a click can touch: the clicked slot, the cursor and, for number-key
 * swaps, the hotbar slot named by the key. A foreign admin item in any of them cancels the click
 * and purges foreign items. For the owner's own items, the click is cancelled only when it lands
 * in a separate container, shift-moves the stack or drops it. Rearranging within the player's own
 * inventory is allowed.
 */
public void onPacAdminInventoryClick(InventoryClickEvent e) {
    if (e == null || !(e.getWhoClicked() instanceof Player)) return;
    Player p = (Player) e.getWhoClicked();
    ItemStack current = e.getCurrentItem();
    ItemStack cursor = e.getCursor();
    ItemStack hotbar = null;
    // getHotbarButton is -1 for clicks that are not number-key swaps, so the lookup runs only for
    // those. If the lookup fails, hotbar stays null, and isPacAdminItem treats null as not an
    // admin item.
    try { if (e.getHotbarButton() >= 0) hotbar = p.getInventory().getItem(e.getHotbarButton()); } catch (Throwable ignored) {}
    boolean touchesAdmin = isPacAdminItem(current) || isPacAdminItem(cursor) || isPacAdminItem(hotbar);
    if (!touchesAdmin) return;

    markPacAdminPlayer(p);
    // Each stack counts only when it is an admin item. A plain stack in any position never makes
    // the click invalid; only an admin item with a different owner UUID does.
    boolean invalidOwner = (isPacAdminItem(current) && !isPacAdminItemOwnedBy(current, p))
            || (isPacAdminItem(cursor) && !isPacAdminItemOwnedBy(cursor, p))
            || (isPacAdminItem(hotbar) && !isPacAdminItemOwnedBy(hotbar, p));
    if (invalidOwner) {
        e.setCancelled(true);
        removePacAdminItemsFromPlayer(p);
        // The cursor is cleared separately because removePacAdminItemsFromPlayer scans only
        // inventory contents and the off hand. A foreign item that was just picked up onto the
        // cursor would otherwise survive.
        try { p.setItemOnCursor(null); } catch (Throwable ignored) {}
        p.sendMessage(color(plugin.lifecycleModule.prefixed("&cЧужой админ-предмет удалён.")));
        return;
    }

    Inventory clicked = e.getClickedInventory();
    Inventory top = (e.getView() == null) ? null : e.getView().getTopInventory();
    // A click counts as in the top inventory only when the clicked inventory is the view's top
    // inventory and that top inventory's holder is not a PlayerInventory.
    boolean clickedTop = clicked != null && top != null && clicked.equals(top) && !(top.getHolder() instanceof PlayerInventory);
    // Shift-clicks and MOVE_TO_OTHER_INVENTORY are blocked wherever they start, because they move
    // the stack into the other inventory of the view without the clicked slot being in the
    // container.
    boolean shiftMove = e.getClick() == ClickType.SHIFT_LEFT || e.getClick() == ClickType.SHIFT_RIGHT || e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY;
    // Covers the drop keys (with and without control) and all four drop actions, from the slot or
    // the cursor, one item or the whole stack.
    boolean dropClick = e.getClick() == ClickType.DROP || e.getClick() == ClickType.CONTROL_DROP
            || e.getAction() == InventoryAction.DROP_ALL_CURSOR || e.getAction() == InventoryAction.DROP_ONE_CURSOR
            || e.getAction() == InventoryAction.DROP_ALL_SLOT || e.getAction() == InventoryAction.DROP_ONE_SLOT;
    if (clickedTop || shiftMove || dropClick) {
        e.setCancelled(true);
        p.sendMessage(color(plugin.lifecycleModule.prefixed("&cАдмин-предмет нельзя передавать, складывать в контейнеры или выбрасывать.")));
    }
}

/**
 * A drag carries the stack that was on the cursor before the drag began. Foreign stacks are purged
 * as in the click handler. For the owner, raw slot numbers below the top inventory's size belong
 * to the container, so any such slot cancels the whole drag. For example, with a 27-slot chest
 * open, raw slots 0 to 26 are chest slots and 27 onward are the player's own.
 */
public void onPacAdminInventoryDrag(InventoryDragEvent e) {
    if (e == null || !(e.getWhoClicked() instanceof Player)) return;
    Player p = (Player) e.getWhoClicked();
    ItemStack old = e.getOldCursor();
    if (!isPacAdminItem(old)) return;
    markPacAdminPlayer(p);
    if (!isPacAdminItemOwnedBy(old, p)) {
        e.setCancelled(true);
        removePacAdminItemsFromPlayer(p);
        try { p.setItemOnCursor(null); } catch (Throwable ignored) {}
        return;
    }
    int topSize = 0;
    // If the view cannot be read, topSize stays 0 and no slot counts as a container slot, so the
    // drag goes through.
    try { topSize = e.getView().getTopInventory().getSize(); } catch (Throwable ignored) {}
    for (Integer slot : e.getRawSlots()) {
        if (slot != null && slot < topSize) {
            e.setCancelled(true);
            p.sendMessage(color(plugin.lifecycleModule.prefixed("&cАдмин-предмет нельзя переносить в контейнеры.")));
            return;
        }
    }
}

/**
 * Strips admin items of any owner from the death drops so none land on the ground. One tick later,
 * foreign items are purged from the player's inventory. Any hold the player owns is ended, along
 * with every launch in which the player is the owner or the target; both restore the affected
 * target's saved flight setting.
 */
public void onPacAdminDeath(PlayerDeathEvent e) {
    if (e == null || e.getEntity() == null) return;
    Player p = e.getEntity();
    markPacAdminPlayer(p);
    try { e.getDrops().removeIf(this::isPacAdminItem); } catch (Throwable ignored) {}
    // Scheduled rather than run inline, so the purge sees the inventory after this death event has
    // finished.
    Bukkit.getScheduler().runTaskLater(plugin, () -> removePacAdminItemsFromPlayer(p), 1L);
    clearMagnetSession(p.getUniqueId());
    clearPacMagnetLaunches(p.getUniqueId());
}

/**
 * Changing the held slot clears the charging mark and drops any held target through
 * clearMagnetSession. That only restores the target's flight setting; it never starts a launch,
 * because launches start only from the shoot handler or from updateActiveMagnetSessions while a
 * session still exists.
 */
public void onPacMagnetBowHeldSlotChange(PlayerItemHeldEvent e) {
    if (e == null || e.getPlayer() == null) return;
    UUID id = e.getPlayer().getUniqueId();
    clearPacMagnetBowCharging(id);
    // Если зажал цель, но сменил слот — отпускаем мгновенно.
    clearMagnetSession(id);
}

/**
 * A world change ends charging, any hold owned by the player and every launch that involves the
 * player. Holds cannot continue anyway, because updateActiveMagnetSessions ends a hold whose two
 * players are in different worlds.
 */
public void onPacMagnetBowChangedWorld(PlayerChangedWorldEvent e) {
    if (e == null || e.getPlayer() == null) return;
    UUID id = e.getPlayer().getUniqueId();
    clearPacMagnetBowCharging(id);
    clearMagnetSession(id);
    clearPacMagnetLaunches(id);
}

/**
 * Off-hand interactions are ignored; if reading the hand throws, the event is handled as a
 * main-hand one. A right-click with the owner's magnet item opens a 15-second charging window,
 * tries to grab the player under the crosshair at once, and makes sure the one-tick item job is
 * running so the hold gets updated. A foreign magnet item is purged instead and the click is
 * cancelled.
 */
public void onPacMagnetBowUse(PlayerInteractEvent e) {
    if (e == null || e.getPlayer() == null) return;
    try {
        if (e.getHand() == EquipmentSlot.OFF_HAND) return;
    } catch (Throwable ignored) {}

    Player p = e.getPlayer();
    Action a = e.getAction();
    ItemStack item = e.getItem();
    if (!isPacAdminItem(item)) return;
    markPacAdminPlayer(p);

    if (!isPacAdminItemOwnedBy(item, p)) {
        e.setCancelled(true);
        removePacAdminItemsFromPlayer(p);
        p.sendMessage(color(plugin.lifecycleModule.prefixed("&cЭтот админ-предмет привязан к другому игроку.")));
        return;
    }

    // Types are the canonical names produced by normalizePacAdminItemName; the magnet bow is
    // stored under the type magnetsword.
    String type = getPacAdminItemType(item);
    if ("magnetsword".equals(type)) {
        if (a == Action.RIGHT_CLICK_AIR || a == Action.RIGHT_CLICK_BLOCK) {
            markPacMagnetBowCharging(p);
            tryAcquirePacMagnetSession(p);
            startPacAdminItemTask();
        }
    }
}

/**
 * The magnet bow never fires a real arrow: the shot is cancelled and the spawned projectile
 * removed. The owner's hold session is taken out of the map and its target launched. Without a
 * session, the player currently aimed at within 100 blocks is launched, so a quick draw and
 * release still works. A bow typed tntbow has its shot cancelled and its arrow removed the same
 * way.
 */
public void onPacMagnetBowShoot(EntityShootBowEvent e) {
    if (e == null || !(e.getEntity() instanceof Player)) return;
    Player owner = (Player) e.getEntity();
    ItemStack bow = e.getBow();
    if (!isPacAdminItem(bow)) return;
    markPacAdminPlayer(owner);
    if (!isPacAdminItemOwnedBy(bow, owner)) {
        e.setCancelled(true);
        removePacAdminItemsFromPlayer(owner);
        owner.sendMessage(color(plugin.lifecycleModule.prefixed("&cЭтот админ-предмет привязан к другому игроку.")));
        return;
    }

    String type = getPacAdminItemType(bow);
    if ("magnetsword".equals(type)) {
        e.setCancelled(true);
        clearPacMagnetBowCharging(owner.getUniqueId());
        try {
            if (e.getProjectile() != null) e.getProjectile().remove();
        } catch (Throwable ignored) {}
        // Даже если сессия сопровождения не создалась, отправляем в полёт цель по текущему прицелу.
        MagnetSession session = plugin.activeMagnetSessions.remove(owner.getUniqueId());
        // With a session, the target is looked up by its stored UUID, so a target who went offline
        // gives null and nothing is launched.
        Player target = (session == null) ? findPacTargetPlayer(owner, 100.0) : Bukkit.getPlayer(session.targetUuid);
        if (target != null && target.isOnline()) startPacMagnetLaunch(owner, target);
        return;
    }
    if ("tntbow".equals(type)) {
        e.setCancelled(true);
        try {
            if (e.getProjectile() != null) e.getProjectile().remove();
        } catch (Throwable ignored) {}
    }
}

/**
 * A right-click in air or on a block with the owner's TNT snowball is cancelled, so the vanilla
 * snowball is not thrown, and a TNT-carrying arrow is fired instead. A clone of the held stack and
 * the held slot index are passed along, so that slot is set back to this stack one tick later.
 */
public void onPacTntSnowballUse(PlayerInteractEvent e) {
    if (e == null || e.getPlayer() == null) return;
    try {
        if (e.getHand() == EquipmentSlot.OFF_HAND) return;
    } catch (Throwable ignored) {}
    Player p = e.getPlayer();
    ItemStack item = e.getItem();
    if (!isPacAdminItem(item) || !"tntbow".equals(getPacAdminItemType(item))) return;
    if (!isPacAdminItemOwnedBy(item, p)) {
        e.setCancelled(true);
        removePacAdminItemsFromPlayer(p);
        p.sendMessage(color(plugin.lifecycleModule.prefixed("&cЭтот админ-предмет привязан к другому игроку.")));
        return;
    }
    Action a = e.getAction();
    if (a == Action.RIGHT_CLICK_AIR || a == Action.RIGHT_CLICK_BLOCK) {
        e.setCancelled(true);
        spawnPacTntArrowProjectile(p, p.getInventory().getHeldItemSlot(), item.clone());
    }
}

/**
 * Covers snowball launches that the interact handler did not cancel. If the shooter's main hand
 * holds their own tntbow item, the launch is cancelled, the snowball removed and a TNT arrow fired
 * in its place, again restoring the held slot.
 */
public void onPacTntSnowballLaunch(ProjectileLaunchEvent e) {
    if (e == null || !(e.getEntity() instanceof Snowball)) return;
    Projectile snow = e.getEntity();
    if (!(snow.getShooter() instanceof Player)) return;
    Player owner = (Player) snow.getShooter();
    ItemStack hand = null;
    try { hand = owner.getInventory().getItemInMainHand(); } catch (Throwable ignored) {}
    // isPacAdminItemOwnedBy returns false for a null stack, so hand cannot be null once the clone
    // below is reached.
    if (!isPacAdminItemOwnedBy(hand, owner) || !"tntbow".equals(getPacAdminItemType(hand))) return;
    e.setCancelled(true);
    try { snow.remove(); } catch (Throwable ignored) {}
    spawnPacTntArrowProjectile(owner, owner.getInventory().getHeldItemSlot(), hand.clone());
}

/**
 * Right-clicking a player with the owner's pig egg toggles a ride. If that player is already in a
 * ride session, the session ends and its pig is removed. Otherwise a new ride starts with the
 * clicker as owner. Only main-hand clicks count, and once the item checks pass the event is
 * cancelled, so the vanilla egg does nothing.
 */
public void onPacPigEggUse(PlayerInteractEntityEvent e) {
    if (e == null || !(e.getRightClicked() instanceof Player)) return;
    try {
        if (e.getHand() != EquipmentSlot.HAND) return;
    } catch (Throwable ignored) {}
    Player owner = e.getPlayer();
    Player target = (Player) e.getRightClicked();
    ItemStack hand = null;
    try { hand = owner.getInventory().getItemInMainHand(); } catch (Throwable ignored) {}
    if (!isPacAdminItemOwnedBy(hand, owner) || !"pigegg".equals(getPacAdminItemType(hand))) return;
    e.setCancelled(true);
    PigRideSession existing = findPigRideSession(target);
    if (existing != null) {
        clearPigRide(existing.targetUuid, true);
        return;
    }
    spawnPacPigRide(owner, target);
}

/**
 * Cancels right-clicks in air or on blocks with the owner's pig egg, so the egg cannot spawn an
 * ordinary pig. Only clicks on a player, handled by onPacPigEggUse, start rides.
 */
public void onPacPigEggBlockUse(PlayerInteractEvent e) {
    if (e == null || e.getPlayer() == null) return;
    try {
        if (e.getHand() == EquipmentSlot.OFF_HAND) return;
    } catch (Throwable ignored) {}
    Action a = e.getAction();
    if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
    Player owner = e.getPlayer();
    ItemStack hand = e.getItem();
    if (!isPacAdminItemOwnedBy(hand, owner) || !"pigegg".equals(getPacAdminItemType(hand))) return;
    e.setCancelled(true);
}

/**
 * Returns the effect type for the first name that PotionEffectType.getByName resolves, skipping
 * null names and lookups that throw. Returns null when none match, so callers must check before
 * use.
 */
PotionEffectType potionTypeCompat(String... names) {
    for (String n : names) {
        if (n == null) continue;
        try {
            PotionEffectType t = PotionEffectType.getByName(n);
            if (t != null) return t;
        } catch (Throwable ignored) {}
    }
    return null;
}


/**
 * With the owner's zombie egg in the main hand, right-clicking a horde zombie removes that zombie
 * and lowers its horde's wanted count, while right-clicking a player adds one zombie to the horde
 * chasing that player. The event is cancelled for every clicked entity, so clicks on anything else
 * simply do nothing.
 */
public void onPacZombieEggUse(PlayerInteractEntityEvent e) {
    if (e == null) return;
    try { if (e.getHand() != EquipmentSlot.HAND) return; } catch (Throwable ignored) {}
    Player owner = e.getPlayer();
    if (owner == null) return;
    ItemStack hand = null;
    try { hand = owner.getInventory().getItemInMainHand(); } catch (Throwable ignored) {}
    if (!isPacAdminItemOwnedBy(hand, owner) || !"zombieegg".equals(getPacAdminItemType(hand))) return;
    Entity clicked = e.getRightClicked();
    e.setCancelled(true);
    if (isPacAdminZombie(clicked)) {
        eggRemovePacAdminZombie(clicked.getUniqueId());
        return;
    }
    if (clicked instanceof Player) addPacAdminZombie(owner, (Player) clicked);
}

/**
 * Cancels right-clicks in air or on blocks with the owner's zombie egg, so the egg never spawns an
 * ordinary zombie.
 */
public void onPacZombieEggBlockUse(PlayerInteractEvent e) {
    if (e == null || e.getPlayer() == null) return;
    try { if (e.getHand() == EquipmentSlot.OFF_HAND) return; } catch (Throwable ignored) {}
    Action action = e.getAction();
    if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
    ItemStack hand = e.getItem();
    if (isPacAdminItemOwnedBy(hand, e.getPlayer()) && "zombieegg".equals(getPacAdminItemType(hand))) e.setCancelled(true);
}

/**
 * Cancels any damage a horde zombie deals through normal combat. Their hits are applied instead by
 * pacZombieDamage on the update schedule.
 */
public void onPacAdminZombieDamage(EntityDamageByEntityEvent e) {
    if (e == null) return;
    if (isPacAdminZombie(e.getDamager())) e.setCancelled(true);
}

/**
 * Horde zombies take no damage of any kind: the amount is zeroed, the event cancelled and any fire
 * cleared.
 */
public void onPacAdminZombieHurt(EntityDamageEvent e) {
    if (e == null) return;
    if (!isPacAdminZombie(e.getEntity())) return;
    try { e.setDamage(0.0); } catch (Throwable ignored) {}
    e.setCancelled(true);
    try { e.getEntity().setFireTicks(0); } catch (Throwable ignored) {}
}


/**
 * A zombie counts if any horde lists its UUID, or if it carries a non-blank pacZombieKey tag. The
 * tag check also matches tagged zombies that no horde knows about, such as those found by the
 * sweeps.
 */
boolean isPacAdminZombie(Entity entity) {
    if (!(entity instanceof Zombie)) return false;
    UUID id = entity.getUniqueId();
    for (AdminZombieHorde h : plugin.adminZombieHordes.values()) {
        if (h.units.containsKey(id)) return true;
    }
    try {
        String v = entity.getPersistentDataContainer().get(pacZombieKey(), PersistentDataType.STRING);
        return v != null && !v.trim().isEmpty();
    } catch (Throwable ignored) {
        return false;
    }
}

/**
 * Linear scan over all hordes; returns the first whose units contain the zombie, or null.
 */
AdminZombieHorde findHordeByZombie(UUID zombieUuid) {
    if (zombieUuid == null) return null;
    for (AdminZombieHorde h : plugin.adminZombieHordes.values()) {
        if (h.units.containsKey(zombieUuid)) return h;
    }
    return null;
}

/**
 * Picks a point 2.5 blocks from the target, at an angle mixed from the nanosecond clock and the
 * target UUID hash. The remainder of % 360 can be negative (−359 to 359), which is still a valid
 * angle. For example, a value of 90 gives cos 0 and sin 1, so the point sits 2.5 blocks along +Z
 * at the target's height. The point keeps the target's yaw.
 */
Location pacZombieSpawnNear(Player target) {
    Location base = target.getLocation();
    double ang = Math.toRadians((System.nanoTime() ^ target.getUniqueId().hashCode()) % 360);
    double r = 2.5;
    Location loc = base.clone().add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
    loc.setYaw(base.getYaw());
    return loc;
}

/**
 * Gets or creates the horde for the target, records the latest owner and raises the wanted count
 * by one. Outside probe mode one zombie is spawned at once. In probe mode only the count rises,
 * and updateAdminZombies fills the gap once probing ends. The zombie job is started either way.
 */
void addPacAdminZombie(Player owner, Player target) {
    if (owner == null || target == null || !target.isOnline()) return;
    markPacAdminPlayer(owner);
    long now = System.currentTimeMillis();
    // A new horde's creation time starts its ten-minute life, checked in updateAdminZombies.
    // Adding more zombies later does not extend that life.
    AdminZombieHorde horde = plugin.adminZombieHordes.computeIfAbsent(target.getUniqueId(), k -> new AdminZombieHorde(owner.getUniqueId(), target.getUniqueId(), now));
    horde.ownerUuid = owner.getUniqueId();
    horde.desiredCount++;
    if (!horde.probeMode) {
        UUID u = spawnPacZombieEntity(horde, target, now);
        if (u == null) {
            // A failed spawn only sends a message to the owner. desiredCount stays raised, so the
            // update loop will keep trying to fill the gap.
            try {
                owner.sendMessage(color(plugin.lifecycleModule.prefixed("&c\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0421\u0403\u0420\u0455\u0420\u00b7\u0420\u0491\u0420\u00b0\u0421\u201a\u0421\u040a \u0420\u00b7\u0420\u0455\u0420\u0458\u0420\u00b1\u0420\u0451 \u0420\u0491\u0420\u00bb\u0421\u040f \u0420\u0451\u0420\u0456\u0421\u0402\u0420\u0455\u0420\u0454\u0420\u00b0 &f"
                        + target.getName() + "&c.")));
            } catch (Throwable ignored) {}
        }
    }
    startPacAdminZombieTask();
}

/**
 * Spawns one horde zombie near the target, configures it and registers it in the horde's units.
 * Returns its UUID, or null on any failure so callers can stop trying. Each setter is wrapped
 * separately, so one failing call does not skip the rest. The result is an adult zombie that is
 * invulnerable, persistent, kept when far away, does not burn or pick up items, and targets the
 * player.
 */
UUID spawnPacZombieEntity(AdminZombieHorde horde, Player target, long now) {
    if (horde == null || target == null || !target.isOnline()) return null;
    try {
        Location spawnLoc = pacZombieSpawnNear(target);
        Entity spawned = target.getWorld().spawnEntity(spawnLoc, EntityType.ZOMBIE);
        if (!(spawned instanceof Zombie)) {
            // Защита на случай, если вместо зомби заспавнилось что-то другое.
            try { spawned.remove(); } catch (Throwable ignored) {}
            return null;
        }
        Zombie z = (Zombie) spawned;
        try { z.setCustomName(null); } catch (Throwable ignored) {}
        try { z.setCustomNameVisible(false); } catch (Throwable ignored) {}
        try { z.setRemoveWhenFarAway(false); } catch (Throwable ignored) {}
        try { z.setShouldBurnInDay(false); } catch (Throwable ignored) {}
        try { z.setCanPickupItems(false); } catch (Throwable ignored) {}
        try { z.setBaby(false); } catch (Throwable ignored) { }
        try { z.setAI(true); } catch (Throwable ignored) {}
        try { z.setPersistent(true); } catch (Throwable ignored) {}
        try { z.setInvulnerable(true); } catch (Throwable ignored) {}
        try { z.setTarget(target); } catch (Throwable ignored) {}
        applyPacZombieSpeed(z);
        // The tag holds the target's UUID as text. Sweeps and chunk-load cleanup parse it back to
        // match the zombie to a horde, and isPacAdminZombie only checks that it is non-blank.
        try { z.getPersistentDataContainer().set(pacZombieKey(), PersistentDataType.STRING, target.getUniqueId().toString()); } catch (Throwable ignored) {}
        horde.units.put(z.getUniqueId(), new AdminZombieUnit(z.getUniqueId(), now));
        return z.getUniqueId();
    } catch (Throwable ex) {
        return null;
    }
}

/**
 * Speed amplifier 2 (level III) for Integer.MAX_VALUE ticks, with no ambient flag, particles or
 * icon. maintainPacZombie calls this every pass, so the effect is re-added if it was removed.
 */
void applyPacZombieSpeed(Zombie z) {
    PotionEffectType speed = potionTypeCompat("SPEED");
    if (speed == null || z == null) return;
    try {
        z.addPotionEffect(new PotionEffect(speed, Integer.MAX_VALUE, 2, false, false, false));
    } catch (Throwable ignored) {}
}

/**
 * Handles removal with the egg. It removes the entity, drops it from its horde, clears it as the
 * probe if it was one, and lowers desiredCount by one but not below zero. Because the unit leaves
 * the units map here, updateAdminZombies never sees it as dead and so does not count it as a kill.
 * The horde is deleted only when nothing is wanted, nothing is alive and it is not probing.
 */
void eggRemovePacAdminZombie(UUID zombieUuid) {
    if (zombieUuid == null) return;
    AdminZombieHorde horde = findHordeByZombie(zombieUuid);
    Entity z = Bukkit.getEntity(zombieUuid);
    if (z != null) {
        try { z.remove(); } catch (Throwable ignored) {}
    }
    if (horde == null) return;
    horde.units.remove(zombieUuid);
    if (zombieUuid.equals(horde.probeUuid)) horde.probeUuid = null;
    horde.desiredCount = Math.max(0, horde.desiredCount - 1);
    if (horde.desiredCount <= 0 && horde.units.isEmpty() && !horde.probeMode) plugin.adminZombieHordes.remove(horde.targetUuid);
}

/**
 * Starts the five-tick horde update at most once. The handle stored on the plugin doubles as the
 * running flag.
 */
void startPacAdminZombieTask() {
    if (plugin.pacAdminZombieTask != null) return;
    plugin.pacAdminZombieTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAdminZombies, 5L, 5L);
}

void stopPacAdminZombieTask() {
    if (plugin.pacAdminZombieTask != null) {
        try { plugin.pacAdminZombieTask.cancel(); } catch (Throwable ignored) {}
        plugin.pacAdminZombieTask = null;
    }
}

/**
 * Alive means the UUID resolves to a Zombie that is valid and not dead. A null UUID or an unloaded
 * entity counts as not alive.
 */
boolean isPacZombieAlive(UUID uuid) {
    if (uuid == null) return false;
    Entity ent = Bukkit.getEntity(uuid);
    return ent instanceof Zombie && ent.isValid() && !ent.isDead();
}

/**
 * For each horde, in order: drop it if its target is offline or it is older than ten minutes;
 * prune dead units and count each as a kill; reset the kill streak after 15 seconds without a
 * kill; after five kills, switch to probe mode; outside probe mode, respawn up to desiredCount;
 * finally, steer each zombie and let it attack. The job stops itself when the last horde is gone.
 */
void updateAdminZombies() {
    if (plugin.adminZombieHordes.isEmpty()) {
        stopPacAdminZombieTask();
        return;
    }
    long now = System.currentTimeMillis();
    Iterator<Map.Entry<UUID, AdminZombieHorde>> hit = plugin.adminZombieHordes.entrySet().iterator();
    while (hit.hasNext()) {
        AdminZombieHorde horde = hit.next().getValue();
        if (horde == null) {
            hit.remove();
            continue;
        }
        Player target = Bukkit.getPlayer(horde.targetUuid);
        // 600000 ms is ten minutes measured from the horde's creation. An offline target also ends
        // the horde, and removeHordeEntities deletes its zombies.
        if (target == null || !target.isOnline() || now - horde.createdMs > 600000L) {
            removeHordeEntities(horde);
            hit.remove();
            continue;
        }

        Iterator<Map.Entry<UUID, AdminZombieUnit>> uit = horde.units.entrySet().iterator();
        while (uit.hasNext()) {
            AdminZombieUnit unit = uit.next().getValue();
            // A unit whose entity is missing, invalid or dead is treated as killed, unless its
            // UUID is in eggRemoved. Killing the probe also clears probeUuid, so the probe check
            // below sees it as gone.
            if (unit == null || !isPacZombieAlive(unit.zombieUuid)) {
                UUID gone = unit == null ? null : unit.zombieUuid;
                uit.remove();
                if (gone == null) continue;
                // Яйцо уже отметило, что удаление было ручное, не считаем это убийством.
                if (horde.eggRemoved.remove(gone)) continue;
                horde.consecutiveKills++;
                horde.lastKillMs = now;
                if (gone.equals(horde.probeUuid)) horde.probeUuid = null;
            }
        }
        // The streak resets at the first pass more than 15 seconds after the last kill. For
        // example, kills at 0 s and 10 s give consecutiveKills 2; with no further kill, it returns
        // to 0 on the first pass after 25 s.
        if (horde.consecutiveKills > 0 && horde.lastKillMs > 0 && now - horde.lastKillMs > 15000L) {
            horde.consecutiveKills = 0;
        }
        // On the fifth kill of a streak, all zombies are removed and probing begins. Setting
        // lastProbeMs to 0 makes the probe branch below spawn the first probe on this same pass.
        if (!horde.probeMode && horde.consecutiveKills >= 5) {
            horde.probeMode = true;
            horde.lastProbeMs = 0L;
            horde.probeUuid = null;
            removeHordeEntities(horde);
        }

        if (horde.probeMode) {
            boolean probeAlive = horde.probeUuid != null && horde.units.containsKey(horde.probeUuid);
            // Every 20 seconds the probe is checked. If it is still a unit, probing ends and the
            // refill block below runs on the same pass. Otherwise a new probe is spawned. For
            // example, a probe spawned at 0 s that is still alive at 20 s turns probe mode off,
            // and the horde is refilled to desiredCount at once. A failed probe spawn leaves
            // probeUuid null until the next 20-second check.
            if (now - horde.lastProbeMs >= 20000L) {
                if (probeAlive) {
                    // Пробный зомби продержался интервал — возвращаемся к обычному режиму.
                    horde.probeMode = false;
                    horde.consecutiveKills = 0;
                    horde.probeUuid = null;
                } else {
                    horde.lastProbeMs = now;
                    horde.probeUuid = spawnPacZombieEntity(horde, target, now);
                }
            }
        }

        if (!horde.probeMode) {
            // guard caps spawns at 64 per pass, and a null spawn ends the loop. A horde whose
            // spawns keep failing therefore makes at most one failed attempt per pass.
            int guard = 0;
            while (horde.units.size() < horde.desiredCount && guard++ < 64) {
                UUID u = spawnPacZombieEntity(horde, target, now);
                if (u == null) break;
            }
            // Если запрошенное количество дошло до нуля, хорду убираем.
            if (horde.desiredCount <= 0 && horde.units.isEmpty()) {
                removeHordeEntities(horde);
                hit.remove();
                continue;
            }
        }

        // Works on a snapshot of the units, so the loop does not iterate the live map directly.
        for (AdminZombieUnit unit : new ArrayList<>(horde.units.values())) {
            maintainPacZombie(unit, target, now);
        }
    }
    if (plugin.adminZombieHordes.isEmpty()) stopPacAdminZombieTask();
}

/**
 * Keeps one zombie on its target. It clears fire, re-targets the player and re-adds speed, then
 * tracks progress toward the target. The zombie is teleported beside the target if it is in
 * another world, more than 20 blocks away, or more than 2.5 blocks away with no progress for 2.5
 * seconds. Within 2.4 blocks it lands a hit at most once every 800 ms.
 */
void maintainPacZombie(AdminZombieUnit unit, Player target, long now) {
    if (unit == null || target == null) return;
    Entity ent = Bukkit.getEntity(unit.zombieUuid);
    if (!(ent instanceof Zombie) || !ent.isValid()) return;
    Zombie z = (Zombie) ent;
    try { if (z.getFireTicks() > 0) z.setFireTicks(0); } catch (Throwable ignored) {}
    try { z.setTarget(target); } catch (Throwable ignored) {}
    applyPacZombieSpeed(z);

    boolean sameWorld = z.getWorld().equals(target.getWorld());
    // A zombie in another world gets Double.MAX_VALUE as its distance, so it always counts as too
    // far.
    double dist = sameWorld ? z.getLocation().distance(target.getLocation()) : Double.MAX_VALUE;
    // Progress counts only when the distance drops more than 0.4 below the best seen so far. For
    // example, with a best of 10.0, a reading of 9.7 changes nothing (it must be under 9.6), while
    // 9.5 becomes the new best and restarts the progress clock.
    if (dist < unit.lastDistanceToTarget - 0.4D) {
        unit.lastDistanceToTarget = dist;
        unit.lastProgressMs = now;
    }

    boolean tooFar = !sameWorld || dist > 20.0D;
    boolean stuck = dist > 2.5D && now - unit.lastProgressMs > 2500L;
    if (tooFar || stuck) {
        try { z.teleport(pacZombieSpawnNear(target)); } catch (Throwable ignored) {}
        try { z.setTarget(target); } catch (Throwable ignored) {}
        // Resetting the best distance to MAX_VALUE makes the first reading after the teleport
        // count as progress, so the stuck timer starts again from the new spot.
        unit.lastDistanceToTarget = Double.MAX_VALUE;
        unit.lastProgressMs = now;
        return;
    }

    if (dist <= 2.4D && now - unit.lastAttackMs >= 800L) {
        unit.lastAttackMs = now;
        pacZombieDamage(z, target);
    }
}

/**
 * Takes 3 health (1.5 hearts) straight off with setHealth, never going below 0, so armour and
 * damage events play no part. Then it plays the hurt effect and sound and pushes the target
 * horizontally away from the zombie. For example, a target at 20 health drops to 17. A target
 * already at 0 or below is left untouched.
 */
void pacZombieDamage(Zombie z, Player target) {
    double dmg = 3.0D;
    try {
        double h = target.getHealth();
        if (h <= 0) return;
        target.setHealth(Math.max(0.0D, h - dmg));
    } catch (Throwable ignored) {}
    try { target.playEffect(EntityEffect.HURT); } catch (Throwable ignored) {}
    try { target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 1.0f); } catch (Throwable ignored) {}
    try {
        // The push is the horizontal offset, normalised, scaled to 0.35 and given 0.25 upward,
        // then added to the current velocity. It is skipped when the two stand almost on the same
        // vertical line, which would make the offset zero.
        Vector kb = target.getLocation().toVector().subtract(z.getLocation().toVector());
        kb.setY(0);
        if (kb.lengthSquared() > 1.0E-6D) {
            kb = kb.normalize().multiply(0.35D);
            kb.setY(0.25D);
            target.setVelocity(target.getVelocity().add(kb));
        }
    } catch (Throwable ignored) {}
}

/**
 * Removes every known unit entity and clears units and eggRemoved. It then sweeps all worlds for
 * zombies tagged with this horde's target, so tagged ones the horde did not list go too. The horde
 * itself stays in the map; each caller removes it when needed.
 */
void removeHordeEntities(AdminZombieHorde horde) {
    if (horde == null) return;
    for (UUID u : new ArrayList<>(horde.units.keySet())) {
        Entity z = Bukkit.getEntity(u);
        if (z != null) {
            try { z.remove(); } catch (Throwable ignored) {}
        }
    }
    horde.units.clear();
    horde.eggRemoved.clear();
    // Страховочно убираем оставшихся зомби этой хорды по PDC.
    sweepRemovePacZombies(horde.targetUuid, false);
}

/**
 * Removes the zombies of every horde, empties the horde map and stops the zombie job. A final
 * sweep with no filter removes any remaining tagged zombie for any target.
 */
void clearAllAdminZombies() {
    for (AdminZombieHorde horde : new ArrayList<>(plugin.adminZombieHordes.values())) {
        removeHordeEntities(horde);
    }
    plugin.adminZombieHordes.clear();
    stopPacAdminZombieTask();
    sweepRemovePacZombies(null, false);
}

/**
 * Удаляет админ-зомби по PDC во всех мирах, в том числе забытые после рестарта.
 *
 * @param targetFilter если не null — удаляет только зомби с этим targetUuid;
 * @param onlyOrphans если true — удаляет только те, которых нет в активных хордах.
 */
int sweepRemovePacZombies(UUID targetFilter, boolean onlyOrphans) {
    // Counts successful removals and returns the total. A tag that does not parse as a UUID is
    // removed with no further checks, even when a target filter is given.
    int removed = 0;
    NamespacedKey key;
    try { key = pacZombieKey(); } catch (Throwable ex) { return 0; }
    for (World w : Bukkit.getWorlds()) {
        List<Zombie> zombies;
        // Copies the world's zombies into a list before the loop, so removals run over a fixed
        // snapshot. A world that fails to list its entities is skipped.
        try { zombies = new ArrayList<>(w.getEntitiesByClass(Zombie.class)); } catch (Throwable ex) { continue; }
        for (Zombie z : zombies) {
            if (z == null) continue;
            String v;
            try { v = z.getPersistentDataContainer().get(key, PersistentDataType.STRING); } catch (Throwable ex) { continue; }
            if (v == null || v.trim().isEmpty()) continue;
            UUID tgt;
            try { tgt = UUID.fromString(v.trim()); } catch (Exception ex) { tgt = null; }
            if (tgt == null) {
                // Битая запись PDC — это точно наш зомби pacadmin, удаляем.
                try { z.remove(); removed++; } catch (Throwable ignored) {}
                continue;
            }
            if (targetFilter != null && !targetFilter.equals(tgt)) continue;
            // With onlyOrphans set, a zombie is kept only when the horde for its tagged target
            // lists this exact zombie UUID.
            if (onlyOrphans) {
                AdminZombieHorde h = plugin.adminZombieHordes.get(tgt);
                if (h != null && h.units.containsKey(z.getUniqueId())) continue;
            }
            try { z.remove(); removed++; } catch (Throwable ignored) {}
        }
    }
    return removed;
}

// При загрузке чанка удаляем pac-admin зомби, которых нет ни в одной активной хорде,
// чтобы хвосты после рестарта не преследовали цель вечно.
public void onPacZombieChunkLoad(ChunkLoadEvent e) {
    if (e == null) return;
    NamespacedKey key;
    try { key = pacZombieKey(); } catch (Throwable ex) { return; }
    Entity[] ents;
    try { ents = e.getChunk().getEntities(); } catch (Throwable ex) { return; }
    for (Entity ent : ents) {
        if (!(ent instanceof Zombie)) continue;
        String v;
        try { v = ent.getPersistentDataContainer().get(key, PersistentDataType.STRING); } catch (Throwable ex) { continue; }
        if (v == null || v.trim().isEmpty()) continue;
        UUID tgt;
        try { tgt = UUID.fromString(v.trim()); } catch (Exception ex) { tgt = null; }
        if (tgt == null) {
            try { ent.remove(); } catch (Throwable ignored) {}
            continue;
        }
        // Same rule as the orphan sweep, applied to one chunk as it loads. A tagged zombie stays
        // only if the horde for its tagged target lists its UUID; otherwise it is removed.
        AdminZombieHorde h = plugin.adminZombieHordes.get(tgt);
        if (h == null || !h.units.containsKey(ent.getUniqueId())) {
            try { ent.remove(); } catch (Throwable ignored) {}
        }
    }
}

/**
 * Ends any earlier ride of the target and removes its pig. Then spawns a saddled, silent,
 * invulnerable pig at the target, leashed to the owner, kept when far away and tagged with the
 * target UUID. The session is stored by target UUID, the target is seated, and the seating is
 * repeated after 1, 3 and 6 ticks. The item job is started so updatePigRideSessions keeps
 * enforcing the ride every tick.
 */
void spawnPacPigRide(Player owner, Player target) {
    if (owner == null || target == null || !owner.isOnline() || !target.isOnline()) return;
    markPacAdminPlayer(owner);
    clearPigRide(target.getUniqueId(), true);
    Pig pig = null;
    try {
        Entity spawned = target.getWorld().spawnEntity(target.getLocation(), EntityType.PIG);
        if (!(spawned instanceof Pig)) {
            try { spawned.remove(); } catch (Throwable ignored) {}
            return;
        }
        pig = (Pig) spawned;
        try { pig.setCustomName(null); } catch (Throwable ignored) {}
        try { pig.setCustomNameVisible(false); } catch (Throwable ignored) {}
        try { pig.setSaddle(true); } catch (Throwable ignored) {}
        try { pig.setAI(true); } catch (Throwable ignored) {}
        try { pig.setInvulnerable(true); } catch (Throwable ignored) {}
        try { pig.setSilent(true); } catch (Throwable ignored) {}
        try { pig.setFallDistance(0.0f); } catch (Throwable ignored) {}
        try { pig.setLeashHolder(owner); } catch (Throwable ignored) {}
        try { pig.setRemoveWhenFarAway(false); } catch (Throwable ignored) {}
        try {
            pig.getPersistentDataContainer().set(pacPigRideKey(), PersistentDataType.STRING, target.getUniqueId().toString());
        } catch (Throwable ignored) {}
        // The session is stored before seating, so the delayed retries find it. A later toggle
        // with the egg, or clearPigRide, makes those retries do nothing.
        plugin.activePigRideSessions.put(target.getUniqueId(), new PigRideSession(owner.getUniqueId(), target.getUniqueId(), pig.getUniqueId()));
        forcePacPigPassenger(owner, target, pig);
        schedulePacPigPassengerRetry(owner.getUniqueId(), target.getUniqueId(), pig.getUniqueId(), 1L);
        schedulePacPigPassengerRetry(owner.getUniqueId(), target.getUniqueId(), pig.getUniqueId(), 3L);
        schedulePacPigPassengerRetry(owner.getUniqueId(), target.getUniqueId(), pig.getUniqueId(), 6L);
        startPacAdminItemTask();
    } catch (Throwable ex) {
        try { if (pig != null) pig.remove(); } catch (Throwable ignored) {}
        owner.sendMessage(color(plugin.lifecycleModule.prefixed("&cНе удалось создать свинью для игрока &f" + target.getName() + "&c.")));
    }
}

/**
 * Looks the player up three ways, in order: by the target-UUID key, by the pig the player
 * currently rides, and by scanning each session pig's passengers. Returns null when none match.
 */
PigRideSession findPigRideSession(Player target) {
    if (target == null) return null;
    PigRideSession direct = plugin.activePigRideSessions.get(target.getUniqueId());
    if (direct != null) return direct;
    Entity vehicle = null;
    try { vehicle = target.getVehicle(); } catch (Throwable ignored) {}
    if (vehicle != null) {
        for (PigRideSession session : plugin.activePigRideSessions.values()) {
            if (session != null && session.pigUuid.equals(vehicle.getUniqueId())) return session;
        }
    }
    for (PigRideSession session : plugin.activePigRideSessions.values()) {
        if (session == null) continue;
        Entity pig = Bukkit.getEntity(session.pigUuid);
        if (pig != null && pig.getPassengers().contains(target)) return session;
    }
    return null;
}

/**
 * A pig counts if it carries a non-blank ride tag or if a session lists its UUID. The tag keeps
 * pigs protected even when no session knows about them.
 */
boolean isPacPigRideEntity(Entity entity) {
    if (!(entity instanceof Pig)) return false;
    try {
        String value = entity.getPersistentDataContainer().get(pacPigRideKey(), PersistentDataType.STRING);
        if (value != null && !value.trim().isEmpty()) return true;
    } catch (Throwable ignored) {}
    for (PigRideSession session : plugin.activePigRideSessions.values()) {
        if (session != null && session.pigUuid.equals(entity.getUniqueId())) return true;
    }
    return false;
}

/**
 * Pulls the pig to the target when they are in different worlds or more than 3 blocks apart (9 is
 * 3 squared). It also stops gliding, clears fall distance on both and re-saddles. If the target is
 * not already a passenger, it takes them off any other vehicle and seats them on the pig.
 */
void forcePacPigPassenger(Player owner, Player target, Entity pig) {
    if (owner == null || target == null || pig == null) return;
    try {
        if (!target.getWorld().equals(pig.getWorld()) || target.getLocation().distanceSquared(pig.getLocation()) > 9.0D) {
            pig.teleport(target.getLocation());
        }
    } catch (Throwable ignored) {}
    try { if (target.isGliding()) target.setGliding(false); } catch (Throwable ignored) {}
    try { target.setFallDistance(0.0f); } catch (Throwable ignored) {}
    try { pig.setFallDistance(0.0f); } catch (Throwable ignored) {}
    try { if (pig instanceof Pig) ((Pig) pig).setSaddle(true); } catch (Throwable ignored) {}
    try {
        if (!pig.getPassengers().contains(target)) {
            try { target.leaveVehicle(); } catch (Throwable ignored) {}
            pig.addPassenger(target);
        }
    } catch (Throwable ignored) {}
}

/**
 * The delay is at least one tick. When the retry fires, it does nothing unless the target's
 * session still points at this pig and the owner, the target and the pig are all online or valid.
 */
void schedulePacPigPassengerRetry(UUID ownerUuid, UUID targetUuid, UUID pigUuid, long delayTicks) {
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
        PigRideSession session = plugin.activePigRideSessions.get(targetUuid);
        if (session == null || !session.pigUuid.equals(pigUuid)) return;
        Player owner = Bukkit.getPlayer(ownerUuid);
        Player target = Bukkit.getPlayer(targetUuid);
        Entity pig = Bukkit.getEntity(pigUuid);
        if (owner == null || target == null || pig == null || !owner.isOnline() || !target.isOnline() || !pig.isValid()) return;
        forcePacPigPassenger(owner, target, pig);
    }, Math.max(1L, delayTicks));
}

/**
 * Removes the session first, then unseats the target and clears their fall distance, ejects the
 * pig's riders and removes the pig when removePig is true. With the session already gone, the
 * dismount and vehicle-exit handlers no longer find it, so they do not cancel this dismount.
 */
void clearPigRide(UUID targetUuid, boolean removePig) {
    if (targetUuid == null) return;
    PigRideSession old = plugin.activePigRideSessions.remove(targetUuid);
    if (old == null) return;
    Player target = Bukkit.getPlayer(old.targetUuid);
    if (target != null) {
        try { target.leaveVehicle(); } catch (Throwable ignored) {}
        try { target.setFallDistance(0.0f); } catch (Throwable ignored) {}
    }
    Entity pig = Bukkit.getEntity(old.pigUuid);
    if (pig != null) {
        try { pig.eject(); } catch (Throwable ignored) {}
        if (removePig) {
            try { pig.remove(); } catch (Throwable ignored) {}
        }
    }
}

/**
 * Runs every tick from the item job. If the owner, the target or the pig is gone, the session ends
 * and the pig is removed. Otherwise the pig is re-saddled, kept invulnerable, cleared of fall
 * distance and re-leashed to the owner when needed, and the target is put back on.
 */
void updatePigRideSessions() {
    if (plugin.activePigRideSessions.isEmpty()) return;
    Iterator<Map.Entry<UUID, PigRideSession>> it = plugin.activePigRideSessions.entrySet().iterator();
    while (it.hasNext()) {
        PigRideSession session = it.next().getValue();
        if (session == null) {
            it.remove();
            continue;
        }
        Player owner = Bukkit.getPlayer(session.ownerUuid);
        Player target = Bukkit.getPlayer(session.targetUuid);
        Entity pig = Bukkit.getEntity(session.pigUuid);
        if (owner == null || target == null || pig == null || !owner.isOnline() || !target.isOnline() || !pig.isValid()) {
            // Владелец, цель или свинья пропали — закрываем сессию и убираем свинью.
            it.remove();
            try { if (pig != null) pig.remove(); } catch (Throwable ignored) {}
            continue;
        }
        try {
            if (pig instanceof Pig) {
                Pig ridePig = (Pig) pig;
                try { ridePig.setSaddle(true); } catch (Throwable ignored) {}
                try { ridePig.setInvulnerable(true); } catch (Throwable ignored) {}
                try { ridePig.setFallDistance(0.0f); } catch (Throwable ignored) {}
            } else if (pig instanceof LivingEntity) {
                try { pig.setFallDistance(0.0f); } catch (Throwable ignored) {}
            }
            if (pig instanceof LivingEntity) {
                LivingEntity le = (LivingEntity) pig;
                boolean needLeash = true;
                // needLeash starts as true, so if the check throws, the pig is re-leashed anyway.
                try { needLeash = !le.isLeashed() || !owner.equals(le.getLeashHolder()); } catch (Throwable ignored) {}
                if (needLeash) {
                    try { le.setLeashHolder(owner); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        forcePacPigPassenger(owner, target, pig);
    }
}

// Свинья для поездки не получает урона и не копит дистанцию падения.
public void onPacPigRideDamage(EntityDamageEvent e) {
    if (e == null) return;
    if (!isPacPigRideEntity(e.getEntity())) return;
    e.setCancelled(true);
    try { e.setDamage(0.0D); } catch (Throwable ignored) {}
    try { e.getEntity().setFallDistance(0.0f); } catch (Throwable ignored) {}
}

/**
 * True only for ride targets, because sessions are stored by target UUID; the owner is not
 * covered.
 */
boolean isPacPigRideTarget(UUID playerId) {
    return playerId != null && plugin.activePigRideSessions.containsKey(playerId);
}

/**
 * Linear scan matching the pig UUID; returns null for a null UUID or an unknown pig.
 */
PigRideSession pigRideSessionByPig(UUID pigUuid) {
    if (pigUuid == null) return null;
    for (PigRideSession s : plugin.activePigRideSessions.values()) {
        if (s != null && pigUuid.equals(s.pigUuid)) return s;
    }
    return null;
}

// Пока цель сидит на свинье, все её команды блокируются.
public void onPacPigRideCommand(PlayerCommandPreprocessEvent e) {
    if (e == null || e.getPlayer() == null) return;
    // Only the ride target is blocked, because isPacPigRideTarget checks the target-keyed map. The
    // owner and other players can still use commands.
    if (!isPacPigRideTarget(e.getPlayer().getUniqueId())) return;
    e.setCancelled(true);
    try { e.getPlayer().sendMessage(color(plugin.lifecycleModule.prefixed("&cПока вы на свинье, команды недоступны."))); } catch (Throwable ignored) {}
}

// EntityDismountEvent ищем рефлексией: в разных сборках он лежит в разных пакетах или отсутствует.
void registerPigDismountListenerReflective() {
    // Class names are tried in order. The first one that exists, extends Event and has both
    // getDismounted and getEntity is registered, and the method returns, so at most one listener
    // is added. If neither works, dismounts are held back only by the VehicleExitEvent handler.
    String[] candidates = new String[]{
            "org.spigotmc.event.entity.EntityDismountEvent",
            "org.bukkit.event.entity.EntityDismountEvent"
    };
    for (String cn : candidates) {
        try {
            Class<?> cls = Class.forName(cn);
            if (!Event.class.isAssignableFrom(cls)) continue;
            @SuppressWarnings("unchecked")
            Class<? extends Event> evtCls = (Class<? extends Event>) cls;
            final Method getDismounted = cls.getMethod("getDismounted");
            final Method getEntity = cls.getMethod("getEntity");
            // The executor calls both getters reflectively and passes on only Entity results. A
            // non-cancellable event becomes null, which handlePacPigDismount ignores.
            EventExecutor exec = (listener, event) -> {
                try {
                    Object dism = getDismounted.invoke(event);
                    Object pass = getEntity.invoke(event);
                    handlePacPigDismount(dism instanceof Entity ? (Entity) dism : null,
                            pass instanceof Entity ? (Entity) pass : null,
                            event instanceof Cancellable ? (Cancellable) event : null);
                } catch (Throwable ignored) {}
            };
            // Registered at HIGHEST priority with ignoreCancelled set to true, using the plugin
            // object itself as the listener.
            plugin.getServer().getPluginManager().registerEvent(evtCls, plugin, EventPriority.HIGHEST, exec, plugin, true);
            return;
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable ignored) {}
    }
}

/**
 * Cancels leaving a pig that belongs to an active session. A player passenger who is offline or
 * dead is allowed off, so quitting and dying still free the rider. A passenger that is not a
 * player is always held.
 */
void handlePacPigDismount(Entity dismounted, Entity passenger, Cancellable event) {
    if (dismounted == null || event == null) return;
    if (pigRideSessionByPig(dismounted.getUniqueId()) == null) return;
    if (passenger instanceof Player) {
        Player pp = (Player) passenger;
        if (!pp.isOnline() || pp.isDead()) return;
    }
    event.setCancelled(true);
}

/**
 * Same rule as handlePacPigDismount, applied to the vehicle-exit event for session pigs.
 */
public void onPacPigRideVehicleExit(VehicleExitEvent e) {
    if (e == null) return;
    if (pigRideSessionByPig(e.getVehicle().getUniqueId()) == null) return;
    Entity passenger = e.getExited();
    if (passenger instanceof Player) {
        Player pp = (Player) passenger;
        if (!pp.isOnline() || pp.isDead()) return;
    }
    e.setCancelled(true);
}

/**
 * Stops players from removing the lead from any ride pig.
 */
public void onPacPigRidePlayerUnleash(PlayerUnleashEntityEvent e) {
    if (e == null) return;
    if (isPacPigRideEntity(e.getEntity())) e.setCancelled(true);
}

/**
 * Reacts one tick after the unleash rather than inside the event. The pig is leashed back to the
 * session owner if that owner is online, and lead items within 4 blocks of the pig are removed.
 * The owner and pig UUIDs are captured now because the session may be gone when the delayed code
 * runs.
 */
public void onPacPigRideUnleash(EntityUnleashEvent e) {
    if (e == null) return;
    Entity ent = e.getEntity();
    if (!isPacPigRideEntity(ent)) return;
    // После отвязки возвращаем поводок владельцу и убираем выпавшие рядом поводки.
    PigRideSession session = pigRideSessionByPig(ent.getUniqueId());
    UUID ownerId = session == null ? null : session.ownerUuid;
    UUID pigId = ent.getUniqueId();
    Bukkit.getScheduler().runTask(plugin, () -> {
        try {
            Entity pig = Bukkit.getEntity(pigId);
            if (pig == null || !pig.isValid()) return;
            Player owner = ownerId == null ? null : Bukkit.getPlayer(ownerId);
            if (owner != null && owner.isOnline() && pig instanceof LivingEntity) {
                try { ((LivingEntity) pig).setLeashHolder(owner); } catch (Throwable ignored) {}
            }
            for (Entity near : pig.getNearbyEntities(4.0, 4.0, 4.0)) {
                if (near instanceof Item) {
                    try {
                        ItemStack st = ((Item) near).getItemStack();
                        if (st != null && st.getType() == Material.LEAD) near.remove();
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    });
}

/**
 * Fires an arrow from 0.65 blocks in front of the eyes along the look direction, with speed 2.7
 * and spread 0. The arrow cannot be picked up and its own damage is zeroed. It is tagged with the
 * owner UUID and the type tntbow, and primed TNT is seated on it. The cooldown timestamp is stored
 * on every shot; with cooldownMs at 0, the check lets every shot through.
 */
void spawnPacTntArrowProjectile(Player owner, int slot, ItemStack restore) {
    if (owner == null || !owner.isOnline()) return;
    long now = System.currentTimeMillis();
    long last = plugin.pacTntSnowballCooldowns.getOrDefault(owner.getUniqueId(), 0L);
    long cooldownMs = 0L;
    if (cooldownMs > 0L && now - last < cooldownMs) return;
    plugin.pacTntSnowballCooldowns.put(owner.getUniqueId(), now);
    markPacAdminPlayer(owner);

    Arrow arrow = null;
    try {
        Location eye = owner.getEyeLocation();
        Vector dir = eye.getDirection();
        // Falls back to the body's facing when the eye direction is zero-length.
        if (dir == null || dir.lengthSquared() <= 1.0E-6D) dir = owner.getLocation().getDirection();
        dir = dir.clone().normalize();
        arrow = owner.getWorld().spawnArrow(eye.clone().add(dir.clone().multiply(0.65D)), dir.clone().multiply(3.20D), 2.7f, 0.0f);
        arrow.setShooter(owner);
        try { arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED); } catch (Throwable ignored) {}
        try { arrow.setCritical(true); } catch (Throwable ignored) {}
        // Урон наносит только взрыв через applyPacExplosionDamage, сама стрела урона не наносит.
        try { arrow.setDamage(0.0D); } catch (Throwable ignored) {}

        // These two tags are what onPacTntArrowHit and explodeTntArrow read to recognise the arrow
        // and to exclude its owner from the blast.
        arrow.getPersistentDataContainer().set(pacProjectileOwnerKey(), PersistentDataType.STRING, owner.getUniqueId().toString());
        arrow.getPersistentDataContainer().set(pacProjectileTypeKey(), PersistentDataType.STRING, "tntbow");
        attachPacTntToProjectile(owner, arrow);

        try { owner.playSound(owner.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.75f, 1.60f); } catch (Throwable ignored) {}
        try {
            owner.getWorld().spawnParticle(plugin.punishModule.particleCompat("LARGE_SMOKE", "SMOKE_LARGE", "CAMPFIRE_COSY_SMOKE", "CLOUD"), arrow.getLocation(), 12, 0.12, 0.12, 0.12, 0.01);
        } catch (Throwable ignored) {}
    } catch (Throwable t) {
        // If anything fails, the half-built arrow is removed. The slot restore below still runs.
        try { if (arrow != null) arrow.remove(); } catch (Throwable ignored) {}
    }

    // The given stack is written back into the given slot one tick later, through
    // restorePacAdminItemInSlot.
    if (restore != null && slot >= 0) restorePacAdminItemInSlot(owner, slot, restore);
}

/**
 * Spawns primed TNT at the projectile with a 200-tick (10-second) fuse, zero yield and no fire,
 * and seats it on the projectile so it rides along. The pairing of projectile UUID to TNT UUID is
 * recorded so explodeTntArrow can remove the TNT on impact.
 */
void attachPacTntToProjectile(Player owner, Projectile pr) {
    if (owner == null || pr == null) return;
    try {
        TNTPrimed tnt = (TNTPrimed) owner.getWorld().spawnEntity(pr.getLocation(), plugin.punishModule.entityTypeCompat("TNT", "PRIMED_TNT"));
        tnt.setFuseTicks(200);
        tnt.setYield(0.0f);
        tnt.setIsIncendiary(false);
        pr.addPassenger(tnt);
        plugin.tntArrowPassengers.put(pr.getUniqueId(), tnt.getUniqueId());
    } catch (Throwable ignored) {}
}

/**
 * Reacts only to projectiles tagged tntbow; if reading the tag fails, nothing happens. The blast
 * point is the projectile's position at the moment of the hit.
 */
public void onPacTntArrowHit(ProjectileHitEvent e) {
    if (e == null || !(e.getEntity() instanceof Projectile)) return;
    Projectile projectile = e.getEntity();
    try {
        String type = projectile.getPersistentDataContainer().get(pacProjectileTypeKey(), PersistentDataType.STRING);
        if (!"tntbow".equals(type)) return;
    } catch (Throwable ignored) {
        return;
    }
    Location loc = resolveProjectileHitLocation(projectile);
    explodeTntArrow(projectile, loc);
}


/**
 * Returns the first 8 characters of the UUID text, which in the standard form is the first
 * dash-separated group. A null UUID gives "unknown".
 */
public String shortUuid(UUID uuid) {
    if (uuid == null) return "unknown";
    String s = uuid.toString();
    return s.length() > 8 ? s.substring(0, 8) : s;
}

/**
 * Created lazily and cached on the plugin, so later calls reuse the same key object. The other key
 * getters below follow the same pattern.
 */
NamespacedKey pacAdminItemTypeKey() {
    if (plugin.cachedPacAdminItemTypeKey == null) plugin.cachedPacAdminItemTypeKey = new NamespacedKey(plugin, "pac_admin_item_type");
    return plugin.cachedPacAdminItemTypeKey;
}

NamespacedKey pacAdminItemOwnerKey() {
    if (plugin.cachedPacAdminItemOwnerKey == null) plugin.cachedPacAdminItemOwnerKey = new NamespacedKey(plugin, "pac_admin_item_owner");
    return plugin.cachedPacAdminItemOwnerKey;
}

NamespacedKey pacProjectileOwnerKey() {
    if (plugin.cachedPacProjectileOwnerKey == null) plugin.cachedPacProjectileOwnerKey = new NamespacedKey(plugin, "pac_projectile_owner");
    return plugin.cachedPacProjectileOwnerKey;
}

NamespacedKey pacProjectileTypeKey() {
    if (plugin.cachedPacProjectileTypeKey == null) plugin.cachedPacProjectileTypeKey = new NamespacedKey(plugin, "pac_projectile_type");
    return plugin.cachedPacProjectileTypeKey;
}

NamespacedKey pacPigRideKey() {
    if (plugin.cachedPacPigRideKey == null) plugin.cachedPacPigRideKey = new NamespacedKey(plugin, "pac_pig_ride");
    return plugin.cachedPacPigRideKey;
}

NamespacedKey pacZombieKey() {
    if (plugin.cachedPacZombieKey == null) plugin.cachedPacZombieKey = new NamespacedKey(plugin, "pac_admin_zombie");
    return plugin.cachedPacZombieKey;
}

/**
 * Lowercases with the root locale, maps ё to е, and strips whitespace, underscores and hyphens.
 * Known English and Russian aliases then map to one of four canonical types. Unknown names come
 * back in their stripped form, which readPacAdminItemData rejects. For example, " Magnet_Bow "
 * becomes "magnetbow" and then "magnetsword"; "TNT snow" becomes "tntsnow" and then "tntbow". null
 * gives the empty string.
 */
public String normalizePacAdminItemName(String raw) {
    if (raw == null) return "";
    String n = raw.trim().toLowerCase(Locale.ROOT);
    n = n.replace('ё', 'е');
    n = n.replaceAll("[\\s_\\-]+", "");
    if (n.equals("magnetbow") || n.equals("magnetsword") || n.equals("magnet") || n.equals("magneticbow")
            || n.equals("magneticsword") || n.equals("bowmagnet") || n.equals("sword") || n.equals("bow")
            || n.equals("mech") || n.equals("меч") || n.equals("лук") || n.equals("магнит")
            || n.equals("магнитныйлук") || n.equals("магнитлук") || n.equals("магнитныймеч") || n.equals("магнитмеч")) {
        return "magnetsword";
    }
    if (n.equals("tntsnowball") || n.equals("snowball") || n.equals("tntsnow") || n.equals("tntbow")
            || n.equals("tnt") || n.equals("снежок") || n.equals("тнтснежок") || n.equals("tntснежок")
            || n.equals("тнтлук") || n.equals("взрывнойлук") || n.equals("динамит")) {
        return "tntbow";
    }
    if (n.equals("pigegg") || n.equals("pig") || n.equals("pigs")) {
        return "pigegg";
    }
    if (n.equals("zombieegg") || n.equals("zombie") || n.equals("zombieegg") || n.equals("зомби") || n.equals("яйцозомби") || n.equals("зомбияйцо") || n.equals("орда") || n.equals("horde")) {
        return "zombieegg";
    }
    return n;
}

/**
 * Cheap filter on the plugin's set of candidate materials, applied before any item meta is read.
 * Null stacks and AIR fail.
 */
boolean isPacAdminCandidateMaterial(ItemStack item) {
    if (item == null) return false;
    Material type;
    try { type = item.getType(); } catch (Throwable ignored) { return false; }
    return type != null && type != Material.AIR && PulsarAC.PAC_ADMIN_CANDIDATE_MATERIALS.contains(type);
}

/**
 * Tracked players are the ones updatePacMagnetBowAcquisition and sweepPacAdminItems loop over. A
 * UUID already in the set is added again with no effect.
 */
void markPacAdminPlayer(Player player) {
    if (player == null) return;
    plugin.pacAdminTrackedPlayers.add(player.getUniqueId());
}

/**
 * Stops tracking the player and clears everything tied to them: charging, any hold they own, every
 * launch they are part of, and their own saved flight value.
 */
void unmarkPacAdminPlayer(UUID playerUuid) {
    if (playerUuid == null) return;
    plugin.pacAdminTrackedPlayers.remove(playerUuid);
    clearPacMagnetBowCharging(playerUuid);
    clearMagnetSession(playerUuid);
    clearPacMagnetLaunches(playerUuid);
    restorePacMagnetFlight(playerUuid);
}

/**
 * Returns data only when the material is a candidate, the meta has both tags, the type normalises
 * to one of the four known types and the owner parses as a UUID. A bad UUID throws into the catch
 * and gives null. The type and ownership checks below all go through here, so a stack with a
 * missing or broken tag is simply not an admin item.
 */
PacAdminItemData readPacAdminItemData(ItemStack item) {
    if (!isPacAdminCandidateMaterial(item)) return null;
    ItemMeta meta;
    try { meta = item.getItemMeta(); } catch (Throwable ignored) { return null; }
    if (meta == null) return null;
    try {
        String type = meta.getPersistentDataContainer().get(pacAdminItemTypeKey(), PersistentDataType.STRING);
        String owner = meta.getPersistentDataContainer().get(pacAdminItemOwnerKey(), PersistentDataType.STRING);
        if (type == null || owner == null) return null;
        type = normalizePacAdminItemName(type);
        if (!"magnetsword".equals(type) && !"tntbow".equals(type) && !"pigegg".equals(type) && !"zombieegg".equals(type)) return null;
        return new PacAdminItemData(type, UUID.fromString(owner));
    } catch (Throwable ignored) {
        return null;
    }
}

String getPacAdminItemType(ItemStack item) {
    PacAdminItemData data = readPacAdminItemData(item);
    return data == null ? null : data.type;
}

UUID getPacAdminItemOwner(ItemStack item) {
    PacAdminItemData data = readPacAdminItemData(item);
    return data == null ? null : data.ownerUuid;
}

boolean isPacAdminItem(ItemStack item) {
    return readPacAdminItemData(item) != null;
}

/**
 * False for a null player, for a stack that is not an admin item, and for any owner UUID other
 * than the player's.
 */
boolean isPacAdminItemOwnedBy(ItemStack item, Player player) {
    if (player == null) return false;
    PacAdminItemData data = readPacAdminItemData(item);
    return data != null && player.getUniqueId().equals(data.ownerUuid);
}

/**
 * Stores the normalised type and the owner UUID as text. Both are also written into the localized
 * name when that call is available.
 */
void markPacAdminItem(ItemMeta meta, String type, UUID ownerUuid) {
    if (meta == null || ownerUuid == null) return;
    String normalized = normalizePacAdminItemName(type);
    meta.getPersistentDataContainer().set(pacAdminItemTypeKey(), PersistentDataType.STRING, normalized);
    meta.getPersistentDataContainer().set(pacAdminItemOwnerKey(), PersistentDataType.STRING, ownerUuid.toString());
    try { meta.setLocalizedName("pulsarac:admin:" + normalized + ":" + ownerUuid); } catch (Throwable ignored) {}
}

/**
 * Builds an unbreakable bow with Infinity, with attributes and enchantments hidden, bound to the
 * owner. A null owner binds it to a freshly generated random UUID rather than to any player's.
 */
public ItemStack createPacMagnetBow(Player owner) {
    ItemStack item = new ItemStack(Material.BOW);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
        meta.setDisplayName(color(plugin.lifecycleModule.animatedBrand() + " &8• &bМагнитный лук"));
        List<String> lore = new ArrayList<>();
        lore.add(color("&7Владелец: &f" + (owner == null ? "unknown" : owner.getName())));
        lore.add(color("&7Зажми ПКМ и держи игрока на прицеле."));
        lore.add(color("&7После отпускания цели отлетят на &f20 блоков&7."));
        lore.add(color("&8Предмет работает только у владельца."));
        meta.setLore(Collections.emptyList());
        // Infinity lets the single arrow added by givePacAdminItem be enough to draw the bow
        // repeatedly.
        try { meta.addEnchant(plugin.punishModule.enchantmentCompat("INFINITY", "ARROW_INFINITE"), 1, true); } catch (Throwable ignored) {}
        try { meta.setUnbreakable(true); } catch (Throwable ignored) {}
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        markPacAdminItem(meta, "magnetsword", owner == null ? UUID.randomUUID() : owner.getUniqueId());
        item.setItemMeta(meta);
    }
    return item;
}

/**
 * A single snowball carrying the tntbow type. Its use is intercepted by onPacTntSnowballUse and
 * onPacTntSnowballLaunch.
 */
public ItemStack createPacTntSnowball(Player owner) {
    ItemStack item = new ItemStack(Material.SNOWBALL, 1);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
        meta.setDisplayName(color(plugin.lifecycleModule.animatedBrand() + " &8• &cTNT-снежок"));
        List<String> lore = new ArrayList<>();
        lore.add(color("&7Владелец: &f" + (owner == null ? "unknown" : owner.getName())));
        lore.add(color("&7ПКМ: вместо снежка выпускается стрела с TNT."));
        lore.add(color("&7Ближайший игрок получает &c-5 HP&7 и теряет тотем."));
        lore.add(color("&8Предмет работает только у владельца."));
        meta.setLore(Collections.emptyList());
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        markPacAdminItem(meta, "tntbow", owner == null ? UUID.randomUUID() : owner.getUniqueId());
        item.setItemMeta(meta);
    }
    return item;
}



/**
 * A pig spawn egg carrying the pigegg type. The block-use handler cancels it so it never spawns a
 * plain pig.
 */
public ItemStack createPacPigEgg(Player owner) {
    ItemStack item = new ItemStack(Material.PIG_SPAWN_EGG, 1);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
        meta.setDisplayName(color(plugin.lifecycleModule.animatedBrand() + " &8• &fЯйцо свиньи"));
        List<String> lore = new ArrayList<>();
        lore.add(color("&7Владелец: &f" + (owner == null ? "unknown" : owner.getName())));
        lore.add(color("&7ПКМ по игроку: посадить его на свинью."));
        lore.add(color("&7Свинья держится поводком за владельцем яйца."));
        lore.add(color("&8Предмет работает только у владельца."));
        meta.setLore(Collections.emptyList());
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        markPacAdminItem(meta, "pigegg", owner == null ? UUID.randomUUID() : owner.getUniqueId());
        item.setItemMeta(meta);
    }
    return item;
}

/**
 * A zombie spawn egg carrying the zombieegg type, handled by onPacZombieEggUse and
 * onPacZombieEggBlockUse.
 */
public ItemStack createPacZombieEgg(Player owner) {
    ItemStack item = new ItemStack(Material.ZOMBIE_SPAWN_EGG, 1);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
        meta.setDisplayName(color(plugin.lifecycleModule.animatedBrand() + " &8• &2Яйцо орды"));
        List<String> lore = new ArrayList<>();
        lore.add(color("&7Владелец: &f" + (owner == null ? "unknown" : owner.getName())));
        lore.add(color("&7ПКМ по игроку: рядом появляется зомби-охотник."));
        lore.add(color("&7Зомби преследует и бьёт цель, телепортируется к ней."));
        lore.add(color("&7Живёт 10 минут. ПКМ по зомби — убрать его."));
        lore.add(color("&8Предмет работает только у владельца."));
        meta.setLore(Collections.emptyList());
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        markPacAdminItem(meta, "zombieegg", owner == null ? UUID.randomUUID() : owner.getUniqueId());
        item.setItemMeta(meta);
    }
    return item;
}

/**
 * First removes the player's own items of the same type, so giving again replaces the item instead
 * of adding a second one. Then the item is added, with one arrow for a magnet bow if the inventory
 * has none. A warning is sent if part of the item did not fit; the leftovers are not dropped.
 * Finally the item job is started.
 */
public void givePacAdminItem(Player player, ItemStack item) {
    if (player == null || item == null || item.getType() == Material.AIR) return;
    markPacAdminPlayer(player);
    String newType = getPacAdminItemType(item);
    if (newType != null) removePacAdminItemTypeFromPlayer(player, newType);
    HashMap<Integer, ItemStack> left = player.getInventory().addItem(item);
    if (isPacAdminItem(item) && "magnetsword".equals(getPacAdminItemType(item)) && !player.getInventory().contains(Material.ARROW)) {
        try { player.getInventory().addItem(new ItemStack(Material.ARROW, 1)); } catch (Throwable ignored) {}
    }
    if (left != null && !left.isEmpty()) {
        player.sendMessage(color(plugin.lifecycleModule.prefixed("&cНет свободного места: часть админ-предметов не была выдана, чтобы они не выпали на землю.")));
    }
    try { player.updateInventory(); } catch (Throwable ignored) {}
    startPacAdminItemTask();
}

/**
 * Clears each slot holding the player's own admin item of the given type. The client is refreshed
 * only when something changed.
 */
void removePacAdminItemTypeFromPlayer(Player player, String itemType) {
    if (player == null || itemType == null) return;
    PlayerInventory inv = player.getInventory();
    boolean changed = false;
    try {
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack existing = contents[i];
            if (isPacAdminItemOwnedBy(existing, player) && itemType.equals(getPacAdminItemType(existing))) {
                inv.setItem(i, null);
                changed = true;
            }
        }
    } catch (Throwable ignored) {}
    if (changed) {
        try { player.updateInventory(); } catch (Throwable ignored) {}
    }
}

/**
 * Removes the owner's hold and restores the held target's flight setting. It does not launch the
 * target.
 */
void clearMagnetSession(UUID ownerUuid) {
    if (ownerUuid == null) return;
    MagnetSession old = plugin.activeMagnetSessions.remove(ownerUuid);
    if (old != null) restorePacMagnetFlight(old.targetUuid);
}

/**
 * Removes every launch in which the player is the owner or the target, and any null entries,
 * restoring flight for each removed launch's target.
 */
void clearPacMagnetLaunches(UUID playerUuid) {
    if (playerUuid == null) return;
    Iterator<Map.Entry<UUID, MagnetLaunchSession>> it = plugin.activeMagnetLaunches.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<UUID, MagnetLaunchSession> e = it.next();
        MagnetLaunchSession s = e.getValue();
        if (s == null || playerUuid.equals(s.ownerUuid) || playerUuid.equals(s.targetUuid)) {
            it.remove();
            if (s != null) restorePacMagnetFlight(s.targetUuid);
        }
    }
}

/**
 * True while the player is held or being launched by anyone. syncPacMagnetFlightStates uses this
 * to leave their saved flight value alone.
 */
boolean isTrackedPacMagnetTarget(UUID targetUuid) {
    if (targetUuid == null) return false;
    for (MagnetSession s : plugin.activeMagnetSessions.values()) {
        if (s != null && targetUuid.equals(s.targetUuid)) return true;
    }
    for (MagnetLaunchSession s : plugin.activeMagnetLaunches.values()) {
        if (s != null && targetUuid.equals(s.targetUuid)) return true;
    }
    return false;
}

/**
 * Records a launch of 20 blocks along the owner's normalised look direction, stored by target
 * UUID, so a new launch replaces one already running for that target. Flight is allowed for the
 * target for the duration. Nothing starts if the look direction is zero-length.
 */
void startPacMagnetLaunch(Player owner, Player target) {
    if (owner == null || target == null) return;
    Vector dir = owner.getEyeLocation().getDirection();
    if (dir == null || dir.lengthSquared() <= 1.0E-6D) return;
    dir = dir.clone().normalize();
    MagnetLaunchSession session = new MagnetLaunchSession(owner.getUniqueId(), target.getUniqueId(), target.getLocation(), dir, 20.0D);
    plugin.activeMagnetLaunches.put(target.getUniqueId(), session);
    grantPacMagnetFlight(target);
}

/**
 * Removes the launch, restores the target's flight setting and plays the impact effect at the
 * given point. If no point is given, the target's position is used.
 */
void finishPacMagnetLaunch(MagnetLaunchSession session, Player target, Location effectLoc) {
    if (session != null) plugin.activeMagnetLaunches.remove(session.targetUuid);
    if (target != null) {
        restorePacMagnetFlight(target.getUniqueId());
    }
    spawnPacMagnetLaunchImpact(effectLoc == null && target != null ? target.getLocation() : effectLoc);
}

/**
 * Plays particles and a blast sound, then spawns a power-0 firework with an aqua and blue burst
 * and detonates it one tick later.
 */
void spawnPacMagnetLaunchImpact(Location loc) {
    if (loc == null || loc.getWorld() == null) return;
    try {
        loc.getWorld().spawnParticle(plugin.punishModule.particleCompat("FIREWORK", "FIREWORKS_SPARK", "HAPPY_VILLAGER"), loc, 30, 0.35, 0.35, 0.35, 0.04);
    } catch (Throwable ignored) {}
    try { loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.9f, 1.35f); } catch (Throwable ignored) {}
    try {
        Firework fw = (Firework) loc.getWorld().spawnEntity(loc, plugin.punishModule.entityTypeCompat("FIREWORK_ROCKET", "FIREWORK"));
        FireworkMeta meta = fw.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
                .withColor(Color.AQUA, Color.BLUE)
                .with(FireworkEffect.Type.BURST)
                .trail(true)
                .build());
        meta.setPower(0);
        fw.setFireworkMeta(meta);
        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, 1L);
    } catch (Throwable ignored) {}
}

/**
 * Each tick moves a launched target 3 blocks along the launch direction by teleport and adds 3 to
 * the distance travelled. The launch ends at the maximum distance, or early if a block lies within
 * the step plus 0.45. Starting from 0, the travelled distance reads 3, 6, …, 18, 21, so a 20-block
 * launch finishes on the seventh tick. Targets still flying are added to activeTargets.
 */
void updateActiveMagnetLaunches(Set<UUID> activeTargets) {
    if (plugin.activeMagnetLaunches.isEmpty()) return;
    Iterator<Map.Entry<UUID, MagnetLaunchSession>> it = plugin.activeMagnetLaunches.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<UUID, MagnetLaunchSession> e = it.next();
        MagnetLaunchSession session = e.getValue();
        if (session == null) {
            it.remove();
            continue;
        }
        Player target = Bukkit.getPlayer(session.targetUuid);
        if (target == null || !target.isOnline()) {
            it.remove();
            restorePacMagnetFlight(session.targetUuid);
            continue;
        }
        if (activeTargets != null) activeTargets.add(session.targetUuid);
        // The direction was normalised in startPacMagnetLaunch, so each step is exactly 3 blocks
        // long.
        Vector step = session.direction.clone().multiply(3.0D);
        Location next = target.getLocation().clone().add(step);
        session.traveledDistance += step.length();
        boolean finish = session.traveledDistance >= session.maxDistance;
        try {
            RayTraceResult blockTrace = target.getWorld().rayTraceBlocks(
                    target.getLocation(),
                    session.direction,
                    Math.max(0.1D, step.length() + 0.45D),
                    FluidCollisionMode.NEVER,
                    true
            );
            if (blockTrace != null && blockTrace.getHitPosition() != null) {
                // On a block hit, the target is placed 0.45 blocks short of the hit point, back
                // along the direction, and the launch finishes.
                next = blockTrace.getHitPosition().toLocation(target.getWorld()).subtract(session.direction.clone().multiply(0.45D));
                finish = true;
            }
        } catch (Throwable ignored) {}
        try { target.teleport(next, PlayerTeleportEvent.TeleportCause.PLUGIN); } catch (Throwable ignored) {}
        // After each teleport, a small velocity of 0.2 along the direction is set.
        try { target.setVelocity(session.direction.clone().multiply(0.2D)); } catch (Throwable ignored) {}
        if (finish) {
            it.remove();
            finishPacMagnetLaunch(session, target, next);
        }
    }
}

/**
 * Saves the player's allowFlight value only the first time (putIfAbsent). Repeated grants during a
 * hold and a following launch therefore keep the original value. Flight is then allowed, but
 * flying itself is turned off.
 */
void grantPacMagnetFlight(Player player) {
    if (player == null) return;
    UUID id = player.getUniqueId();
    plugin.pacMagnetFlightStates.putIfAbsent(id, player.getAllowFlight());
    try { player.setAllowFlight(true); } catch (Throwable ignored) {}
    try { player.setFlying(false); } catch (Throwable ignored) {}
}

/**
 * Restores and forgets the saved value; with no saved value, nothing happens. An offline player
 * loses the saved entry without their setting being changed.
 */
void restorePacMagnetFlight(UUID targetUuid) {
    if (targetUuid == null) return;
    Boolean old = plugin.pacMagnetFlightStates.remove(targetUuid);
    if (old == null) return;
    Player player = Bukkit.getPlayer(targetUuid);
    if (player != null && player.isOnline()) {
        try { player.setAllowFlight(old); } catch (Throwable ignored) {}
    }
}

/**
 * Restores flight for each saved player who is neither in activeTargets nor in any hold or launch
 * session. This catches saved values left behind by sessions that ended without restoring them.
 */
void syncPacMagnetFlightStates(Set<UUID> activeTargets) {
    if (activeTargets == null) activeTargets = Collections.emptySet();
    for (UUID id : new ArrayList<>(plugin.pacMagnetFlightStates.keySet())) {
        if (!activeTargets.contains(id) && !isTrackedPacMagnetTarget(id)) restorePacMagnetFlight(id);
    }
}

/**
 * True only when the main hand holds a magnet item bound to this player. Any error reading the
 * inventory gives false.
 */
boolean isPacMagnetBowActive(Player owner) {
    if (owner == null) return false;
    try {
        ItemStack hand = owner.getInventory().getItemInMainHand();
        return isPacAdminItemOwnedBy(hand, owner) && "magnetsword".equals(getPacAdminItemType(hand));
    } catch (Throwable ignored) {
        return false;
    }
}

/**
 * Opens a 15-second charging window from now, replacing any earlier deadline.
 */
void markPacMagnetBowCharging(Player owner) {
    if (owner == null) return;
    plugin.pacMagnetBowChargingUntilMs.put(owner.getUniqueId(), System.currentTimeMillis() + 15000L);
}

void clearPacMagnetBowCharging(UUID ownerUuid) {
    if (ownerUuid != null) plugin.pacMagnetBowChargingUntilMs.remove(ownerUuid);
}

/**
 * The 15-second window set on right-click counts first. Once it has expired, it is deleted and the
 * answer falls back to whether the player is using an item, read reflectively by the combat
 * module. For example, a right-click at 0 s keeps this true until 15 s even after the bow is
 * released, unless the window is cleared earlier, as the shoot handler does.
 */
boolean isPacMagnetBowCharging(Player owner) {
    if (owner == null || !isPacMagnetBowActive(owner)) return false;
    UUID id = owner.getUniqueId();
    long now = System.currentTimeMillis();
    Long manualUntil = plugin.pacMagnetBowChargingUntilMs.get(id);
    if (manualUntil != null) {
        if (manualUntil >= now) return true;
        plugin.pacMagnetBowChargingUntilMs.remove(id);
    }
    return plugin.combatModule.isPlayerUsingItemReflective(owner);
}

/**
 * Runs every tick over tracked players. Offline players lose their charging window; players not
 * holding their magnet bow lose both the window and their hold. A charging player without a hold
 * gets a fresh attempt to grab a target each tick.
 */
void updatePacMagnetBowAcquisition() {
    if (plugin.pacAdminTrackedPlayers.isEmpty()) return;
    for (UUID id : new ArrayList<>(plugin.pacAdminTrackedPlayers)) {
        Player owner = Bukkit.getPlayer(id);
        if (owner == null || !owner.isOnline()) {
            clearPacMagnetBowCharging(id);
            continue;
        }
        if (!isPacMagnetBowActive(owner)) {
            clearPacMagnetBowCharging(id);
            clearMagnetSession(id);
            continue;
        }
        if (!isPacMagnetBowCharging(owner)) continue;
        if (plugin.activeMagnetSessions.containsKey(id)) continue;
        tryAcquirePacMagnetSession(owner);
    }
}

/**
 * Grabs the player nearest along the crosshair within 100 blocks and stores a hold for the owner,
 * replacing any existing hold. The follow distance is fixed at grab time: the eye-to-feet
 * distance, passed through PulsarCombatModule.clamp with bounds 2.25 and 100.
 */
void tryAcquirePacMagnetSession(Player owner) {
    if (owner == null || !owner.isOnline() || !isPacMagnetBowActive(owner)) return;
    Player target = findPacTargetPlayer(owner, 100.0D);
    if (target == null || target.getUniqueId().equals(owner.getUniqueId())) return;
    double dist = owner.getEyeLocation().distance(target.getLocation());
    dist = PulsarCombatModule.clamp(dist, 2.25D, 100.0D);
    plugin.activeMagnetSessions.put(owner.getUniqueId(), new MagnetSession(owner.getUniqueId(), target.getUniqueId(), dist));
    grantPacMagnetFlight(target);
    try { owner.playSound(owner.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.45f, 1.70f); } catch (Throwable ignored) {}
}

/**
 * Casts the look ray against each other player's bounding box in the owner's world, and returns
 * the one whose hit point is closest to the eyes within maxDistance. Only player boxes are tested,
 * not blocks. bestDistance starts above maxDistance, so the first hit always becomes the current
 * best.
 */
Player findPacTargetPlayer(Player owner, double maxDistance) {
    if (owner == null || maxDistance <= 0.0D || owner.getWorld() == null) return null;
    Location eye = owner.getEyeLocation();
    Vector dir = eye.getDirection();
    if (dir == null || dir.lengthSquared() <= 1.0E-6D) return null;
    dir = dir.clone().normalize();
    Vector start = eye.toVector();
    Player best = null;
    double bestDistance = maxDistance + 1.0D;

    for (Player candidate : owner.getWorld().getPlayers()) {
        if (candidate == null || !candidate.isOnline() || candidate.getUniqueId().equals(owner.getUniqueId())) continue;
        try {
            BoundingBox box = candidate.getBoundingBox();
            if (box == null) continue;
            // expand grows each side by 0.85, so a box 0.6 wide becomes 2.3 wide, which makes
            // aiming easier.
            box = box.clone().expand(0.85D, 0.85D, 0.85D);
            RayTraceResult hit = box.rayTrace(start, dir, maxDistance);
            if (hit == null || hit.getHitPosition() == null) continue;
            double distance = start.distance(hit.getHitPosition());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        } catch (Throwable ignored) {}
    }
    return best;
}

/**
 * First traces entities along the look ray with a raysize of 1.15, matching only the target. On a
 * hit, the target is hidden only if a block lies before it. If the entity trace misses or throws,
 * the ray is instead tested against the target's box grown by 0.65 sideways and 0.40 vertically,
 * with no block check. The trace length is at least 2, and players in different worlds never count
 * as aimed.
 */
boolean isPacTargetStillAimed(Player owner, Player target, double maxDistance) {
    if (owner == null || target == null || !owner.isOnline() || !target.isOnline()) return false;
    if (!Objects.equals(owner.getWorld(), target.getWorld())) return false;
    Location eye = owner.getEyeLocation();
    Vector dir = eye.getDirection();
    if (dir == null || dir.lengthSquared() <= 1.0E-6D) return false;
    dir = dir.clone().normalize();
    double traceDistance = Math.max(2.0D, maxDistance);

    try {
        RayTraceResult entityTrace = owner.getWorld().rayTraceEntities(
                eye,
                dir,
                traceDistance,
                1.15D,
                entity -> entity instanceof Player && entity.getUniqueId().equals(target.getUniqueId())
        );
        if (entityTrace != null && entityTrace.getHitEntity() != null) {
            double hitDistance = traceDistance;
            try {
                if (entityTrace.getHitPosition() != null) {
                    hitDistance = eye.toVector().distance(entityTrace.getHitPosition());
                } else {
                    hitDistance = eye.distance(target.getLocation());
                }
            } catch (Throwable ignored) {}
            try {
                RayTraceResult blockTrace = owner.getWorld().rayTraceBlocks(eye, dir, Math.max(0.1D, hitDistance), FluidCollisionMode.NEVER, true);
                if (blockTrace == null || blockTrace.getHitPosition() == null) return true;
                double blockDistance = eye.toVector().distance(blockTrace.getHitPosition());
                // A block hides the target only when it is more than 0.05 closer than the target's
                // hit point.
                return !(blockDistance + 0.05D < hitDistance);
            } catch (Throwable ignored) {
                return true;
            }
        }
    } catch (Throwable ignored) {}

    // Запасной вариант: проверяем пересечение луча с расширенным хитбоксом цели.
    try {
        BoundingBox box = target.getBoundingBox();
        if (box == null) return false;
        box = box.clone().expand(0.65D, 0.40D, 0.65D);
        RayTraceResult bbTrace = box.rayTrace(eye.toVector(), dir, traceDistance);
        return bbTrace != null;
    } catch (Throwable ignored) {
        return false;
    }
}

/**
 * For each hold, in order: end it, clearing charging and restoring flight, if either player is
 * gone, they are in different worlds, or the owner no longer holds the magnet bow. Launch the
 * target once charging has stopped. Otherwise teleport the target to the follow distance along the
 * owner's look direction. Afterwards, flight values of players no longer held are restored.
 */
void updateActiveMagnetSessions() {
    if (plugin.activeMagnetSessions.isEmpty()) return;
    Iterator<Map.Entry<UUID, MagnetSession>> it = plugin.activeMagnetSessions.entrySet().iterator();
    Set<UUID> activeTargets = new HashSet<>();
    while (it.hasNext()) {
        Map.Entry<UUID, MagnetSession> e = it.next();
        MagnetSession session = e.getValue();
        if (session == null) {
            it.remove();
            continue;
        }
        Player owner = Bukkit.getPlayer(session.ownerUuid);
        Player target = Bukkit.getPlayer(session.targetUuid);
        if (owner == null || target == null || !owner.isOnline() || !target.isOnline() || !Objects.equals(owner.getWorld(), target.getWorld()) || !isPacMagnetBowActive(owner)) {
            it.remove();
            clearPacMagnetBowCharging(session.ownerUuid);
            restorePacMagnetFlight(session.targetUuid);
            continue;
        }
        if (!isPacMagnetBowCharging(owner)) {
            // Отпустил ПКМ — цель отлетает по направлению взгляда владельца.
            it.remove();
            clearPacMagnetBowCharging(session.ownerUuid);
            startPacMagnetLaunch(owner, target);
            continue;
        }
        session.offAimTicks = 0;
        activeTargets.add(session.targetUuid);
        grantPacMagnetFlight(target);
        Location eye = owner.getEyeLocation();
        Vector dir = eye.getDirection();
        if (dir == null || dir.lengthSquared() <= 1.0E-6D) continue;
        dir = dir.clone().normalize();
        double follow = PulsarCombatModule.clamp(session.followDistance, 2.25D, 100.0D);
        // The target's feet are placed on the look ray. For example, eyes at (0, 65, 0) looking
        // along +X with a follow distance of 5 put the target at (5, 65, 0), keeping the target's
        // own yaw and pitch.
        Location desired = eye.clone().add(dir.clone().multiply(follow));
        desired.setYaw(target.getLocation().getYaw());
        desired.setPitch(target.getLocation().getPitch());
        try { target.teleport(desired, PlayerTeleportEvent.TeleportCause.PLUGIN); } catch (Throwable ignored) {}
        try { target.setVelocity(new Vector(0, 0, 0)); } catch (Throwable ignored) {}
        try { target.setFallDistance(0.0f); } catch (Throwable ignored) {}
        // Velocity and fall distance are zeroed each tick, and at least 2 ticks of damage immunity
        // are kept while the target is held.
        try { target.setNoDamageTicks(Math.max(target.getNoDamageTicks(), 2)); } catch (Throwable ignored) {}
    }
    syncPacMagnetFlightStates(activeTargets);
}

/**
 * Writes the stack into the slot on the next tick, then refreshes the client; any failure is
 * ignored.
 */
void restorePacAdminItemInSlot(Player player, int slot, ItemStack item) {
    if (player == null || item == null) return;
    Bukkit.getScheduler().runTask(plugin, () -> {
        try {
            player.getInventory().setItem(slot, item);
            player.updateInventory();
        } catch (Throwable ignored) {}
    });
}

/**
 * Scans the inventory contents, then the off hand separately, and removes admin items bound to any
 * other owner. The client is refreshed only if something was removed.
 */
void removePacAdminItemsFromPlayer(Player player) {
    if (player == null) return;
    PlayerInventory inv = player.getInventory();
    boolean changed = false;
    try {
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Удаляем только админ-предметы, привязанные к другому владельцу.
            if (isPacAdminItem(item) && !isPacAdminItemOwnedBy(item, player)) {
                inv.setItem(i, null);
                changed = true;
            }
        }
        ItemStack off = inv.getItemInOffHand();
        if (isPacAdminItem(off) && !isPacAdminItemOwnedBy(off, player)) {
            inv.setItemInOffHand(null);
            changed = true;
        }
        if (changed) player.updateInventory();
    } catch (Throwable ignored) {}
}

/**
 * True if any slot or the off hand holds an admin item of any owner, not just the player's own.
 */
boolean playerHasTrackedPacAdminItems(Player player) {
    if (player == null) return false;
    try {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isPacAdminItem(item)) return true;
        }
        return isPacAdminItem(player.getInventory().getItemInOffHand());
    } catch (Throwable ignored) {
        return false;
    }
}

/**
 * Removes every admin item regardless of owner and returns the number of stacks removed; each
 * stack counts once, whatever its amount. The client is refreshed only when something was removed.
 */
int clearPacAdminItemsFromPlayer(Player player) {
    if (player == null) return 0;
    int removed = 0;
    PlayerInventory inv = player.getInventory();
    try {
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (isPacAdminItem(contents[i])) {
                inv.setItem(i, null);
                removed++;
            }
        }
        ItemStack off = inv.getItemInOffHand();
        if (isPacAdminItem(off)) {
            inv.setItemInOffHand(null);
            removed++;
        }
        if (removed > 0) player.updateInventory();
    } catch (Throwable ignored) {}
    return removed;
}

/**
 * Runs every 40 ticks from the item job. Offline players are untracked with full magnet cleanup.
 * Online players lose foreign items and stop being tracked once they carry no admin items at all.
 */
void sweepPacAdminItems() {
    if (plugin.pacAdminTrackedPlayers.isEmpty()) return;
    for (UUID id : new ArrayList<>(plugin.pacAdminTrackedPlayers)) {
        Player p = Bukkit.getPlayer(id);
        if (p == null || !p.isOnline()) {
            unmarkPacAdminPlayer(id);
            continue;
        }
        removePacAdminItemsFromPlayer(p);
        if (!playerHasTrackedPacAdminItems(p)) plugin.pacAdminTrackedPlayers.remove(id);
    }
}

/**
 * Starts at most one repeating job, every tick. It runs grabbing, holds, launches and pig rides,
 * and the inventory sweep every 40th run. Grabbing runs before the hold update, so a new hold is
 * positioned on the same tick it is made. The job stops itself once no tracked players or sessions
 * remain. Errors are logged as a warning and the job keeps running.
 */
void startPacAdminItemTask() {
    if (plugin.pacAdminItemSweepTask != null) return;
    plugin.pacAdminItemSweepTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
        try {
            updatePacMagnetBowAcquisition();
            updateActiveMagnetSessions();
            Set<UUID> launchTargets = new HashSet<>();
            updateActiveMagnetLaunches(launchTargets);
            updatePigRideSessions();
            // The counter lives on the plugin. At one run per tick, 40 runs is two seconds at the
            // normal 20 ticks per second.
            plugin.pacAdminInventorySweepTicker++;
            if (plugin.pacAdminInventorySweepTicker >= 40) {
                plugin.pacAdminInventorySweepTicker = 0;
                sweepPacAdminItems();
            }
            if (plugin.pacAdminTrackedPlayers.isEmpty() && plugin.activeMagnetSessions.isEmpty() && plugin.activeMagnetLaunches.isEmpty() && plugin.activePigRideSessions.isEmpty()) {
                stopPacAdminItemTask();
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("PAC admin item task error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }, 1L, 1L);
}

void stopPacAdminItemTask() {
    if (plugin.pacAdminItemSweepTask != null) {
        try { plugin.pacAdminItemSweepTask.cancel(); } catch (Throwable ignored) {}
        plugin.pacAdminItemSweepTask = null;
    }
}

Location resolveProjectileHitLocation(Projectile projectile) {
    return projectile == null ? null : projectile.getLocation();
}

Player findNearestPlayer(Location center, double radius) {
    return findNearestPlayer(center, radius, null);
}

/**
 * Finds the nearest player in the centre's world within radius, comparing squared distances and
 * optionally skipping one UUID. best starts at radius squared and the test is <=, so a player
 * exactly at the radius counts, and ties go to the later player in the list. For example, radius
 * 20 gives a starting best of 400; players at 10 blocks (100) and 15 blocks (225) leave the
 * 10-block one chosen.
 */
Player findNearestPlayer(Location center, double radius, UUID excludedUuid) {
    if (center == null || center.getWorld() == null || radius <= 0.0D) return null;
    double best = radius * radius;
    Player bestPlayer = null;
    for (Player p : center.getWorld().getPlayers()) {
        if (p == null || !p.isOnline()) continue;
        if (excludedUuid != null && excludedUuid.equals(p.getUniqueId())) continue;
        double d;
        try {
            d = p.getLocation().distanceSquared(center);
        } catch (Throwable ignored) {
            continue;
        }
        if (d <= best) {
            best = d;
            bestPlayer = p;
        }
    }
    return bestPlayer;
}

/**
 * Plays only the totem resurrection animation; no item is used and no effect is applied.
 */
void triggerForcedTotem(Player player) {
    if (player == null) return;
    try { player.playEffect(EntityEffect.TOTEM_RESURRECT); } catch (Throwable ignored) {}
}

/**
 * True for the totem material, for any material whose name contains TOTEM, or for any item whose
 * colour-stripped, lowercased display name contains "totem" or the Russian word for talisman.
 */
boolean isTotemOrTalismanItem(ItemStack item) {
    if (item == null) return false;
    try {
        Material type = item.getType();
        if (type == Material.TOTEM_OF_UNDYING) return true;
        if (type != null && type.name().toUpperCase(Locale.ROOT).contains("TOTEM")) return true;
    } catch (Throwable ignored) {}
    try {
        ItemMeta meta = item.getItemMeta();
        String name = meta == null ? null : meta.getDisplayName();
        if (name == null) return false;
        String low = ChatColor.stripColor(name).toLowerCase(Locale.ROOT);
        return low.contains("талисман") || low.contains("totem");
    } catch (Throwable ignored) {}
    return false;
}

/**
 * Checks the off hand first, then slots 0 up to the inventory size. One item is taken from the
 * first match, by shrinking the stack or clearing the slot when it held a single item. Returns
 * whether anything was taken.
 */
boolean consumeTotemFromInventory(Player player) {
    if (player == null) return false;
    PlayerInventory inv = player.getInventory();
    ItemStack offhand = inv.getItemInOffHand();
    if (isTotemOrTalismanItem(offhand)) {
        if (offhand.getAmount() > 1) offhand.setAmount(offhand.getAmount() - 1);
        else inv.setItemInOffHand(null);
        player.updateInventory();
        return true;
    }
    for (int slot = 0; slot < inv.getSize(); slot++) {
        ItemStack stack = inv.getItem(slot);
        if (!isTotemOrTalismanItem(stack)) continue;
        if (stack.getAmount() > 1) stack.setAmount(stack.getAmount() - 1);
        else inv.setItem(slot, null);
        player.updateInventory();
        return true;
    }
    return false;
}

void applyForcedTotemEffects(Player player) {
    if (player == null) return;
    try { player.setFireTicks(0); } catch (Throwable ignored) {}
    try { player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 20 * 45, 1, true, true, true)); } catch (Throwable ignored) {}
    try { player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 20 * 50, 1, true, true, true)); } catch (Throwable ignored) {}
    try { player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 20 * 40, 0, true, true, true)); } catch (Throwable ignored) {}
}

/**
 * Runs in order: take one totem, play the animation, apply the effects. Without a totem, nothing
 * happens and false is returned.
 */
boolean triggerForcedTotemIfPresent(Player player) {
    if (player == null) return false;
    if (!consumeTotemFromInventory(player)) return false;
    triggerForcedTotem(player);
    applyForcedTotemEffects(player);
    return true;
}

// Забирает один тотем у игрока с анимацией тотема и звуком поломки, без эффектов спасения.
boolean breakTotemIfPresent(Player player) {
    if (player == null) return false;
    if (!consumeTotemFromInventory(player)) return false;
    triggerForcedTotem(player);
    try { player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.80f, 0.65f); } catch (Throwable ignored) {}
    return true;
}

/**
 * New health is current health minus the damage, floored at 1 when keepAlive is set, otherwise at
 * 0. For example, 4 health with 5 damage and keepAlive gives 1, and 20 health gives 15.
 * noDamageTicks is reset and an ENTITY_EXPLOSION damage cause is recorded before the health is
 * set, so anything reading the last damage cause sees an explosion.
 */
void applyPacExplosionDamage(Player player, double damageHp, boolean keepAlive) {
    if (player == null || damageHp <= 0.0D) return;
    double damage = Math.max(0.0D, damageHp);
    double current = Math.max(0.0D, player.getHealth());
    double minHealth = keepAlive ? 1.0D : 0.0D;
    double next = Math.max(minHealth, current - damage);
    // Урон выставляется напрямую через здоровье, минуя обычную обработку урона.
    try { player.setNoDamageTicks(0); } catch (Throwable ignored) {}
    try { player.setLastDamageCause(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, damage)); } catch (Throwable ignored) {}
    try { player.setHealth(next); } catch (Throwable ignored) {}
}

/**
 * Reads the owner from the projectile's tag and removes the TNT recorded for this projectile. It
 * then plays lightning, particles and sounds and creates a power-0 explosion that sets no fire and
 * breaks no blocks. The nearest player within 20 blocks, other than the owner, loses one totem,
 * takes 5 health (never dropping below 1) and is knocked away. Finally the projectile is removed.
 */
void explodeTntArrow(Projectile projectile, Location loc) {
    if (loc == null && projectile != null) loc = projectile.getLocation();
    if (loc == null || loc.getWorld() == null) return;
    UUID ownerUuid = null;
    try {
        String owner = projectile == null ? null : projectile.getPersistentDataContainer().get(pacProjectileOwnerKey(), PersistentDataType.STRING);
        if (owner != null && !owner.trim().isEmpty()) ownerUuid = UUID.fromString(owner);
    } catch (Throwable ignored) {}

    try {
        UUID passengerId = projectile == null ? null : plugin.tntArrowPassengers.remove(projectile.getUniqueId());
        if (passengerId != null) {
            Entity passenger = Bukkit.getEntity(passengerId);
            if (passenger != null) passenger.remove();
        }
    } catch (Throwable ignored) {}

    World w = loc.getWorld();
    try { w.strikeLightningEffect(loc); } catch (Throwable ignored) {}
    try { w.spawnParticle(plugin.punishModule.particleCompat("EXPLOSION", "EXPLOSION_LARGE", "POOF"), loc, 3, 0.35, 0.35, 0.35, 0.0); } catch (Throwable ignored) {}
    try { w.spawnParticle(plugin.punishModule.particleCompat("LARGE_SMOKE", "SMOKE_LARGE", "CAMPFIRE_COSY_SMOKE", "CLOUD"), loc, 34, 0.70, 0.45, 0.70, 0.04); } catch (Throwable ignored) {}
    try { w.spawnParticle(plugin.punishModule.particleCompat("FLAME"), loc, 28, 0.65, 0.45, 0.65, 0.04); } catch (Throwable ignored) {}
    try { w.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 1.0f, 0.75f); } catch (Throwable ignored) {}
    try { w.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.95f, 1.0f); } catch (Throwable ignored) {}
    try { w.createExplosion(loc.getX(), loc.getY(), loc.getZ(), 0.0f, false, false); } catch (Throwable ignored) {}

    Player nearest = findNearestPlayer(loc, 20.0D, ownerUuid);
    if (nearest != null) {
        breakTotemIfPresent(nearest);
        applyPacExplosionDamage(nearest, 5.0D, true);
        try {
            Vector kb = nearest.getLocation().toVector().subtract(loc.toVector());
            // A player standing at the blast centre is pushed straight up instead of along a
            // near-zero vector.
            if (kb.lengthSquared() < 0.01D) kb = new Vector(0, 1, 0);
            // The direction is normalised, scaled to 1.1, and its Y is then replaced by a fixed
            // 0.55. Any vertical part of the offset therefore shortens the horizontal push.
            kb.normalize().multiply(1.1D).setY(0.55D);
            nearest.setVelocity(kb);
        } catch (Throwable ignored) {}
    }
    try { if (projectile != null) projectile.remove(); } catch (Throwable ignored) {}
}

/**
 * Non-admin stacks are never restricted. An admin stack is restricted when there is no player or
 * when the player is not its owner.
 */
boolean isRestrictedPacAdminItemMove(ItemStack item, Player player) {
    if (!isPacAdminItem(item)) return false;
    return player == null || !isPacAdminItemOwnedBy(item, player);
}

}
