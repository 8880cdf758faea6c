/*
 * Runs a player's punishment: it picks an animation profile, turns command templates into
 * scheduled commands, and can throw the inventory out as items that fly by physics or along
 * scripted paths with particle trails. startPunishSequence chooses between the animated path
 * handed to plugin.beginPunishSequence and executePunishWithoutAnimation, and the unanimated and
 * offline paths end in dispatchPunishCommandsNow. Many drawing and sound methods read plugin-wide
 * fields, so the profile-taking wrappers first call applyPunishProfileLegacy to copy a profile
 * into those fields and then call the field-reading version. Repeating effects are one-tick
 * BukkitRunnable timers that cancel themselves when their item becomes invalid or their time ends.
 */
package pulsar.pulsar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import pulsar.pulsar.punish.PendingPunishDeathDrop;
import pulsar.pulsar.punish.ProtectedInventoryState;
import pulsar.pulsar.punish.PunishAnimationProfile;
import pulsar.pulsar.punish.PunishDropPoint;
import pulsar.pulsar.punish.PunishInventoryDropProfile;

/**
 * Holds no state of its own beyond the plugin reference: the maps, selector values and effect
 * settings it uses are fields of the PulsarAC instance passed to the constructor, and every
 * scheduled task it creates is registered to that plugin.
 */
final class PulsarPunishModule {
    final PulsarAC plugin;

    PulsarPunishModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

/**
 * Returns null for both a null stack and an AIR stack, so callers can treat empty slots the same
 * way. If the type check throws, the stack is still cloned; if clone itself throws, the same
 * instance is returned instead of a copy, so in that case the result shares state with the input.
 */
public static ItemStack cloneItemSafe(ItemStack s) {
        if (s == null) return null;
        try {
            if (s.getType() == Material.AIR) return null;
        } catch (Throwable ignored) {}
        try {
            return s.clone();
        } catch (Throwable ignored) {
            return s;
        }
    }

/**
 * Never returns null: a null array becomes a zero-length array, otherwise the result has the same
 * length and each slot goes through cloneItemSafe. Slot positions are kept, e.g. [sword, AIR,
 * null] gives [copy of sword, null, null], which matters when the array is later restored slot by
 * slot.
 */
public static ItemStack[] cloneItemArraySafe(ItemStack[] arr) {
        if (arr == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[arr.length];
        for (int i = 0; i < arr.length; i++) out[i] = cloneItemSafe(arr[i]);
        return out;
    }

/**
 * Stores a PendingPunishDeathDrop for the player in plugin.pendingPunishDeathDrops, keyed by UUID,
 * before trying to kill them. The kill tries setHealth(0) first and falls back to a very large
 * damage call; only when both throw is the entry removed again and false returned, so no entry is
 * left behind for a player who did not die. Null or offline players are rejected before anything
 * is stored.
 */
boolean startPunishDeathDrop(Player player, Location sceneOrigin, Location finishLocation, ItemStack[] inv, ItemStack[] armor, ItemStack offhand, PunishAnimationProfile profile) {
        if (player == null || !player.isOnline()) return false;
        final UUID playerUuid = player.getUniqueId();
        PendingPunishDeathDrop pending = new PendingPunishDeathDrop(playerUuid, player.getWorld(), sceneOrigin, finishLocation, inv, armor, offhand, profile);
        plugin.pendingPunishDeathDrops.put(playerUuid, pending);
        boolean killTriggered = false;
        // Movement, fall, fire and invulnerability state are cleared first, each in its own try so
        // a failing setter does not skip the others; zero no-damage ticks keeps the damage
        // fallback from being ignored during a hit cooldown.
        try { player.setVelocity(new org.bukkit.util.Vector(0, 0, 0)); } catch (Throwable ignored) {}
        try { player.setFallDistance(0.0f); } catch (Throwable ignored) {}
        try { player.setFireTicks(0); } catch (Throwable ignored) {}
        try { player.setNoDamageTicks(0); } catch (Throwable ignored) {}
        try {
            player.setHealth(0.0D);
            killTriggered = true;
        } catch (Throwable ignored) {}
        // Reached only when setHealth threw; the damage amount is far above normal health values,
        // so a successful call counts as a kill.
        if (!killTriggered) {
            try {
                player.damage(1000000D);
                killTriggered = true;
            } catch (Throwable ignored) {}
        }
        if (!killTriggered) {
            plugin.pendingPunishDeathDrops.remove(playerUuid);
            return false;
        }
        return true;
    }

/**
 * Looks the player up by UUID, so callers need only the id, and does nothing when they are
 * offline. Storage, armor and off-hand are emptied in separate steps, armor by writing an all-null
 * array of the current armor length, and updateInventory resends the emptied inventory to the
 * client.
 */
void clearPlayerInventoryAfterDrop(UUID playerUuid) {
    if (playerUuid == null) return;
    try {
        Player p = Bukkit.getPlayer(playerUuid);
        if (p == null || !p.isOnline()) return;
        try { p.getInventory().clear(); } catch (Throwable ignored) {}
        try { p.getInventory().setArmorContents(new ItemStack[p.getInventory().getArmorContents().length]); } catch (Throwable ignored) {}
        try { p.getInventory().setItemInOffHand(new ItemStack(Material.AIR)); } catch (Throwable ignored) {}
        try { p.updateInventory(); } catch (Throwable ignored) {}
    } catch (Throwable ignored) {}
}

  void armNoDropInventoryProtection(Player player, long protectMs, String reason) { }

  /**
   * Copies the storage slots, armor and off-hand through the clone helpers, then the held slot and
   * experience values; each getter is isolated so a failure leaves its default of 0 and the rest
   * still load. Negative readings are clamped to 0, and the expiry time and reason are stored as
   * given.
   */
  ProtectedInventoryState captureProtectedInventoryState(Player player, long expiresAtMs, String reason) {
      UUID playerUuid = player.getUniqueId();
      ItemStack[] inv = cloneItemArraySafe(player.getInventory().getStorageContents());
      ItemStack[] armor = cloneItemArraySafe(player.getInventory().getArmorContents());
      ItemStack offhand = null;
      try { offhand = cloneItemSafe(player.getInventory().getItemInOffHand()); } catch (Throwable ignored) {}
      int heldSlot = 0;
      try { heldSlot = Math.max(0, player.getInventory().getHeldItemSlot()); } catch (Throwable ignored) {}
      int level = 0;
      float exp = 0.0f;
      int totalExp = 0;
      try { level = Math.max(0, player.getLevel()); } catch (Throwable ignored) {}
      try { exp = Math.max(0.0f, player.getExp()); } catch (Throwable ignored) {}
      try { totalExp = Math.max(0, player.getTotalExperience()); } catch (Throwable ignored) {}
      return new ProtectedInventoryState(playerUuid, inv, armor, offhand, heldSlot, level, exp, totalExp, expiresAtMs, reason);
  }

  /**
   * Removes the entry before checking it, so each protection can be consumed once: an expired
   * entry is discarded and null returned, and a live one goes to this caller and is gone for the
   * next. Expiry is judged against the now value passed in.
   */
  ProtectedInventoryState consumeActiveNoDropProtection(UUID playerUuid, long now) {
      if (playerUuid == null) return null;
      ProtectedInventoryState state = plugin.activeNoDropProtections.remove(playerUuid);
      if (state == null) return null;
      if (state.isExpired(now)) return null;
      return state;
  }

  void storePendingProtectedInventoryRestore(ProtectedInventoryState state) { }

  ProtectedInventoryState getPendingProtectedInventoryRestore(UUID playerUuid, long now) { return null; }
  ProtectedInventoryState removePendingProtectedInventoryRestore(UUID playerUuid) { return null; }

  void scheduleProtectedInventoryRestore(Player player, long baseDelayTicks) { }

  void applyPendingProtectedInventoryRestore(UUID playerUuid, boolean finalizeRestore) { }

  void loadPendingProtectedInventoryRestores() { plugin.pendingProtectedInventoryRestores.clear(); }

  void savePendingProtectedInventoryRestoresNow() { plugin.pendingProtectedInventoryRestores.clear(); }

  void requestPendingProtectedInventoryRestoresSave() { plugin.pendingProtectedInventoryRestores.clear(); }

  /**
   * Writes one state under fixed keys; the player's UUID is not written, so
   * deserializeProtectedInventoryState takes it as a parameter. Item arrays go through
   * itemArrayToList, which keeps null entries so slot positions survive the round trip, and an AIR
   * off-hand is stored as null.
   */
  void serializeProtectedInventoryState(ConfigurationSection section, ProtectedInventoryState state) {
      if (section == null || state == null) return;
      section.set("reason", state.reason);
      section.set("expiresAtMs", state.expiresAtMs);
      section.set("heldItemSlot", state.heldItemSlot);
      section.set("level", state.level);
      section.set("exp", state.exp);
      section.set("totalExperience", state.totalExperience);
      section.set("inventory", itemArrayToList(state.invContents));
      section.set("armor", itemArrayToList(state.armorContents));
      section.set("offhand", cloneItemSafe(state.offhand));
  }

  /**
   * Reads the keys written by serializeProtectedInventoryState with defaults for missing ones:
   * slot, level and total experience are clamped to at least 0, expiresAtMs defaults to 0 and
   * reason to "restart-restore". The UUID comes only from fallbackUuid, and a null one makes the
   * whole result null. Missing item lists become empty arrays, not null.
   */
  ProtectedInventoryState deserializeProtectedInventoryState(ConfigurationSection section, UUID fallbackUuid) {
      if (section == null || fallbackUuid == null) return null;
      ItemStack[] invContents = itemListToArray(section.getList("inventory"));
      ItemStack[] armorContents = itemListToArray(section.getList("armor"));
      ItemStack offhand = cloneItemSafe(section.getItemStack("offhand"));
      int heldItemSlot = Math.max(0, section.getInt("heldItemSlot", 0));
      int level = Math.max(0, section.getInt("level", 0));
      // Experience progress is kept inside 0..1: a stored 1.4 loads as 1.0 and -0.2 as 0.0.
      float exp = (float) Math.max(0.0D, Math.min(1.0D, section.getDouble("exp", 0.0D)));
      int totalExperience = Math.max(0, section.getInt("totalExperience", 0));
      long expiresAtMs = section.getLong("expiresAtMs", 0L);
      String reason = section.getString("reason", "restart-restore");
      return new ProtectedInventoryState(fallbackUuid, invContents, armorContents, offhand, heldItemSlot, level, exp, totalExperience, expiresAtMs, reason);
  }

  /**
   * Produces one list entry per array slot, cloning each item and leaving null where a slot was
   * null or AIR; a null array gives an empty list.
   */
  List<ItemStack> itemArrayToList(ItemStack[] items) {
      java.util.ArrayList<ItemStack> out = new java.util.ArrayList<>();
      if (items == null) return out;
      for (ItemStack item : items) out.add(cloneItemSafe(item));
      return out;
  }

  /**
   * Rebuilds an array as long as the list; entries that are not ItemStacks become null at their
   * index instead of being dropped, so positions line up, e.g. [stack, "x", null] gives [copy,
   * null, null]. A null or empty list gives a zero-length array.
   */
  ItemStack[] itemListToArray(List<?> raw) {
      if (raw == null || raw.isEmpty()) return new ItemStack[0];
      ItemStack[] out = new ItemStack[raw.size()];
      for (int i = 0; i < raw.size(); i++) {
          Object value = raw.get(i);
          if (value instanceof ItemStack) out[i] = cloneItemSafe((ItemStack) value);
          else out[i] = null;
      }
      return out;
  }

  /**
   * Writes a state back onto an online player. Contents and armor share the outer try, so if
   * either throws, the off-hand, held slot and experience steps are skipped too; those later steps
   * each have their own try. Arrays are cloned again so the stored state is not tied to the live
   * inventory.
   */
  void applyProtectedInventoryState(Player player, ProtectedInventoryState state) {
      if (player == null || state == null || !player.isOnline()) return;
      try {
          player.getInventory().setContents(cloneItemArraySafe(state.invContents));
          player.getInventory().setArmorContents(cloneItemArraySafe(state.armorContents));
          try { player.getInventory().setItemInOffHand(cloneItemSafe(state.offhand)); } catch (Throwable ignored) {}
          try { player.getInventory().setHeldItemSlot(state.heldItemSlot); } catch (Throwable ignored) {}
          try { player.setLevel(state.level); } catch (Throwable ignored) {}
          try { player.setExp(state.exp); } catch (Throwable ignored) {}
          try { player.setTotalExperience(state.totalExperience); } catch (Throwable ignored) {}
      } catch (Throwable ignored) {}
  }

  /**
   * Scans straight down the block column under from for the first height where the feet and head
   * blocks can be passed through and the block below can carry a player. The start is capped at
   * maxHeight-2 so y+1 stays in the world, the floor is at least y=1 so y-1 is readable, and
   * maxDownBlocks below 1 counts as 1. Example: from y=70.6 with stone at 67 and air above,
   * startY=70 and minY=54; y=70 and 69 fail on the block below, y=68 passes and is returned with
   * the original x, z, yaw and pitch.
   */
  Location findGroundStandLocation(Location from, int maxDownBlocks) {
      if (from == null) return null;
      World w = from.getWorld();
      if (w == null) return null;
      int x = from.getBlockX();
      int z = from.getBlockZ();
      int startY = Math.min(w.getMaxHeight() - 2, from.getBlockY());
      int minY = Math.max(1, startY - Math.max(1, maxDownBlocks));
      for (int y = startY; y >= minY; y--) {
          Material feet = w.getBlockAt(x, y, z).getType();
          Material head = w.getBlockAt(x, y + 1, z).getType();
          Material below = w.getBlockAt(x, y - 1, z).getType();
          if (isNonSolidForStand(feet) && isNonSolidForStand(head) && isStandableBelow(below)) {
              return new Location(w, from.getX(), y, from.getZ(), from.getYaw(), from.getPitch());
          }
      }
      return null;
  }

  /**
   * Null and AIR count as passable; otherwise passable means not solid. If isSolid throws, the
   * block is treated as blocking, so the scan moves on to the next height.
   */
  boolean isNonSolidForStand(Material m) {
      if (m == null) return true;
      try { if (m == Material.AIR) return true; } catch (Throwable ignored) {}
      try { return !m.isSolid(); } catch (Throwable ignored) { return false; }
  }

  /**
   * Blocks whose names contain CARPET, SNOW_LAYER or LILY_PAD, or equal SNOW, count as standable
   * before the solid check, whatever isSolid reports for them; after that any solid or occluding
   * block qualifies. A null or AIR block below never counts.
   */
  boolean isStandableBelow(Material m) {
      if (m == null) return false;
      try { if (m == Material.AIR) return false; } catch (Throwable ignored) {}
      String n = "";
      try { n = m.name(); } catch (Throwable ignored) {}
      if (n.contains("CARPET") || n.equals("SNOW") || n.contains("SNOW_LAYER") || n.contains("LILY_PAD")) return true;
      try { if (m.isSolid()) return true; } catch (Throwable ignored) {}
      try { if (m.isOccluding()) return true; } catch (Throwable ignored) {}
      return false;
  }

  /**
   * Shortest overload: no admin UUID, event kind "auto_punish", level "high", no dispatch delay
   * and no item drop.
   */
  boolean startPunishSequence(Player suspect, List<String> cmds, String adminName) {
        return startPunishSequence(suspect, cmds, adminName, null, "auto_punish", "high", 0, false);
    }

    /**
     * Same defaults as above, but the caller decides whether the inventory is dropped.
     */
    boolean startPunishSequence(Player suspect, List<String> cmds, String adminName, boolean requestDrops) {
        return startPunishSequence(suspect, cmds, adminName, null, "auto_punish", "high", 0, requestDrops);
    }

    /**
     * Adds the admin UUID, which dispatchPunishCommandsNow uses to run the commands as that admin
     * when they are online.
     */
    boolean startPunishSequence(Player suspect, List<String> cmds, String adminName, UUID adminUuid, boolean requestDrops) {
        return startPunishSequence(suspect, cmds, adminName, adminUuid, "auto_punish", "high", 0, requestDrops);
    }

    /**
     * Returns false with no side effects for a null player, an empty command list or a sequence
     * already running for the same UUID. An offline player skips every effect and gets the
     * commands at once. Otherwise the origin is found, the animation id chosen, and either the
     * plain path or plugin.beginPunishSequence runs with the loaded profile; the boolean returned
     * is that path's result.
     */
    public boolean startPunishSequence(Player suspect, List<String> cmds, String adminName, UUID adminUuid, String eventKind, String punishLevel, int punishDispatchDelayTicks, boolean requestDrops) {
        if (suspect == null) return false;
        if (cmds == null || cmds.isEmpty()) return false;
        // No animation or drop is attempted for an offline player; the name and UUID are still
        // read from the Player object for the command placeholders.
        if (!suspect.isOnline()) {
            return dispatchPunishCommandsNow(suspect.getName(), suspect.getUniqueId(), cmds, adminName, adminUuid, eventKind, punishLevel);
        }

        boolean dropItems = requestDrops;
        UUID id = suspect.getUniqueId();
        // One sequence per player: a second request while plugin.activePunishSequences holds the
        // UUID is refused, not queued. The check comes after the offline branch, so offline
        // requests are not blocked by it.
        if (plugin.activePunishSequences.containsKey(id)) return false; // already in progress

        // Find a stable "on-ground" origin.
        Location origin = null;
        // dy is how far the player is above the found stand height, and the snap is taken only for
        // dy between -0.20 and 2.5. Example: a player at y=70.0 on stone at 69 gets stand height
        // 70, dy=0, and snaps; a player falling at y=80.4 over that same floor gives dy=10.4, so
        // the current position is kept. Any exception leaves origin as the current location or
        // null.
        try {
            Location cur = suspect.getLocation().clone();
            origin = cur;
            Location grounded = findGroundStandLocation(cur, 16);
            if (grounded != null) {
                double dy = cur.getY() - grounded.getY();
                // Only snap if the player is close to the ground.
                if (dy >= -0.20D && dy <= 2.5D) {
                    origin = grounded;
                }
            }
        } catch (Throwable ignored) {}
        // Second attempt for the case where the block above threw before origin was assigned.
        if (origin == null) {
            try { origin = suspect.getLocation().clone(); } catch (Throwable ignored) {}
        }

        // A selector that resolves to 0 means animations are off, and the plain path runs the
        // drops and commands directly.
        int chosenAnimationId = resolvePunishmentAnimationIdForNextPunish();
        if (chosenAnimationId <= 0) {
            return executePunishWithoutAnimation(suspect, cmds, adminName, adminUuid, eventKind, punishLevel, punishDispatchDelayTicks, dropItems);
        }
        // loadPunishmentAnimationProfile maps ids outside 1..10 to 1 and builds a new profile for
        // each call, so profile is never null here.
        PunishAnimationProfile profile = loadPunishmentAnimationProfile(chosenAnimationId);
        if (!dropItems) armNoDropInventoryProtection(suspect, 15000L, "punish:" + punishLevel);
        return plugin.beginPunishSequence(suspect, origin, cmds, adminName, adminUuid, eventKind, punishLevel, punishDispatchDelayTicks, dropItems, profile);
    }

    /**
     * Effect-free path: when drops are requested and the player is online, the inventory is
     * snapshotted, thrown out at the player's position with the simple physics drop, and then
     * cleared, in that order so the dropped items are copies and the player does not keep a second
     * set. An exception in that block is swallowed so the commands still run. With a positive
     * delay the commands are scheduled and true is returned at once; with zero or negative delay
     * the immediate dispatch result is returned.
     */
    boolean executePunishWithoutAnimation(Player suspect, List<String> cmds, String adminName, UUID adminUuid, String eventKind, String punishLevel, int punishDispatchDelayTicks, boolean dropItems) {
        if (suspect == null) return false;
        if (cmds == null || cmds.isEmpty()) return false;
        try {
            if (dropItems && suspect.isOnline()) {
                World w = suspect.getWorld();
                Location loc = suspect.getLocation().clone();
                ItemStack[] inv = cloneItemArraySafe(suspect.getInventory().getStorageContents());
                ItemStack[] armor = cloneItemArraySafe(suspect.getInventory().getArmorContents());
                ItemStack offhand = cloneItemSafe(suspect.getInventory().getItemInOffHand());
                dropSnapshotItems(w, loc, inv, armor, offhand);
                clearPlayerInventoryAfterDrop(suspect.getUniqueId());
            } else if (!dropItems && suspect.isOnline()) {
                armNoDropInventoryProtection(suspect, 15000L, "punish:" + punishLevel);
            }
        } catch (Throwable ignored) {}
        // The lambda reads the player's name and UUID when it runs, not when it is created.
        final Runnable punishDispatch = () -> dispatchPunishCommandsNow(suspect.getName(), suspect.getUniqueId(), cmds, adminName, adminUuid, eventKind, punishLevel);
        int dispatchDelay = Math.max(0, punishDispatchDelayTicks);
        if (dispatchDelay > 0) {
            Bukkit.getScheduler().runTaskLater(plugin, punishDispatch, dispatchDelay);
        } else {
            return dispatchPunishCommandsNow(suspect.getName(), suspect.getUniqueId(), cmds, adminName, adminUuid, eventKind, punishLevel);
        }
        return true;
    }

    /**
     * Keeps only ASCII letters, digits and underscore, stopping once 16 characters have been kept;
     * anything else is dropped, not replaced. Example: "Bob; op x" becomes "Bobopx", so a
     * placeholder value cannot add spaces or extra command text. Null becomes the empty string.
     */
    private static String sanitizeCmdArg(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && b.length() < 16; i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Builds the final command lines and schedules them; the result is true once at least one
     * non-empty command is prepared and says nothing about whether the commands succeed. Commands
     * run as the console unless adminUuid belongs to an online player, in which case they run as
     * that player and {admin} uses their current name. After scheduling, punishment evidence is
     * uploaded for the player.
     */
    public boolean dispatchPunishCommandsNow(String playerName, UUID playerUuid, List<String> cmds, String adminName, UUID adminUuid, String eventKind, String punishLevel) {
        if (cmds == null || cmds.isEmpty()) return false;
        final String pName = playerName == null ? "" : playerName;
        // A missing or blank admin name becomes "console" before the online-admin lookup.
        String aName = adminName == null || adminName.trim().isEmpty() ? "console" : adminName.trim();

        CommandSender executor = Bukkit.getConsoleSender();
        if (adminUuid != null) {
            try {
                Player adminPlayer = Bukkit.getPlayer(adminUuid);
                if (adminPlayer != null && adminPlayer.isOnline()) {
                    executor = adminPlayer;
                    if (adminPlayer.getName() != null && !adminPlayer.getName().trim().isEmpty()) {
                        aName = adminPlayer.getName().trim();
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Both values are cleaned with sanitizeCmdArg before substitution; a name longer than 16
        // characters also counts as changed and logs the warning.
        final String safeName = sanitizeCmdArg(pName);
        final String safeAdmin = sanitizeCmdArg(aName);
        if (!safeName.equals(pName)) {
            try { plugin.getLogger().warning("[PulsarAC] ник содержал небезопасные символы, очищен для команды наказания: '" + pName + "' -> '" + safeName + "'"); } catch (Throwable ignored) {}
        }

        List<String> prepared = new java.util.ArrayList<>();
        // Null and blank templates are skipped, one leading slash is removed since dispatchCommand
        // takes the command line without it, and both {x} and %x% placeholder styles are replaced.
        // A template that is only a slash ends up empty and is skipped, so the prepared list can
        // be shorter than cmds.
        for (String raw : cmds) {
            if (raw == null) continue;
            String cmd = raw.trim();
            if (cmd.isEmpty()) continue;
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            cmd = cmd.replace("{player}", safeName)
                     .replace("%player%", safeName)
                     .replace("{admin}", safeAdmin)
                     .replace("%admin%", safeAdmin);
            if (!cmd.isEmpty()) prepared.add(cmd);
        }
        if (prepared.isEmpty()) return false;

        final CommandSender finalExecutor = executor;
        // Commands are spread step ticks apart, with step at least 1: with a delay setting of 5
        // and three commands they run at ticks 0, 5 and 10. If scheduling throws, that command is
        // dispatched on the spot, and exceptions from the command itself are swallowed.
        long step = Math.max(1L, plugin.punishCommandDelayTicks);
        for (int i = 0; i < prepared.size(); i++) {
            final String cmd = prepared.get(i);
            long delay = step * i;
            try {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    try { Bukkit.dispatchCommand(finalExecutor, cmd); } catch (Throwable ignored) {}
                }, delay);
            } catch (Throwable ignored) {
                try { Bukkit.dispatchCommand(finalExecutor, cmd); } catch (Throwable ignored2) {}
            }
        }

        // When no UUID was passed, an exact online-name match supplies it, and the evidence upload
        // is stamped with the current time. Failures in this block are swallowed and do not change
        // the return value, because the commands are already scheduled by then.
        try {
            UUID resolvedUuid = playerUuid;
            if (resolvedUuid == null && pName != null && !pName.trim().isEmpty()) {
                Player online = Bukkit.getPlayerExact(pName);
                if (online != null) resolvedUuid = online.getUniqueId();
            }
            long punishNowMs = System.currentTimeMillis();
            plugin.combatModule.uploadPunishEvidenceNow(pName, resolvedUuid, punishNowMs);
            // Резервная страховка: если тип детекта не запомнен, берём его из eventKind.
            String detectType = plugin.detectionModule.getRememberedPunishDetectType(resolvedUuid, punishNowMs);
            if ("unknown".equalsIgnoreCase(detectType) && eventKind != null && !eventKind.trim().isEmpty()) {
                detectType = plugin.detectionModule.normalizeHostDetectType(eventKind);
            }
        } catch (Throwable ignored) {}

        return true;
    }

/**
 * Uses one point as both scene origin and finish, for callers without a separate end position.
 */
void dropSnapshotItems(World w, Location origin, ItemStack[] inv, ItemStack[] armor, ItemStack offhand, PunishAnimationProfile profile) {
        dropSnapshotItems(w, origin, origin, inv, armor, offhand, profile);
    }

/**
 * Throws snapshot items out using the profile's drop layout: the profile, or profile 1 when null,
 * is copied into the plugin fields, then origin and finish stand in for each other when one is
 * null. Items are taken in order inventory, armor, off-hand; null and AIR entries are skipped
 * inside the loop, so the empty check only catches arrays with no slots. Each item spawns at a
 * chosen source point with optional random spread and either gets a physics velocity or is handed
 * to the scripted trajectory task.
 */
void dropSnapshotItems(World w, Location sceneOrigin, Location finishLocation, ItemStack[] inv, ItemStack[] armor, ItemStack offhand, PunishAnimationProfile profile) {
        PunishAnimationProfile effectiveProfile = profile == null ? loadPunishmentAnimationProfile(1) : profile;
        // This runs before the world check, so the plugin fields change even when nothing is
        // dropped.
        applyPunishProfileLegacy(effectiveProfile);
        if (w == null) return;
        Location origin = sceneOrigin == null ? finishLocation : sceneOrigin;
        Location finish = finishLocation == null ? origin : finishLocation;
        if (origin == null && finish == null) return;
        if (origin == null) origin = finish.clone();
        if (finish == null) finish = origin.clone();

        java.util.ArrayList<ItemStack> drops = new java.util.ArrayList<>();
        if (inv != null) java.util.Collections.addAll(drops, inv);
        if (armor != null) java.util.Collections.addAll(drops, armor);
        if (offhand != null) drops.add(offhand);
        if (drops.isEmpty()) return;

        // A profile without its own drop settings falls back to the default drop profile.
        PunishInventoryDropProfile dropProfile = effectiveProfile != null && effectiveProfile.inventoryDropProfile != null
                ? effectiveProfile.inventoryDropProfile
                : loadPunishInventoryDropProfile(null);

        Location anchor = resolvePunishInventoryDropAnchorLocation(dropProfile, origin, finish);
        List<Location> sources = collectPunishInventoryDropSources(dropProfile, anchor, finish);
        // Guard that keeps at least one source: a single point spawnHeight above the anchor.
        if (sources.isEmpty()) {
            sources = new java.util.ArrayList<>();
            sources.add(anchor.clone().add(0.0D, dropProfile.spawnHeight, 0.0D));
        }

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int sourceIndex = 0;
        int dropIndex = 0;
        // totalDrops counts every list entry, including null and AIR ones that are skipped, and is
        // the divisor for spacing scripted items around a circle; dropIndex counts only items
        // actually spawned. In round-robin order the source index advances only for real items:
        // with 3 sources and 5 items they use sources 0, 1, 2, 0, 1.
        int totalDrops = Math.max(1, drops.size());
        for (ItemStack s : drops) {
            if (s == null) continue;
            try { if (s.getType() == Material.AIR) continue; } catch (Throwable ignored) {}
            // The distribution string is compared to "random" ignoring case but without the alias
            // handling of normalizePunishInventoryDropDistribution.
            Location spawn = sources.get("random".equalsIgnoreCase(dropProfile.distribution)
                    ? rnd.nextInt(sources.size())
                    : (sourceIndex++) % sources.size()).clone();
            // Each axis gets its own uniform offset in (-spread, spread); the > 0 guard matters
            // because nextDouble(origin, bound) throws when origin is not below bound, so a zero
            // or negative spread turns that axis off.
            if (dropProfile.spawnSpreadX > 0.0D) spawn.add(rnd.nextDouble(-dropProfile.spawnSpreadX, dropProfile.spawnSpreadX), 0.0D, 0.0D);
            if (dropProfile.spawnSpreadY > 0.0D) spawn.add(0.0D, rnd.nextDouble(-dropProfile.spawnSpreadY, dropProfile.spawnSpreadY), 0.0D);
            if (dropProfile.spawnSpreadZ > 0.0D) spawn.add(0.0D, 0.0D, rnd.nextDouble(-dropProfile.spawnSpreadZ, dropProfile.spawnSpreadZ));
            try {
                Item it = w.dropItem(spawn, s);
                try { it.setPickupDelay(dropProfile.pickupDelayTicks); } catch (Throwable ignored) {}
                String launchMode = normalizePunishInventoryDropLaunchMode(dropProfile.launchMode);
                // Scripted modes turn gravity off and move the item by teleporting each tick,
                // starting their own trail; the other modes set one launch velocity and let
                // physics run, with the trail task started only when the drop profile enables it.
                if (isScriptedPunishInventoryLaunchMode(launchMode)) {
                    startScriptedPunishInventoryItemTrajectory(it, spawn, anchor, finish, dropProfile, effectiveProfile, dropIndex, totalDrops, launchMode);
                } else {
                    Vector vel = computePunishInventoryDropVelocity(dropProfile, anchor, spawn, finish, effectiveProfile, rnd);
                    it.setVelocity(vel);
                    if (dropProfile.trailEnabled) {
                        startVolcanicItemTrail(it, effectiveProfile);
                    }
                }
                dropIndex++;
            } catch (Throwable ignored) {}
        }
    }

/**
 * Picks finish when the anchor setting is "finish" (ignoring case), otherwise origin, then falls
 * back to whichever is non-null; the clone lets callers add offsets without moving the location
 * they passed in.
 */
Location resolvePunishInventoryDropAnchorLocation(PunishInventoryDropProfile dropProfile, Location origin, Location finish) {
        Location base = "finish".equalsIgnoreCase(dropProfile.anchor) ? finish : origin;
        if (base == null) base = finish == null ? origin : finish;
        return base == null ? null : base.clone();
    }

/**
 * Lays out spawn points around the anchor at anchor Y plus spawnHeight. circle spaces circlePoints
 * points evenly from a start angle, e.g. 4 points at radius 2 from 0 degrees give x/z offsets
 * (2,0), (0,2), (-2,0), (0,-2). line centres linePoints points on the anchor along a yaw, e.g.
 * length 8 with 5 points gives distances -4, -2, 0, 2, 4. cross adds four points at crossRadius
 * and optionally the centre. Any other mode, and source_points with no points, ends with the
 * single centre point.
 */
List<Location> collectPunishInventoryDropSources(PunishInventoryDropProfile dropProfile, Location anchor, Location finish) {
        java.util.ArrayList<Location> out = new java.util.ArrayList<>();
        if (dropProfile == null || anchor == null) return out;
        String mode = normalizePunishInventoryDropMode(dropProfile.mode);
        double baseY = anchor.getY() + dropProfile.spawnHeight;
        if ("source_points".equals(mode)) {
            if (dropProfile.sourcePoints != null) {
                for (PunishDropPoint point : dropProfile.sourcePoints) {
                    if (point == null) continue;
                    // Configured points are offsets from the anchor; their y is added on top of
                    // spawnHeight.
                    out.add(new Location(anchor.getWorld(), anchor.getX() + point.x, baseY + point.y, anchor.getZ() + point.z));
                }
            }
        } else if ("circle".equals(mode)) {
            int count = Math.max(1, dropProfile.circlePoints);
            for (int i = 0; i < count; i++) {
                double a = Math.toRadians(dropProfile.circleStartAngleDegrees + (360.0D * i / count));
                out.add(new Location(anchor.getWorld(), anchor.getX() + Math.cos(a) * dropProfile.circleRadius, baseY, anchor.getZ() + Math.sin(a) * dropProfile.circleRadius));
            }
        } else if ("line".equals(mode)) {
            int count = Math.max(1, dropProfile.linePoints);
            double yawRad = Math.toRadians(dropProfile.lineYawDegrees);
            double dx = Math.cos(yawRad);
            double dz = Math.sin(yawRad);
            double half = dropProfile.lineLength * 0.5D;
            for (int i = 0; i < count; i++) {
                // With one point, q is 0.5 so dist is 0 and the point is the anchor itself.
                double q = count <= 1 ? 0.5D : (i / (double) (count - 1));
                double dist = -half + dropProfile.lineLength * q;
                out.add(new Location(anchor.getWorld(), anchor.getX() + dx * dist, baseY, anchor.getZ() + dz * dist));
            }
        } else if ("cross".equals(mode)) {
            if (dropProfile.crossIncludeCenter) out.add(new Location(anchor.getWorld(), anchor.getX(), baseY, anchor.getZ()));
            out.add(new Location(anchor.getWorld(), anchor.getX() + dropProfile.crossRadius, baseY, anchor.getZ()));
            out.add(new Location(anchor.getWorld(), anchor.getX() - dropProfile.crossRadius, baseY, anchor.getZ()));
            out.add(new Location(anchor.getWorld(), anchor.getX(), baseY, anchor.getZ() + dropProfile.crossRadius));
            out.add(new Location(anchor.getWorld(), anchor.getX(), baseY, anchor.getZ() - dropProfile.crossRadius));
        }
        if (out.isEmpty()) out.add(new Location(anchor.getWorld(), anchor.getX(), baseY, anchor.getZ()));
        return out;
    }

/**
 * Draws a horizontal and a vertical speed uniformly from the profile's ranges, swapping min and
 * max when they are given reversed. upward keeps the vertical speed and scales the horizontal part
 * to 18% in a random direction, e.g. speed 0.5 gives a sideways push of 0.09. The anchor and
 * player modes aim the horizontal part along the direction to or from a point. Unknown modes, and
 * directions too short to normalize, fall back to a random horizontal direction.
 */
Vector computePunishInventoryDropVelocity(PunishInventoryDropProfile dropProfile, Location anchor, Location spawn, Location finish, PunishAnimationProfile profile, ThreadLocalRandom rnd) {
        double minXZ = Math.min(profile.dropVelocityMinXZ, profile.dropVelocityMaxXZ);
        double maxXZ = Math.max(profile.dropVelocityMinXZ, profile.dropVelocityMaxXZ);
        double minY = Math.min(profile.dropVelocityMinY, profile.dropVelocityMaxY);
        double maxY = Math.max(profile.dropVelocityMinY, profile.dropVelocityMaxY);
        double speed = minXZ + rnd.nextDouble() * Math.max(0.0D, maxXZ - minXZ);
        double velY = minY + rnd.nextDouble() * Math.max(0.0D, maxY - minY);
        String launchMode = normalizePunishInventoryDropLaunchMode(dropProfile.launchMode);
        if ("upward".equals(launchMode)) {
            double ang = rnd.nextDouble() * Math.PI * 2.0D;
            double side = speed * 0.18D;
            return new Vector(Math.cos(ang) * side, velY, Math.sin(ang) * side);
        }
        // fixed normalizes the configured direction and scales it to at least 0.05, then replaces
        // Y with the configured Y when that is not near zero, else with the random velY. Example:
        // direction (1,0,0), speed 0.4 and velY 0.3 give (0.4, 0.3, 0); an all-zero direction is
        // replaced by straight up before scaling.
        if ("fixed".equals(launchMode)) {
            Vector dir = new Vector(dropProfile.fixedDirX, dropProfile.fixedDirY, dropProfile.fixedDirZ);
            if (dir.lengthSquared() < 1.0e-6D) dir = new Vector(0.0D, 1.0D, 0.0D);
            dir = dir.normalize().multiply(Math.max(0.05D, speed));
            dir.setY(Math.abs(dropProfile.fixedDirY) > 1.0e-4D ? dropProfile.fixedDirY : velY);
            return dir;
        }
        Vector dir;
        if ("away_from_anchor".equals(launchMode)) {
            dir = spawn.toVector().subtract(anchor.toVector());
        } else if ("toward_anchor".equals(launchMode)) {
            dir = anchor.toVector().subtract(spawn.toVector());
        } else if ("toward_player".equals(launchMode)) {
            Location target = (finish == null ? anchor.clone() : finish.clone()).add(0.0D, dropProfile.aimHeight, 0.0D);
            dir = target.toVector().subtract(spawn.toVector());
        } else {
            double ang = rnd.nextDouble() * Math.PI * 2.0D;
            return new Vector(Math.cos(ang) * speed, velY, Math.sin(ang) * speed);
        }
        if (dir.lengthSquared() < 1.0e-6D) {
            double ang = rnd.nextDouble() * Math.PI * 2.0D;
            return new Vector(Math.cos(ang) * speed, velY, Math.sin(ang) * speed);
        }
        Vector horiz = new Vector(dir.getX(), 0.0D, dir.getZ());
        if (horiz.lengthSquared() < 1.0e-6D) {
            double ang = rnd.nextDouble() * Math.PI * 2.0D;
            horiz = new Vector(Math.cos(ang), 0.0D, Math.sin(ang));
        } else horiz.normalize();
        Vector out = horiz.multiply(speed);
        // The vertical part is velY plus 12% of the direction's height, clamped to -0.35..0.45: a
        // target 2 blocks below the spawn adds -0.24, and one 5 blocks above would add 0.6 but is
        // capped at 0.45.
        out.setY(velY + PulsarCombatModule.clamp(dir.getY() * 0.12D, -0.35D, 0.45D));
        return out;
    }

/**
 * The six modes that move by teleporting each tick; the input is normalized first, so aliases such
 * as "meteor" or "tornado" also count.
 */
boolean isScriptedPunishInventoryLaunchMode(String launchMode) {
        String v = normalizePunishInventoryDropLaunchMode(launchMode);
        return "arc".equals(v) || "high_arc".equals(v) || "orbit_then_fall".equals(v) || "spiral_fall".equals(v)
                || "boomerang".equals(v) || "rain".equals(v);
    }

/**
 * Moves one dropped item along a fixed path by teleporting it each tick for durationTicks+1
 * frames, with gravity off and velocity zeroed so physics does not pull it off the path, then
 * restores gravity and gives it a small release velocity. baseAngle spreads items around the
 * anchor by ordinal, e.g. ordinal 1 of 4 gives pi/2 + 0.37, about 1.94 radians. radiusBase is at
 * least 0.85 and follows the layout size, e.g. circleRadius 4 and crossRadius 3 give max(1.8,
 * 1.05) = 1.8.
 */
void startScriptedPunishInventoryItemTrajectory(Item item, Location spawn, Location anchor, Location finish,
                                                     PunishInventoryDropProfile dropProfile, PunishAnimationProfile profile,
                                                     int ordinal, int total, String launchMode) {
        if (item == null || spawn == null || anchor == null) return;
        final String mode = normalizePunishInventoryDropLaunchMode(launchMode);
        final int safeTotal = Math.max(1, total);
        final int safeOrdinal = Math.max(0, ordinal);
        final Location start = spawn.clone();
        final Location center = anchor.clone();
        final Location targetBase = finish == null ? anchor.clone() : finish.clone();
        final double baseAngle = (Math.PI * 2.0D * safeOrdinal / safeTotal) + (safeOrdinal * 0.37D);
        final double radiusBase = Math.max(0.85D, Math.max(dropProfile.circleRadius * 0.45D, dropProfile.crossRadius * 0.35D));
        final int durationTicks;
        final double arcHeight;
        // Each mode has its own run length in ticks and height of the sine hump; arc and any
        // unmatched value share the last pair, 26 ticks and 2.0 blocks.
        if ("rain".equals(mode)) {
            durationTicks = 30;
            arcHeight = 0.70D;
        } else if ("orbit_then_fall".equals(mode)) {
            durationTicks = 38;
            arcHeight = 1.15D;
        } else if ("spiral_fall".equals(mode)) {
            durationTicks = 42;
            arcHeight = 1.80D;
        } else if ("boomerang".equals(mode)) {
            durationTicks = 34;
            arcHeight = 2.10D;
        } else if ("high_arc".equals(mode)) {
            durationTicks = 32;
            arcHeight = 3.20D;
        } else {
            durationTicks = 26;
            arcHeight = 2.00D;
        }

        try { item.setGravity(false); } catch (Throwable ignored) {}
        try { item.setVelocity(new Vector(0, 0, 0)); } catch (Throwable ignored) {}
        // Scripted items get their trail here, because dropSnapshotItems starts trails itself only
        // for physics launches.
        if (dropProfile.trailEnabled) {
            startVolcanicItemTrail(item, profile);
        }

        // Runs every tick starting at once; the task ends itself when the item is no longer valid,
        // for example after pickup or despawn, or when its world cannot be read.
        new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                if (item == null || !item.isValid()) {
                    cancel();
                    return;
                }
                final World w;
                try {
                    w = item.getWorld();
                } catch (Throwable ignored) {
                    cancel();
                    return;
                }
                if (w == null) {
                    cancel();
                    return;
                }
                // t is linear progress from 0 to 1 and eased its sine-smoothed form; tick runs
                // from 0 up to durationTicks, so the last frame is drawn at t = 1 before release.
                final double t = PulsarCombatModule.clamp((double) tick / (double) Math.max(1, durationTicks), 0.0D, 1.0D);
                final double eased = easeInOutSine(t);
                final Location loc;

                // rain: each item moves from a point about 5.5 blocks above the anchor, on its own
                // radius and angle, to a point near the target turned 1.15 radians from its start
                // angle, with a sine hump added. ordinal modulo 4, 3 and 5 varies the start
                // radius, start height and end radius in steps of 0.35, 0.45 and 0.12 blocks.
                if ("rain".equals(mode)) {
                    double r = Math.max(1.0D, radiusBase + ((safeOrdinal % 4) * 0.35D));
                    Location top = center.clone().add(Math.cos(baseAngle) * r, 5.5D + ((safeOrdinal % 3) * 0.45D), Math.sin(baseAngle) * r);
                    Location end = targetBase.clone().add(Math.cos(baseAngle + 1.15D) * (0.7D + ((safeOrdinal % 5) * 0.12D)), 0.35D, Math.sin(baseAngle + 1.15D) * (0.7D + ((safeOrdinal % 5) * 0.12D)));
                    loc = lerpLocation(top, end, eased);
                    loc.add(0.0D, Math.sin(Math.PI * t) * arcHeight, 0.0D);
                } else if ("orbit_then_fall".equals(mode)) {
                    double r = radiusBase * (1.08D - 0.32D * eased);
                    double a = baseAngle + (Math.PI * 2.0D * (1.85D * eased));
                    double y = start.getY() + Math.sin(Math.PI * t) * arcHeight + (0.20D * eased);
                    loc = new Location(w, center.getX() + Math.cos(a) * r, y, center.getZ() + Math.sin(a) * r);
                } else if ("spiral_fall".equals(mode)) {
                    double r = Math.max(0.35D, radiusBase * (1.35D - 0.85D * eased));
                    double a = baseAngle + (Math.PI * 2.0D * (2.5D * eased));
                    double y = start.getY() + arcHeight * (1.0D - Math.abs(eased * 2.0D - 1.0D)) - (1.35D * eased);
                    loc = new Location(w, center.getX() + Math.cos(a) * r, y, center.getZ() + Math.sin(a) * r);
                } else if ("boomerang".equals(mode)) {
                    double r = radiusBase * (1.0D + 1.25D * Math.sin(Math.PI * eased));
                    double a = baseAngle + (Math.PI * 1.35D * eased);
                    Location mid = new Location(w, center.getX() + Math.cos(a) * r, start.getY() + arcHeight * Math.sin(Math.PI * t), center.getZ() + Math.sin(a) * r);
                    Location end = targetBase.clone().add(Math.cos(baseAngle + Math.PI) * 0.65D, 0.45D, Math.sin(baseAngle + Math.PI) * 0.65D);
                    loc = lerpLocation(mid, end, Math.max(0.0D, (eased - 0.58D) / 0.42D));
                } else {
                    double endRadius = "high_arc".equals(mode) ? 2.65D : 1.65D;
                    Location end = targetBase.clone().add(Math.cos(baseAngle) * endRadius, 0.45D, Math.sin(baseAngle) * endRadius);
                    loc = lerpLocation(start, end, eased);
                    loc.add(0.0D, Math.sin(Math.PI * t) * arcHeight, 0.0D);
                }

                // Velocity is zeroed after each teleport so speed picked up between ticks does not
                // carry into the next frame.
                try { item.teleport(loc); } catch (Throwable ignored) {}
                try { item.setVelocity(new Vector(0, 0, 0)); } catch (Throwable ignored) {}
                try {
                    spawnVolcanicTrailParticles(w, loc.clone().add(0.0D, 0.05D, 0.0D), new Vector(0.0D, 0.03D, 0.0D), tick, false, profile);
                } catch (Throwable ignored) {}

                // After the last frame gravity returns and a release velocity is set: a slight
                // outward push with a slow fall, a fast drop for rain, and a wider push with a
                // slower fall for high_arc; a burst of trail particles marks the release.
                tick++;
                if (tick > durationTicks) {
                    try { item.setGravity(true); } catch (Throwable ignored) {}
                    Vector fall = new Vector(Math.cos(baseAngle) * 0.08D, -0.16D, Math.sin(baseAngle) * 0.08D);
                    if ("rain".equals(mode)) fall = new Vector(Math.cos(baseAngle) * 0.05D, -0.55D, Math.sin(baseAngle) * 0.05D);
                    if ("high_arc".equals(mode)) fall = new Vector(Math.cos(baseAngle) * 0.16D, -0.08D, Math.sin(baseAngle) * 0.16D);
                    try { item.setVelocity(fall); } catch (Throwable ignored) {}
                    try { spawnVolcanicTrailParticles(w, item.getLocation().clone().add(0.0D, 0.05D, 0.0D), fall, tick, true, profile); } catch (Throwable ignored) {}
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

/**
 * Linear blend between two locations with t clamped to 0..1; when one end is null a clone of the
 * other is returned. In the blended case the world comes from to unless that is null, and yaw and
 * pitch come from to.
 */
Location lerpLocation(Location from, Location to, double t) {
        if (from == null && to == null) return null;
        if (from == null) return to.clone();
        if (to == null) return from.clone();
        double q = PulsarCombatModule.clamp(t, 0.0D, 1.0D);
        World w = to.getWorld() == null ? from.getWorld() : to.getWorld();
        return new Location(w,
                from.getX() + (to.getX() - from.getX()) * q,
                from.getY() + (to.getY() - from.getY()) * q,
                from.getZ() + (to.getZ() - from.getZ()) * q,
                to.getYaw(),
                to.getPitch());
    }

/**
 * Follows a physics-driven item from the next tick on, drawing trail particles each tick with this
 * profile, until the item is on the ground or the tick counter reaches 22; then it draws one burst
 * and cancels. Each frame re-applies the profile to the plugin fields, so the trail keeps its own
 * look even if another profile was applied in between.
 */
void startVolcanicItemTrail(Item item, PunishAnimationProfile profile) {
        if (item == null) return;
        new BukkitRunnable() {
            int ticks = 0;
            boolean burstPlayed = false;

            @Override
            public void run() {
                if (item == null || !item.isValid()) {
                    cancel();
                    return;
                }

                final Location loc;
                try {
                    loc = item.getLocation().clone().add(0.0D, 0.08D, 0.0D);
                } catch (Throwable ignored) {
                    cancel();
                    return;
                }
                World w = loc.getWorld();
                if (w == null) {
                    cancel();
                    return;
                }

                Vector vel;
                try { vel = item.getVelocity(); } catch (Throwable ignored) { vel = new Vector(0, 0, 0); }
                spawnVolcanicTrailParticles(w, loc, vel, ticks, false, profile);

                boolean stop = false;
                try { stop = item.isOnGround(); } catch (Throwable ignored) {}
                // Example: an item that lands while ticks is 9 gets trail frames for ticks 0 to 9
                // and the burst on that same frame; one still airborne keeps going until the frame
                // where ticks is 22, which draws the burst.
                if (!stop && ticks < 22) {
                    ticks++;
                    return;
                }

                if (!burstPlayed) {
                    burstPlayed = true;
                    spawnVolcanicTrailParticles(w, loc.clone().add(0.0D, 0.05D, 0.0D), vel, ticks, true, profile);
                }
                cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

/**
 * Profile wrappers copy the profile into the shared plugin fields and then call the field-reading
 * drawer; when called from scheduled sync tasks they run one after another, so the fields hold
 * this profile for the whole call, and whichever profile was applied last stays in the fields
 * afterwards.
 */
void spawnVolcanicTrailParticles(World w, Location loc, Vector vel, int tick, boolean burst, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        spawnVolcanicTrailParticles(w, loc, vel, tick, burst);
    }

void spawnPunishGroundCharge(World w, Location origin, int tick, int maxTicks, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        spawnPunishGroundCharge(w, origin, tick, maxTicks);
    }

void spawnPunishSpiral(World w, Location origin, int tick, int maxTicks, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        spawnPunishSpiral(w, origin, tick, maxTicks);
    }

void spawnPunishFinalBurst(World w, Location at, Location groundOrigin, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        spawnPunishFinalBurst(w, at, groundOrigin);
    }

/**
 * Draws one frame from the profile's ascension particle names: 12 sparks on a 0.85-block ring one
 * block above at, turning 0.6 radians per tick and bobbing by up to 0.35 blocks, plus a trail puff
 * near the feet and a cloud at body height. If any spawn throws, the rest of the frame is skipped.
 */
void spawnGenericPunishParticles(World w, Location at, int tick, int maxTicks, PunishAnimationProfile profile, String kind) {
        if (w == null || at == null || profile == null) return;
        try {
            Particle pSpark = getParticleByNameOrFallback(profile.ascensionSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "CRIT");
            Particle pCloud = getParticleByNameOrFallback(profile.ascensionCloudParticleName, "CLOUD", "SMOKE_NORMAL");
            Particle pTrail = getParticleByNameOrFallback(profile.ascensionTrailParticleName, "PORTAL", "ENCHANTMENT_TABLE");
            Location body = at.clone().add(0, 1, 0);
            int pts = 12;
            double ang0 = tick * 0.6;
            double r = 0.85;
            for (int i = 0; i < pts; i++) {
                double a = ang0 + (Math.PI * 2.0 / pts) * i;
                double yy = Math.sin(tick * 0.3 + i) * 0.35;
                Location rl = body.clone().add(Math.cos(a) * r, yy, Math.sin(a) * r);
                w.spawnParticle(pSpark, rl, 1, 0, 0, 0, 0.0);
            }
            w.spawnParticle(pTrail, at.clone().add(0, 0.25, 0), 5, 0.18, 0.12, 0.18, 0.02);
            w.spawnParticle(pCloud, body, 3, 0.25, 0.4, 0.25, 0.01);
        } catch (Throwable ignored) {
        }
    }

/**
 * Same apply-then-draw pattern for the black hole; the drawer reads the black hole radius, disc
 * points, cloud height, swirl speed and particle fields that applyPunishProfileLegacy copies.
 */
void spawnPunishBlackHole(World w, Location origin, int tick, int maxTicks, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        spawnPunishBlackHole(w, origin, tick, maxTicks);
    }

void spawnPunishBlackHoleFinalBurst(World w, Location at, Location groundOrigin, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        spawnPunishBlackHoleFinalBurst(w, at, groundOrigin);
    }

/**
 * Draws one ascension frame straight from the profile, whose ascension fields
 * applyPunishProfileLegacy does not copy. Three rings 0.52 blocks apart shrink by 16% each and
 * lose 4 points each (minimum 10), e.g. 24 points give rings of 24, 20 and 16; every third index
 * uses the core colour. Four strands climb from 0.20 above origin to 1.05 above at while
 * tightening to 18% of the radius, and the whole effect turns by ascensionSwirlSpeed per tick
 * while the radius shrinks by up to 20%.
 */
void spawnPunishAscension(World w, Location at, Location origin, int tick, int maxTicks, PunishAnimationProfile profile) {
        if (w == null || at == null || origin == null || profile == null) return;

        final double t = PulsarCombatModule.clamp((double) tick / (double) Math.max(1, maxTicks), 0.0D, 1.0D);
        final double eased = easeInOutSine(t);
        final double radius = Math.max(0.18D, profile.ascensionRadius * (1.0D - 0.20D * eased));
        final int points = Math.max(12, profile.ascensionRingPoints);
        final double baseAng = tick * profile.ascensionSwirlSpeed;
        final double speedMul = Math.max(0.0D, profile.ascensionParticleSpeedMultiplier);

        final Particle pSpark = getParticleByNameOrFallback(profile.ascensionSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "SPELL_WITCH", "CRIT_MAGIC");
        final Particle pCloud = getParticleByNameOrFallback(profile.ascensionCloudParticleName, "CLOUD", "SPELL_WITCH", "SMOKE_NORMAL");
        final Particle pTrail = getParticleByNameOrFallback(profile.ascensionTrailParticleName, "ENCHANTMENT_TABLE", "PORTAL", "SPELL_INSTANT");

        final Color cOuter = Color.fromRGB(164, 228, 255);
        final Color cMid = Color.fromRGB(116, 184, 255);
        final Color cCore = Color.fromRGB(224, 248, 255);

        for (int ring = 0; ring < 3; ring++) {
            double y = at.getY() + 0.25D + ring * 0.52D;
            double rr = radius * (1.0D - (ring * 0.16D));
            int pts = Math.max(10, points - ring * 4);
            for (int i = 0; i < pts; i++) {
                double a = baseAng + ring * 0.55D + (i * (Math.PI * 2.0D / pts));
                double x = at.getX() + Math.cos(a) * rr;
                double z = at.getZ() + Math.sin(a) * rr;
                Color c = i % 3 == 0 ? cCore : (i & 1) == 0 ? cOuter : cMid;
                spawnConfiguredDust(w, new Location(w, x, y, z), c, (1.0F - ring * 0.10F) * profile.ascensionDustSizeMultiplier, profile.ascensionDustParticleName);
            }
        }

        for (int strand = 0; strand < 4; strand++) {
            double a0 = baseAng + strand * (Math.PI / 2.0D);
            for (int step = 0; step <= 10; step++) {
                double q = step / 10.0D;
                double y = origin.getY() + 0.20D + (at.getY() - origin.getY() + 0.85D) * q;
                double rr = radius * (1.0D - q * 0.82D);
                double a = a0 + q * 2.20D;
                double x = at.getX() + Math.cos(a) * rr;
                double z = at.getZ() + Math.sin(a) * rr;
                spawnConfiguredDust(w, new Location(w, x, y, z), (q > 0.70D ? cCore : cMid), (0.78F + (float) (0.18D * q)) * profile.ascensionDustSizeMultiplier, profile.ascensionDustParticleName);
            }
        }

        // Sparks every tick, clouds every fourth and trail particles every second tick; their
        // speeds scale with ascensionParticleSpeedMultiplier, floored at 0.
        if (pSpark != null) {
            try { w.spawnParticle(pSpark, at.clone().add(0.0D, 0.9D, 0.0D), 10, 0.18D, 0.45D, 0.18D, 0.01D * speedMul); } catch (Throwable ignored) {}
        }
        if (pCloud != null && (tick % 4 == 0)) {
            try { w.spawnParticle(pCloud, at.clone().add(0.0D, 0.12D, 0.0D), 4, 0.24D, 0.10D, 0.24D, 0.002D * speedMul); } catch (Throwable ignored) {}
        }
        if (pTrail != null && (tick % 2 == 0)) {
            try { w.spawnParticle(pTrail, at.clone().add(0.0D, 0.45D, 0.0D), 14, 0.30D, 0.55D, 0.30D, 0.02D * speedMul); } catch (Throwable ignored) {}
        }
    }

/**
 * Applies the profile so the standard final burst uses this profile's final settings, then adds a
 * taller spark and trail column from the ascension particle names.
 */
void spawnPunishAscensionFinalBurst(World w, Location at, Location groundOrigin, PunishAnimationProfile profile) {
        if (w == null || at == null || profile == null) return;
        applyPunishProfileLegacy(profile);
        spawnPunishFinalBurst(w, at, groundOrigin);
        final Particle pSpark = getParticleByNameOrFallback(profile.ascensionSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "SPELL_WITCH", "CRIT_MAGIC");
        final Particle pTrail = getParticleByNameOrFallback(profile.ascensionTrailParticleName, "ENCHANTMENT_TABLE", "PORTAL", "SPELL_INSTANT");
        final double speedMul = Math.max(0.0D, profile.ascensionParticleSpeedMultiplier);
        if (pSpark != null) {
            try { w.spawnParticle(pSpark, at.clone().add(0.0D, 1.1D, 0.0D), 24, 0.22D, 0.60D, 0.22D, 0.02D * speedMul); } catch (Throwable ignored) {}
        }
        if (pTrail != null) {
            try { w.spawnParticle(pTrail, at.clone().add(0.0D, 0.85D, 0.0D), 28, 0.30D, 0.80D, 0.30D, 0.06D * speedMul); } catch (Throwable ignored) {}
        }
    }

/**
 * Simple drop used by the unanimated path: each non-empty item spawns 0.35 blocks above origin and
 * flies in a random horizontal direction with speeds drawn from the plugin's drop velocity fields,
 * which hold whatever profile was applied last. Pickup is delayed 20 ticks and each item gets the
 * profile-less trail, whose particles also read the plugin fields.
 */
void dropSnapshotItems(World w, Location origin, ItemStack[] inv, ItemStack[] armor, ItemStack offhand) {
        if (w == null || origin == null) return;

        java.util.ArrayList<ItemStack> drops = new java.util.ArrayList<>();
        if (inv != null) java.util.Collections.addAll(drops, inv);
        if (armor != null) java.util.Collections.addAll(drops, armor);
        if (offhand != null) drops.add(offhand);

        Location base = origin.clone().add(0.0D, 0.35D, 0.0D);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (ItemStack s : drops) {
            if (s == null) continue;
            try { if (s.getType() == Material.AIR) continue; } catch (Throwable ignored) {}
            try {
                Item it = w.dropItem(base, s);

                double ang = rnd.nextDouble() * Math.PI * 2.0D;
                double minXZ = Math.min(plugin.punishDropVelocityMinXZ, plugin.punishDropVelocityMaxXZ);
                double maxXZ = Math.max(plugin.punishDropVelocityMinXZ, plugin.punishDropVelocityMaxXZ);
                double minY = Math.min(plugin.punishDropVelocityMinY, plugin.punishDropVelocityMaxY);
                double maxY = Math.max(plugin.punishDropVelocityMinY, plugin.punishDropVelocityMaxY);
                double speed = minXZ + rnd.nextDouble() * Math.max(0.0D, (maxXZ - minXZ));
                double velY = minY + rnd.nextDouble() * Math.max(0.0D, (maxY - minY));
                Vector vel = new Vector(Math.cos(ang) * speed, velY, Math.sin(ang) * speed);
                it.setVelocity(vel);

                try { it.setPickupDelay(20); } catch (Throwable ignored) {}

                startVolcanicItemTrail(it);
            } catch (Throwable ignored) {}
        }
    }

/**
 * Profile-less twin of the trail task above: the same 22-tick limit and landing burst, with
 * particles drawn from whatever the plugin fields hold at each frame.
 */
void startVolcanicItemTrail(Item item) {
        if (item == null) return;
        new BukkitRunnable() {
            int ticks = 0;
            boolean burstPlayed = false;

            @Override
            public void run() {
                if (item == null || !item.isValid()) {
                    cancel();
                    return;
                }

                final Location loc;
                try {
                    loc = item.getLocation().clone().add(0.0D, 0.08D, 0.0D);
                } catch (Throwable ignored) {
                    cancel();
                    return;
                }
                World w = loc.getWorld();
                if (w == null) {
                    cancel();
                    return;
                }

                Vector vel;
                try { vel = item.getVelocity(); } catch (Throwable ignored) { vel = new Vector(0, 0, 0); }
                spawnVolcanicTrailParticles(w, loc, vel, ticks, false);

                boolean stop = false;
                try { stop = item.isOnGround(); } catch (Throwable ignored) {}
                if (!stop && ticks < 22) {
                    ticks++;
                    return;
                }

                if (!burstPlayed) {
                    burstPlayed = true;
                    spawnVolcanicTrailParticles(w, loc.clone().add(0.0D, 0.05D, 0.0D), vel, ticks, true);
                }
                cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

/**
 * Draws one trail frame from the plugin's trail fields. The horizontal spread grows with item
 * speed as 0.05 + min(0.12, speed × 0.08), so speed 0.5 gives 0.09 and anything from 1.5 up gives
 * the cap of 0.17; a burst uses a fixed 0.18 and more particles. Dust alternates two colours by
 * tick parity, lava appears every third tick and sparks every second tick, and both appear on
 * every burst.
 */
void spawnVolcanicTrailParticles(World w, Location loc, Vector vel, int tick, boolean burst) {
        if (w == null || loc == null) return;
        Particle pFlame = getParticleByNameOrFallback(plugin.punishTrailFlameParticleName, "SOUL_FIRE_FLAME", "FLAME");
        Particle pSmoke = getParticleByNameOrFallback(plugin.punishTrailSmokeParticleName, "CAMPFIRE_SIGNAL_SMOKE", "SMOKE_LARGE", "SMOKE_NORMAL");
        Particle pAsh = getParticleByNameOrFallback(plugin.punishTrailAshParticleName, "ASH", "CLOUD", "SMOKE_NORMAL");
        Particle pLava = getParticleByNameOrFallback(plugin.punishTrailLavaParticleName, "LAVA");
        Particle pSpark = getParticleByNameOrFallback(plugin.punishTrailSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "CRIT_MAGIC");

        double speed = vel == null ? 0.0D : vel.length();
        double spread = burst ? 0.18D : (0.05D + Math.min(0.12D, speed * 0.08D));
        double speedMul = Math.max(0.0D, plugin.punishTrailParticleSpeedMultiplier);
        Color core = Color.fromRGB(255, 112, 32);
        Color ember = Color.fromRGB(255, 68, 20);
        Color smokeGlow = Color.fromRGB(255, 168, 48);

        try {
            spawnConfiguredDust(w, loc, (tick & 1) == 0 ? core : ember, (burst ? 1.80F : 1.25F) * plugin.punishTrailDustSizeMultiplier, plugin.punishTrailDustParticleName);
            spawnConfiguredDust(w, loc.clone().add(0.0D, 0.04D, 0.0D), smokeGlow, (burst ? 1.45F : 0.95F) * plugin.punishTrailDustSizeMultiplier, plugin.punishTrailDustParticleName);
        } catch (Throwable ignored) {}

        try { if (pFlame != null) w.spawnParticle(pFlame, loc, burst ? 8 : 3, spread, burst ? 0.14D : 0.06D, spread, (burst ? 0.020D : 0.005D) * speedMul); } catch (Throwable ignored) {}
        try { if (pSmoke != null) w.spawnParticle(pSmoke, loc.clone().add(0.0D, 0.02D, 0.0D), burst ? 7 : 2, spread * 1.15D, burst ? 0.10D : 0.04D, spread * 1.15D, 0.0D * speedMul); } catch (Throwable ignored) {}
        try { if (pAsh != null) w.spawnParticle(pAsh, loc.clone().add(0.0D, 0.03D, 0.0D), burst ? 5 : 2, spread, burst ? 0.08D : 0.03D, spread, 0.0D * speedMul); } catch (Throwable ignored) {}
        try { if (pLava != null && (burst || tick % 3 == 0)) w.spawnParticle(pLava, loc, burst ? 4 : 1, spread * 0.65D, burst ? 0.08D : 0.01D, spread * 0.65D, 0.0D * speedMul); } catch (Throwable ignored) {}
        try { if (pSpark != null && (burst || tick % 2 == 0)) w.spawnParticle(pSpark, loc.clone().add(0.0D, 0.02D, 0.0D), burst ? 6 : 2, spread * 0.55D, burst ? 0.06D : 0.01D, spread * 0.55D, 0.01D * speedMul); } catch (Throwable ignored) {}
    }

/**
 * One frame of the ground charge: a growing sigil in grounding mode, sparks every tick and clouds
 * every third tick. The sound plays only on tick 0, using the first listed name that exists on the
 * server.
 */
void spawnPunishGroundCharge(World w, Location origin, int tick, int maxTicks) {
        if (w == null || origin == null) return;
        spawnPunishGroundSigil(w, origin, tick, maxTicks, true, false);
        Particle pSpark = getParticleByNameOrFallback(plugin.punishGroundSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "CRIT_MAGIC", "CRIT");
        Particle pCloud = getParticleByNameOrFallback(plugin.punishGroundCloudParticleName, "CLOUD", "SMOKE_NORMAL", "SMOKE_LARGE");
        double speedMul = Math.max(0.0D, plugin.punishGroundParticleSpeedMultiplier);
        try { if (pSpark != null) w.spawnParticle(pSpark, origin.clone().add(0.0D, 0.28D, 0.0D), 6, 0.12D, 0.08D, 0.12D, 0.01D * speedMul); } catch (Throwable ignored) {}
        try { if (pCloud != null && tick % 3 == 0) w.spawnParticle(pCloud, origin.clone().add(0.0D, 0.06D, 0.0D), 2, 0.16D, 0.01D, 0.16D, 0.0D * speedMul); } catch (Throwable ignored) {}
        if (tick == 0) playSoundSafe(w, origin, 0.35f, 1.35f, "BLOCK_BEACON_POWER_SELECT", "BLOCK_ENCHANTMENT_TABLE_USE", "ENTITY_EXPERIENCE_ORB_PICKUP");
    }

/**
 * One frame of the rising double spiral: the head climbs 2 blocks with eased progress while the
 * radius narrows from 1.34 to 0.16 with linear progress. Point i lags the head by i/(points-1) ×
 * 0.48 of progress and is skipped while that lag exceeds t, so the tail grows in over the first
 * ticks; with 24 points at t = 0.24 only i = 0..11 are drawn. Each point has a twin half a turn
 * away, even indices add an offset third point, and flames appear on every ninth point.
 */
void spawnPunishSpiral(World w, Location origin, int tick, int maxTicks) {
        if (w == null || origin == null) return;
        final double liftBlocks = 2.0D;
        final double r0 = 1.34D;
        final double r1 = 0.16D;
        final double turns = 7.80D;
        final double trail = 0.48D;
        final Color cBlue = Color.fromRGB(42, 132, 255);
        final Color cCyan = Color.fromRGB(105, 255, 245);
        final Color cWhite = Color.fromRGB(218, 248, 255);
        final Particle pFlame = getParticleByNameOrFallback(plugin.punishSpiralFlameParticleName, "SOUL_FIRE_FLAME", "SOUL", "FLAME");
        final Particle pSpark = getParticleByNameOrFallback(plugin.punishSpiralSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "CRIT_MAGIC", "CRIT");
        final Particle pCloud = getParticleByNameOrFallback(plugin.punishSpiralCloudParticleName, "CLOUD", "SMOKE_NORMAL", "SMOKE_LARGE");
        final double speedMul = Math.max(0.0D, plugin.punishSpiralParticleSpeedMultiplier);
        double t = PulsarCombatModule.clamp((double) tick / (double) Math.max(1, maxTicks), 0.0D, 1.0D);
        double eased = easeInOutSine(t);
        double yNow = origin.getY() + (liftBlocks * eased) + 0.14D;
        double rNow = r0 + (r1 - r0) * t;
        double phase = tick * 0.52D;
        spawnPunishGroundSigil(w, origin, tick, maxTicks, false, false);
        if (tick == 0) playSoundSafe(w, origin, 0.55f, 1.22f, "BLOCK_BEACON_ACTIVATE", "BLOCK_ENCHANTMENT_TABLE_USE", "ENTITY_EVOKER_PREPARE_SUMMON");
        // A chime every 10 ticks at the head's height, its pitch rising from 1.0 to 1.6 over the
        // run.
        if (tick % 10 == 0) {
            float pitch = (float) (1.0D + t * 0.60D);
            playSoundSafe(w, new Location(w, origin.getX(), yNow, origin.getZ()), 0.35f, pitch, "BLOCK_BEACON_AMBIENT", "BLOCK_AMETHYST_BLOCK_CHIME", "ENTITY_EXPERIENCE_ORB_PICKUP");
        }
        int points = Math.max(24, plugin.punishSpiralPoints);
        for (int i = 0; i < points; i++) {
            double frac = points <= 1 ? 0.0D : (i / (double) (points - 1));
            double u = t - frac * 0.48D;
            if (u < 0.0D) continue;
            double eu = easeInOutSine(u);
            double y = origin.getY() + (liftBlocks * eu) + 0.14D;
            double r = r0 + (r1 - r0) * u;
            double wobble = 0.05D * Math.sin((tick + i) * 0.34D);
            double rr = Math.max(0.06D, r + wobble);
            double ang = (u * turns) * (Math.PI * 2.0D) + phase;
            double blend = 0.5D + 0.5D * Math.sin(u * 8.0D + tick * 0.22D);
            Color c1 = lerpColor(cBlue, cCyan, blend);
            Color c2 = lerpColor(cCyan, cWhite, blend);
            float size = (float) (1.95D - 1.00D * u);
            Location l1 = new Location(w, origin.getX() + Math.cos(ang) * rr, y, origin.getZ() + Math.sin(ang) * rr);
            Location l2 = new Location(w, origin.getX() + Math.cos(ang + Math.PI) * rr, y, origin.getZ() + Math.sin(ang + Math.PI) * rr);
            spawnConfiguredDust(w, l1, c1, size * plugin.punishSpiralDustSizeMultiplier, plugin.punishSpiralDustParticleName);
            spawnConfiguredDust(w, l2, c2, Math.max(0.90F, size * 0.92F) * plugin.punishSpiralDustSizeMultiplier, plugin.punishSpiralDustParticleName);
            if ((i & 1) == 0) {
                double off = 0.075D;
                Location l3 = new Location(w, origin.getX() + Math.cos(ang + 0.20D) * (rr + off), y, origin.getZ() + Math.sin(ang + 0.20D) * (rr + off));
                spawnConfiguredDust(w, l3, cWhite, Math.max(0.90F, size * 0.64F) * plugin.punishSpiralDustSizeMultiplier, plugin.punishSpiralDustParticleName);
            }
            if (pFlame != null && (i % 9 == 0)) {
                try {
                    w.spawnParticle(pFlame, l1, 1, 0.01D, 0.01D, 0.01D, 0.01D * speedMul);
                    if (i % 18 == 0) w.spawnParticle(pFlame, l2, 1, 0.01D, 0.01D, 0.01D, 0.01D * speedMul);
                } catch (Throwable ignored) {}
            }
        }
        // A ring at the head's height, 0.08 outside the current radius and at least 0.18 wide,
        // rotating slower than the spiral.
        try {
            int ringPts = 42;
            double ringR = Math.max(0.18D, rNow + 0.08D);
            double ang0 = phase * 0.58D;
            for (int i = 0; i < ringPts; i++) {
                double a = ang0 + (i * ((Math.PI * 2.0D) / ringPts));
                double x = origin.getX() + Math.cos(a) * ringR;
                double z = origin.getZ() + Math.sin(a) * ringR;
                spawnConfiguredDust(w, new Location(w, x, yNow, z), ((i & 1) == 0 ? cWhite : cCyan), 1.15F * plugin.punishSpiralDustSizeMultiplier, plugin.punishSpiralDustParticleName);
            }
        } catch (Throwable ignored) {}
        // Four arms run from 1.58 blocks out at ground level inward to the centre at head height,
        // turning at a quarter of the spiral's phase.
        for (int arm = 0; arm < 4; arm++) {
            double base = phase * 0.24D + arm * (Math.PI * 0.5D);
            double sx = origin.getX() + Math.cos(base) * 1.58D;
            double sz = origin.getZ() + Math.sin(base) * 1.58D;
            for (int step = 0; step <= 6; step++) {
                double q = step / 6.0D;
                double y = origin.getY() + 0.08D + (yNow - origin.getY()) * q;
                double pull = (1.0D - q);
                double x = origin.getX() + (sx - origin.getX()) * pull;
                double z = origin.getZ() + (sz - origin.getZ()) * pull;
                spawnConfiguredDust(w, new Location(w, x, y, z), (q > 0.65D ? cWhite : cBlue), (q > 0.65D ? 0.95F : 0.78F) * plugin.punishSpiralDustSizeMultiplier, plugin.punishSpiralDustParticleName);
            }
        }
        if (pSpark != null) {
            try { w.spawnParticle(pSpark, new Location(w, origin.getX(), yNow + 0.22D, origin.getZ()), 12, 0.12D, 0.26D, 0.12D, 0.02D * speedMul); } catch (Throwable ignored) {}
        }
        if (pCloud != null && (tick % 4 == 0)) {
            try { w.spawnParticle(pCloud, origin.clone().add(0.0D, 0.08D, 0.0D), 2, 0.22D, 0.01D, 0.22D, 0.0D * speedMul); } catch (Throwable ignored) {}
        }
    }

/**
 * Draws a flat pattern 0.06 above origin: an outer ring, a counter-rotating inner ring at 54% of
 * the outer radius (at least 0.45), radial arms and small four-dot diamonds at 78% of the radius.
 * finale takes priority over grounding when choosing which plugin fields give the particle name,
 * size and speed, and adds more points, arms and a spark layer. In grounding mode the outer radius
 * grows from 0.90 to 1.90, e.g. t = 0.5 gives 1.40 with inner 0.756; otherwise it pulses around
 * 1.60 by up to 0.16.
 */
void spawnPunishGroundSigil(World w, Location origin, int tick, int maxTicks, boolean grounding, boolean finale) {
        if (w == null || origin == null) return;
        final Color cBlue = Color.fromRGB(40, 126, 255);
        final Color cCyan = Color.fromRGB(98, 255, 244);
        final Color cWhite = Color.fromRGB(220, 248, 255);
        final String dustParticleName = finale ? plugin.punishFinalDustParticleName : (grounding ? plugin.punishGroundDustParticleName : plugin.punishSpiralDustParticleName);
        final float dustSizeMultiplier = finale ? plugin.punishFinalDustSizeMultiplier : (grounding ? plugin.punishGroundDustSizeMultiplier : plugin.punishSpiralDustSizeMultiplier);
        final double speedMul = Math.max(0.0D, finale ? plugin.punishFinalParticleSpeedMultiplier : (grounding ? plugin.punishGroundParticleSpeedMultiplier : plugin.punishSpiralParticleSpeedMultiplier));
        double t = PulsarCombatModule.clamp((double) tick / (double) Math.max(1, maxTicks), 0.0D, 1.0D);
        double eased = easeInOutSine(t);
        double y = origin.getY() + 0.06D;
        double outer = grounding ? (0.90D + eased * 1.00D) : (1.60D + 0.16D * Math.sin(tick * 0.24D));
        double inner = Math.max(0.45D, outer * 0.54D);
        double spinOuter = tick * (grounding ? 0.18D : 0.34D);
        double spinInner = -tick * (grounding ? 0.22D : 0.40D);
        int outerPts = finale ? 76 : (grounding ? 34 : 58);
        for (int i = 0; i < outerPts; i++) {
            double a = spinOuter + (i * ((Math.PI * 2.0D) / outerPts));
            double x = origin.getX() + Math.cos(a) * outer;
            double z = origin.getZ() + Math.sin(a) * outer;
            Color c = (i % 3 == 0) ? cWhite : ((i & 1) == 0 ? cBlue : cCyan);
            spawnConfiguredDust(w, new Location(w, x, y, z), c, (finale ? 1.35F : 1.15F) * dustSizeMultiplier, dustParticleName);
        }
        int innerPts = finale ? 52 : 34;
        for (int i = 0; i < innerPts; i++) {
            double a = spinInner + (i * ((Math.PI * 2.0D) / innerPts));
            double x = origin.getX() + Math.cos(a) * inner;
            double z = origin.getZ() + Math.sin(a) * inner;
            spawnConfiguredDust(w, new Location(w, x, y, z), ((i & 1) == 0 ? cCyan : cWhite), (finale ? 1.05F : 0.95F) * dustSizeMultiplier, dustParticleName);
        }
        int arms = finale ? 8 : 4;
        double armLen = finale ? (outer + 0.45D) : outer;
        for (int arm = 0; arm < arms; arm++) {
            double a = spinOuter * 0.42D + (arm * ((Math.PI * 2.0D) / arms));
            int steps = finale ? 8 : 6;
            for (int step = 1; step <= steps; step++) {
                double q = step / (double) steps;
                double x = origin.getX() + Math.cos(a) * armLen * q;
                double z = origin.getZ() + Math.sin(a) * armLen * q;
                spawnConfiguredDust(w, new Location(w, x, y, z), (q > 0.7D ? cWhite : cBlue), (finale ? 0.95F : 0.82F) * dustSizeMultiplier, dustParticleName);
            }
        }
        int diamonds = finale ? 8 : 4;
        for (int d = 0; d < diamonds; d++) {
            double a = (Math.PI / diamonds) + spinInner * 0.30D + (d * ((Math.PI * 2.0D) / diamonds));
            double cx = origin.getX() + Math.cos(a) * (outer * 0.78D);
            double cz = origin.getZ() + Math.sin(a) * (outer * 0.78D);
            spawnConfiguredDust(w, new Location(w, cx + 0.12D, y, cz), cCyan, 0.88F * dustSizeMultiplier, dustParticleName);
            spawnConfiguredDust(w, new Location(w, cx - 0.12D, y, cz), cCyan, 0.88F * dustSizeMultiplier, dustParticleName);
            spawnConfiguredDust(w, new Location(w, cx, y, cz + 0.12D), cWhite, 0.88F * dustSizeMultiplier, dustParticleName);
            spawnConfiguredDust(w, new Location(w, cx, y, cz - 0.12D), cWhite, 0.88F * dustSizeMultiplier, dustParticleName);
        }
        if (finale) {
            Particle pSpark = getParticleByNameOrFallback(plugin.punishFinalSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "CRIT_MAGIC", "CRIT");
            if (pSpark != null) {
                try { w.spawnParticle(pSpark, origin.clone().add(0.0D, 0.10D, 0.0D), 24, outer * 0.55D, 0.02D, outer * 0.55D, 0.02D * speedMul); } catch (Throwable ignored) {}
            }
        }
    }

/**
 * Final flash: a finale sigil on the ground point (or at when none) drawn at tick 12 of 12, so its
 * progress is complete, then three rings at at with 18, 28 and 38 points and radii 0.55, 0.97 and
 * 1.39 rising 0.1 per ring, twelve rays 30 degrees apart reaching 1.45 blocks out and 0.55 up, and
 * spark, flame and cloud bursts.
 */
void spawnPunishFinalBurst(World w, Location at, Location groundOrigin) {
        if (w == null || at == null) return;
        Location ground = (groundOrigin == null ? at : groundOrigin).clone();
        spawnPunishGroundSigil(w, ground, 12, 12, false, true);
        final Color cBlue = Color.fromRGB(40, 126, 255);
        final Color cCyan = Color.fromRGB(98, 255, 244);
        final Color cWhite = Color.fromRGB(220, 248, 255);
        final Particle pSpark = getParticleByNameOrFallback(plugin.punishFinalSparkParticleName, "END_ROD", "FIREWORKS_SPARK", "CRIT_MAGIC", "CRIT");
        final Particle pFlame = getParticleByNameOrFallback(plugin.punishFinalFlameParticleName, "SOUL_FIRE_FLAME", "SOUL", "FLAME");
        final Particle pCloud = getParticleByNameOrFallback(plugin.punishFinalCloudParticleName, "CLOUD", "SMOKE_NORMAL", "SMOKE_LARGE");
        final double speedMul = Math.max(0.0D, plugin.punishFinalParticleSpeedMultiplier);
        double y = at.getY() + 0.25D;
        for (int ring = 0; ring < 3; ring++) {
            int pts = 18 + ring * 10;
            double radius = 0.55D + ring * 0.42D;
            for (int i = 0; i < pts; i++) {
                double a = i * ((Math.PI * 2.0D) / pts);
                double x = at.getX() + Math.cos(a) * radius;
                double z = at.getZ() + Math.sin(a) * radius;
                spawnConfiguredDust(w, new Location(w, x, y + ring * 0.10D, z), (ring == 2 ? cWhite : ((i & 1) == 0 ? cBlue : cCyan)), (1.15F + ring * 0.10F) * plugin.punishFinalDustSizeMultiplier, plugin.punishFinalDustParticleName);
            }
        }
        for (int ray = 0; ray < 12; ray++) {
            double a = ray * (Math.PI / 6.0D);
            for (int step = 1; step <= 5; step++) {
                double q = step / 5.0D;
                double x = at.getX() + Math.cos(a) * (1.45D * q);
                double yy = y + 0.05D + 0.55D * q;
                double z = at.getZ() + Math.sin(a) * (1.45D * q);
                spawnConfiguredDust(w, new Location(w, x, yy, z), (q > 0.6D ? cWhite : cCyan), 0.95F * plugin.punishFinalDustSizeMultiplier, plugin.punishFinalDustParticleName);
            }
        }
        if (pSpark != null) {
            try { w.spawnParticle(pSpark, at.clone().add(0.0D, 0.24D, 0.0D), 26, 0.42D, 0.30D, 0.42D, 0.03D * speedMul); } catch (Throwable ignored) {}
        }
        if (pFlame != null) {
            try { w.spawnParticle(pFlame, at.clone().add(0.0D, 0.12D, 0.0D), 18, 0.44D, 0.16D, 0.44D, 0.01D * speedMul); } catch (Throwable ignored) {}
        }
        if (pCloud != null) {
            try { w.spawnParticle(pCloud, at.clone().add(0.0D, 0.18D, 0.0D), 10, 0.28D, 0.12D, 0.28D, 0.01D * speedMul); } catch (Throwable ignored) {}
        }
    }

void updatePunishPhantomBlocks(PulsarAC.PunishSequence seq, Location center, Location groundOrigin, int tick, int maxTicks, boolean grounding) {
    }

void clearPunishPhantomBlocks(PulsarAC.PunishSequence seq, Location focus) {
    }

/**
 * Maps 0..1 onto a sine curve that starts and ends slowly; input is clamped, and 0, 0.5 and 1 map
 * to themselves. Example: 0.25 gives 0.5 - 0.5 cos(pi/4), about 0.146.
 */
double easeInOutSine(double t) {
        double tt = PulsarCombatModule.clamp(t, 0.0D, 1.0D);
        return 0.5D - 0.5D * Math.cos(Math.PI * tt);
    }

/**
 * Linear interpolation with t clamped to 0..1, so the result stays between a and b.
 */
double lerp(double a, double b, double t) {
        double tt = PulsarCombatModule.clamp(t, 0.0D, 1.0D);
        return a + (b - a) * tt;
    }

/**
 * Blends each RGB channel separately, rounds, and clamps to 0..255; a null colour returns the
 * other one. Example: black to white at 0.5 gives 127.5 per channel, which rounds to 128.
 */
Color lerpColor(Color a, Color b, double t) {
        if (a == null) return b;
        if (b == null) return a;
        double tt = PulsarCombatModule.clamp(t, 0.0D, 1.0D);
        int r = (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * tt);
        int g = (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * tt);
        int bl = (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * tt);
        r = Math.max(0, Math.min(255, r));
        g = Math.max(0, Math.min(255, g));
        bl = Math.max(0, Math.min(255, bl));
        return Color.fromRGB(r, g, bl);
    }

/**
 * Resolves the configured particle, falling back to REDSTONE. Dust types get colour and size
 * through spawnDust; any other particle is spawned without colour, with a count taken from the
 * size, e.g. size 1.6 spawns 2 and size 0.3 spawns 1. If spawning throws, the coloured dust is
 * drawn instead.
 */
void spawnConfiguredDust(World w, Location loc, Color c, float size, String configuredParticleName) {
        Particle particle = getParticleByNameOrFallback(configuredParticleName, "REDSTONE");
        if (particle == null) {
            spawnDust(w, loc, c, size);
            return;
        }
        if (isDustParticle(particle)) {
            spawnDust(w, loc, c, size);
            return;
        }
        try {
            w.spawnParticle(particle, loc, Math.max(1, Math.round(Math.max(0.4f, size))), 0.0D, 0.0D, 0.0D, 0.0D);
        } catch (Throwable ignored) {
            spawnDust(w, loc, c, size);
        }
    }

/**
 * The configured name wins when it resolves; otherwise the fallbacks are tried in the order given,
 * and null results when none resolves.
 */
Particle getParticleByNameOrFallback(String configuredName, String... fallbackNames) {
        Particle configured = getParticleSafe(configuredName);
        if (configured != null) return configured;
        return getParticleSafe(fallbackNames);
    }

/**
 * Each name is trimmed and upper-cased before the enum lookup; a name that is not a constant on
 * this server throws and is skipped, so older and newer names can be listed together.
 */
Particle getParticleSafe(String... names) {
        if (names == null) return null;
        for (String n : names) {
            if (n == null) continue;
            String nn = n.trim();
            if (nn.isEmpty()) continue;
            try { return Particle.valueOf(nn.toUpperCase(java.util.Locale.ROOT)); } catch (Throwable ignored) {}
        }
        return null;
    }

/**
 * Like getParticleSafe, but when no listed name exists it returns CLOUD, or the first Particle
 * constant if even that lookup fails, so callers get null only from an empty enum.
 */
Particle particleCompat(String... names) {
        Particle p = getParticleSafe(names);
        if (p != null) return p;
        Particle fallback;
        try { fallback = Particle.valueOf("CLOUD"); } catch (Throwable ignored) {
            Particle[] values = Particle.values();
            fallback = values.length == 0 ? null : values[0];
        }
        return fallback;
    }

/**
 * Matches both enum names used for coloured dust, the types that take DustOptions.
 */
boolean isDustParticle(Particle particle) {
        if (particle == null) return false;
        String n = String.valueOf(particle.name());
        return "DUST".equals(n) || "REDSTONE".equals(n);
    }

/**
 * Returns the first name that is an EntityType constant; names are used as given, without trimming
 * or case changes.
 */
EntityType entityTypeCompat(String... names) {
        if (names == null) return null;
        for (String n : names) {
            if (n == null) continue;
            try { return EntityType.valueOf(n); } catch (Throwable ignored) {}
        }
        return null;
    }

/**
 * Tries each name first as a static field of Enchantment read by reflection, and only if that
 * throws through a getByName method found by reflection. A successful field read is returned
 * directly; a getByName result is returned only when it is an Enchantment, otherwise the next name
 * is tried.
 */
Enchantment enchantmentCompat(String... names) {
        if (names == null) return null;
        for (String n : names) {
            if (n == null) continue;
            String name = n.trim();
            if (name.isEmpty()) continue;

            try {
                return (Enchantment) Enchantment.class.getField(name).get(null);
            } catch (Throwable ignored) {
                try {
                    Method m = Enchantment.class.getMethod("getByName", String.class);
                    Object o = m.invoke(null, name);
                    if (o instanceof Enchantment) return (Enchantment) o;
                } catch (Throwable ignored2) {}
            }
        }
        return null;
    }

/**
 * Plays the first name that resolves as a Sound constant and plays without throwing, then stops,
 * so the names form an ordered list of fallbacks; names are trimmed but not upper-cased.
 */
void playSoundSafe(World w, Location at, float vol, float pitch, String... names) {
        if (w == null || at == null || names == null) return;
        for (String n : names) {
            if (n == null) continue;
            String nn = n.trim();
            if (nn.isEmpty()) continue;
            try {
                Sound s = Sound.valueOf(nn);
                w.playSound(at, s, vol, pitch);
                return;
            } catch (Throwable ignored) {}
        }
    }

/**
 * List form used for the sound names stored in the plugin fields.
 */
void playSoundSafe(World w, Location at, float vol, float pitch, List<String> names) {
        if (names == null || names.isEmpty()) return;
        playSoundSafe(w, at, vol, pitch, names.toArray(new String[0]));
    }

/**
 * Start, loop and finish sounds read names, volume and pitch from the plugin fields set by the
 * last applied profile.
 */
void playPunishStartSound(Location at) {
        if (at == null) return;
        try { playSoundSafe(at.getWorld(), at, plugin.punishSoundStartVolume, plugin.punishSoundStartPitch, plugin.punishSoundStartNames); } catch (Throwable ignored) {}
    }

/**
 * Plays on ticks that are multiples of the interval, which is at least 1: interval 10 plays on
 * ticks 0, 10 and 20, and negative ticks never play.
 */
void playPunishLoopSoundIfNeeded(Location at, int tick) {
        if (at == null) return;
        int interval = Math.max(1, plugin.punishSoundLoopIntervalTicks);
        if (tick < 0 || (tick % interval) != 0) return;
        try { playSoundSafe(at.getWorld(), at, plugin.punishSoundLoopVolume, plugin.punishSoundLoopPitch, plugin.punishSoundLoopNames); } catch (Throwable ignored) {}
    }

void playPunishFinishSound(Location at) {
        if (at == null) return;
        try { playSoundSafe(at.getWorld(), at, plugin.punishSoundFinishVolume, plugin.punishSoundFinishPitch, plugin.punishSoundFinishNames); } catch (Throwable ignored) {}
    }

/**
 * Copies a profile into the plugin-wide fields that the field-reading sound, particle and drop
 * methods use; a null profile leaves them unchanged. Sound name lists are copied into new lists,
 * other values are assigned directly. The ascension settings and the inventory drop profile are
 * not copied; their users read them from the profile itself.
 */
void applyPunishProfileLegacy(PunishAnimationProfile profile) {
        if (profile == null) return;
        plugin.punishSoundStartNames = new ArrayList<>(profile.soundStartNames);
        plugin.punishSoundStartVolume = profile.soundStartVolume;
        plugin.punishSoundStartPitch = profile.soundStartPitch;

        plugin.punishSoundLoopNames = new ArrayList<>(profile.soundLoopNames);
        plugin.punishSoundLoopVolume = profile.soundLoopVolume;
        plugin.punishSoundLoopPitch = profile.soundLoopPitch;
        plugin.punishSoundLoopIntervalTicks = profile.soundLoopIntervalTicks;

        plugin.punishSoundFinishNames = new ArrayList<>(profile.soundFinishNames);
        plugin.punishSoundFinishVolume = profile.soundFinishVolume;
        plugin.punishSoundFinishPitch = profile.soundFinishPitch;

        plugin.punishGroundDustParticleName = profile.groundDustParticleName;
        plugin.punishGroundSparkParticleName = profile.groundSparkParticleName;
        plugin.punishGroundCloudParticleName = profile.groundCloudParticleName;
        plugin.punishGroundDustSizeMultiplier = profile.groundDustSizeMultiplier;
        plugin.punishGroundParticleSpeedMultiplier = profile.groundParticleSpeedMultiplier;

        plugin.punishSpiralDustParticleName = profile.spiralDustParticleName;
        plugin.punishSpiralFlameParticleName = profile.spiralFlameParticleName;
        plugin.punishSpiralSparkParticleName = profile.spiralSparkParticleName;
        plugin.punishSpiralCloudParticleName = profile.spiralCloudParticleName;
        plugin.punishSpiralDustSizeMultiplier = profile.spiralDustSizeMultiplier;
        plugin.punishSpiralParticleSpeedMultiplier = profile.spiralParticleSpeedMultiplier;
        plugin.punishSpiralPoints = profile.spiralPoints;

        plugin.punishBlackHoleInnerParticleName = profile.blackHoleInnerParticleName;
        plugin.punishBlackHoleOuterParticleName = profile.blackHoleOuterParticleName;
        plugin.punishBlackHoleCloudParticleName = profile.blackHoleCloudParticleName;
        plugin.punishBlackHoleSparkParticleName = profile.blackHoleSparkParticleName;
        plugin.punishBlackHoleDustSizeMultiplier = profile.blackHoleDustSizeMultiplier;
        plugin.punishBlackHoleParticleSpeedMultiplier = profile.blackHoleParticleSpeedMultiplier;
        plugin.punishBlackHoleDurationTicks = profile.blackHoleDurationTicks;
        plugin.punishBlackHoleRadius = profile.blackHoleRadius;
        plugin.punishBlackHoleSinkDepth = profile.blackHoleSinkDepth;
        plugin.punishBlackHoleOrbitRadius = profile.blackHoleOrbitRadius;
        plugin.punishBlackHoleDiscPoints = profile.blackHoleDiscPoints;
        plugin.punishBlackHoleCloudHeight = profile.blackHoleCloudHeight;
        plugin.punishBlackHoleSwirlSpeed = profile.blackHoleSwirlSpeed;


        plugin.punishFinalDustParticleName = profile.finalDustParticleName;
        plugin.punishFinalSparkParticleName = profile.finalSparkParticleName;
        plugin.punishFinalFlameParticleName = profile.finalFlameParticleName;
        plugin.punishFinalCloudParticleName = profile.finalCloudParticleName;
        plugin.punishFinalDustSizeMultiplier = profile.finalDustSizeMultiplier;
        plugin.punishFinalParticleSpeedMultiplier = profile.finalParticleSpeedMultiplier;

        plugin.punishDropVelocityMinXZ = profile.dropVelocityMinXZ;
        plugin.punishDropVelocityMaxXZ = profile.dropVelocityMaxXZ;
        plugin.punishDropVelocityMinY = profile.dropVelocityMinY;
        plugin.punishDropVelocityMaxY = profile.dropVelocityMaxY;

        plugin.punishTrailDustParticleName = profile.trailDustParticleName;
        plugin.punishTrailFlameParticleName = profile.trailFlameParticleName;
        plugin.punishTrailSmokeParticleName = profile.trailSmokeParticleName;
        plugin.punishTrailAshParticleName = profile.trailAshParticleName;
        plugin.punishTrailLavaParticleName = profile.trailLavaParticleName;
        plugin.punishTrailSparkParticleName = profile.trailSparkParticleName;
        plugin.punishTrailDustSizeMultiplier = profile.trailDustSizeMultiplier;
        plugin.punishTrailParticleSpeedMultiplier = profile.trailParticleSpeedMultiplier;
    }

// --- Punishment animation hook-ins ---

void playPunishStartSound(Location at, PunishAnimationProfile profile) {
        // Each hook applies the profile just before the sound, so it plays with that profile's
        // names, volume and pitch.
        applyPunishProfileLegacy(profile);
        playPunishStartSound(at);
    }

void playPunishLoopSoundIfNeeded(Location at, int tick, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        playPunishLoopSoundIfNeeded(at, tick);
    }

void playPunishFinishSound(Location at, PunishAnimationProfile profile) {
        applyPunishProfileLegacy(profile);
        playPunishFinishSound(at);
    }

/**
 * Draws one coloured dust particle with size at least 0.6. When the dust call fails, it falls back
 * to the entity-effect particle with count 0, where the three offsets carry the colour as 0..1
 * channel values and the extra value 1 is passed.
 */
void spawnDust(World w, Location loc, Color c, float size) {
        if (w == null || loc == null || c == null) return;
        try {
            Particle.DustOptions opt = new Particle.DustOptions(c, Math.max(0.6f, size));
            w.spawnParticle(particleCompat("DUST","REDSTONE"), loc, 1, 0.0D, 0.0D, 0.0D, 0.0D, opt);
        } catch (Throwable ignored) {
            try { w.spawnParticle(particleCompat("ENTITY_EFFECT","SPELL_MOB"), loc, 0, c.getRed() / 255.0D, c.getGreen() / 255.0D, c.getBlue() / 255.0D, 1.0D); } catch (Throwable ignored2) {}
        }
    }

/**
 * Ids outside 1..10 are replaced by 1, so the default branch serves only id 10. The cases differ
 * only in their type label, five particle names and the start, loop and finish sound lists, whose
 * entries are fallbacks tried in order.
 */
PunishAnimationProfile loadPunishmentAnimationProfile(int requestedId) {
        int id = requestedId;
        if (id < 1 || id > 10) id = 1;
        switch (id) {
            case 1: return buildAnimProfile(1, "blackhole", "PORTAL", "DRAGON_BREATH", "END_ROD", "PORTAL", "DRAGON_BREATH", snd("ENTITY_WITHER_SPAWN", "BLOCK_BEACON_POWER_SELECT"), snd("BLOCK_PORTAL_AMBIENT", "BLOCK_BEACON_AMBIENT"), snd("ENTITY_GENERIC_EXPLODE"));
            case 2: return buildAnimProfile(2, "ascension", "FLAME", "LAVA", "CRIT", "SMOKE_LARGE", "LAVA", snd("ITEM_FIRECHARGE_USE", "ENTITY_BLAZE_SHOOT"), snd("BLOCK_FIRE_AMBIENT", "ENTITY_BLAZE_BURN"), snd("ENTITY_GENERIC_EXPLODE"));
            case 3: return buildAnimProfile(3, "vortex", "SNOWBALL", "SNOW_SHOVEL", "END_ROD", "CLOUD", "SNOWFLAKE", snd("BLOCK_GLASS_BREAK", "BLOCK_AMETHYST_BLOCK_CHIME"), snd("BLOCK_POWDER_SNOW_STEP", "BLOCK_SNOW_STEP"), snd("ENTITY_PLAYER_HURT_FREEZE", "ENTITY_GENERIC_EXPLODE"));
            case 4: return buildAnimProfile(4, "implosion", "SOUL_FIRE_FLAME", "SOUL", "END_ROD", "CLOUD", "SOUL_FIRE_FLAME", snd("PARTICLE_SOUL_ESCAPE", "BLOCK_SOUL_SAND_BREAK"), snd("BLOCK_SOUL_SAND_STEP", "AMBIENT_SOUL_SAND_VALLEY_LOOP"), snd("ENTITY_GENERIC_EXPLODE"));
            case 5: return buildAnimProfile(5, "launch", "DRAGON_BREATH", "PORTAL", "ENCHANTMENT_TABLE", "END_ROD", "PORTAL", snd("ENTITY_ENDERMAN_TELEPORT", "BLOCK_PORTAL_TRIGGER"), snd("BLOCK_PORTAL_AMBIENT"), snd("ENTITY_ENDER_DRAGON_GROWL", "ENTITY_GENERIC_EXPLODE"));
            case 6: return buildAnimProfile(6, "pendulum", "ELECTRIC_SPARK", "CRIT_MAGIC", "END_ROD", "CLOUD", "ELECTRIC_SPARK", snd("ENTITY_LIGHTNING_BOLT_THUNDER", "ITEM_TRIDENT_THUNDER"), snd("BLOCK_BEACON_AMBIENT"), snd("ENTITY_LIGHTNING_BOLT_IMPACT", "ENTITY_GENERIC_EXPLODE"));
            case 7: return buildAnimProfile(7, "spin", "VILLAGER_HAPPY", "COMPOSTER", "HEART", "CLOUD", "END_ROD", snd("BLOCK_GRASS_BREAK", "ENTITY_PLAYER_LEVELUP"), snd("BLOCK_SWEET_BERRY_BUSH_BREAK"), snd("ENTITY_GENERIC_EXPLODE"));
            case 8: return buildAnimProfile(8, "yoyo", "REDSTONE", "DAMAGE_INDICATOR", "LAVA", "SMOKE_LARGE", "CRIT", snd("ENTITY_PLAYER_HURT", "ENTITY_WITHER_HURT"), snd("ENTITY_WARDEN_HEARTBEAT", "BLOCK_BEACON_AMBIENT"), snd("ENTITY_GENERIC_EXPLODE"));
            case 9: return buildAnimProfile(9, "helix", "SPELL_WITCH", "ENCHANTMENT_TABLE", "PORTAL", "END_ROD", "SPELL_MOB", snd("BLOCK_ENCHANTMENT_TABLE_USE", "ENTITY_ILLUSIONER_CAST_SPELL"), snd("BLOCK_BEACON_AMBIENT"), snd("ENTITY_GENERIC_EXPLODE"));
            default: return buildAnimProfile(10, "freefall", "FLAME", "END_ROD", "TOTEM_OF_UNDYING", "CLOUD", "WAX_ON", snd("ITEM_TOTEM_USE", "BLOCK_BEACON_ACTIVATE"), snd("BLOCK_BEACON_AMBIENT"), snd("ENTITY_GENERIC_EXPLODE"));
        }
    }

/**
 * Fixed-size list view of the given names; applyPunishProfileLegacy copies it into a new list
 * before storing it in the plugin.
 */
static List<String> snd(String... names) {
        return java.util.Arrays.asList(names);
    }

/**
 * Fills a profile from the given names with the same fixed numbers for every id, reusing the dust,
 * flame, spark, cloud and trail names across several effect groups and adding a fixed LAVA entry.
 * Each call builds a new inventory drop profile with its own empty source point list, so profiles
 * do not share that list.
 */
PunishAnimationProfile buildAnimProfile(int id, String type, String dust, String flame, String spark, String cloud, String trail, List<String> sndStart, List<String> sndLoop, List<String> sndFinish) {
        return new PunishAnimationProfile(
                id,
                type,
                sndStart, 1.0f, 0.90f,
                sndLoop, 0.45f, 1.10f, 10,
                sndFinish, 1.0f, 1.0f,
                dust, spark, cloud, 1.0f, 1.0D,
                dust, flame, spark, cloud, 1.0f, 1.0D, 170,
                dust, flame, cloud, spark, 1.0f, 1.0D,
                60, 1.9D, 0.85D, 0.24D, 72, 0.10D, 0.42D,
                dust, spark, cloud, trail, 1.0f, 1.0D,
                60, 6.0D, 0.95D, 30, 0.36D, dust, spark, flame, cloud,
                1.0f, 1.0D,
                0.55D, 1.05D, 0.25D, 0.55D,
                dust, flame, cloud, trail, "LAVA", spark,
                1.0f, 1.0D,
                new PunishInventoryDropProfile(
                        "scatter",
                        "origin",
                        "round_robin",
                        "random",
                        0.35D,
                        0.0D,
                        0.0D,
                        0.0D,
                        5,
                        4.0D,
                        0.0D,
                        5,
                        8.0D,
                        0.0D,
                        3.0D,
                        true,
                        new java.util.ArrayList<>(),
                        0.0D,
                        1.0D,
                        0.0D,
                        1.0D,
                        20,
                        true
                )
        );
    }

/**
 * Returns a new drop profile with the same constants as the one built into buildAnimProfile and a
 * new empty source point list on each call.
 */
PunishInventoryDropProfile loadPunishInventoryDropProfile(FileConfiguration animCfg) {
    return new PunishInventoryDropProfile(
            "scatter",
            "origin",
            "round_robin",
            "random",
            0.35D,
            0.0D,
            0.0D,
            0.0D,
            5,
            4.0D,
            0.0D,
            5,
            8.0D,
            0.0D,
            3.0D,
            true,
            new java.util.ArrayList<>(),
            0.0D,
            1.0D,
            0.0D,
            1.0D,
            20,
            true
    );
}

/**
 * Input is trimmed and lower-cased; several spellings map to each mode, and null or any unknown
 * value becomes scatter.
 */
String normalizePunishInventoryDropMode(String raw) {
    String v = raw == null ? "scatter" : raw.trim().toLowerCase(java.util.Locale.ROOT);
    if (v.equals("source-points") || v.equals("source_points") || v.equals("points") || v.equals("sources")) return "source_points";
    if (v.equals("circle") || v.equals("ring")) return "circle";
    if (v.equals("line") || v.equals("row")) return "line";
    if (v.equals("cross") || v.equals("plus")) return "cross";
    return "scatter";
}

/**
 * finish, current and player select the finish point; anything else, including null, selects
 * origin.
 */
String normalizePunishInventoryDropAnchor(String raw) {
    String v = raw == null ? "origin" : raw.trim().toLowerCase(java.util.Locale.ROOT);
    if (v.equals("finish") || v.equals("current") || v.equals("player")) return "finish";
    return "origin";
}

/**
 * Only random keeps random order; sequential, null and every other value become round_robin.
 */
String normalizePunishInventoryDropDistribution(String raw) {
    String v = raw == null ? "round_robin" : raw.trim().toLowerCase(java.util.Locale.ROOT);
    if (v.equals("random")) return "random";
    if (v.equals("sequential")) return "round_robin";
    return "round_robin";
}

/**
 * Maps aliases onto the canonical launch mode names that the other methods compare with equals;
 * null and unknown values become random. Example: " Meteor-Rain " trims and lower-cases to
 * meteor-rain and returns rain.
 */
String normalizePunishInventoryDropLaunchMode(String raw) {
    String v = raw == null ? "random" : raw.trim().toLowerCase(java.util.Locale.ROOT);
    if (v.equals("away") || v.equals("away-from-origin") || v.equals("away_from_origin") || v.equals("radial") || v.equals("outward")) return "away_from_anchor";
    if (v.equals("to-center") || v.equals("to_center") || v.equals("toward-center") || v.equals("toward-origin") || v.equals("toward_origin")) return "toward_anchor";
    if (v.equals("toward-player") || v.equals("toward_player") || v.equals("aim-player") || v.equals("aim_player")) return "toward_player";
    if (v.equals("arc") || v.equals("trajectory") || v.equals("parabola") || v.equals("parabolic")) return "arc";
    if (v.equals("high-arc") || v.equals("high_arc") || v.equals("big-arc") || v.equals("big_arc")) return "high_arc";
    if (v.equals("orbit") || v.equals("orbit-fall") || v.equals("orbit_fall") || v.equals("orbit-then-fall") || v.equals("orbit_then_fall")) return "orbit_then_fall";
    if (v.equals("spiral-fall") || v.equals("spiral_fall") || v.equals("tornado") || v.equals("cyclone")) return "spiral_fall";
    if (v.equals("boomerang") || v.equals("return")) return "boomerang";
    if (v.equals("rain") || v.equals("meteor") || v.equals("meteor-rain") || v.equals("meteor_rain")) return "rain";
    if (v.equals("up") || v.equals("upward")) return "upward";
    if (v.equals("fixed") || v.equals("vector")) return "fixed";
    return "random";
}


/**
 * Ids 1 to 10, matching the cases in loadPunishmentAnimationProfile.
 */
List<Integer> getAvailablePunishmentAnimationProfileIds() {
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
        for (int i = 1; i <= 10; i++) ids.add(i);
        return ids;
    }

/**
 * The override selector, when set, takes precedence over the configured one; it is read but not
 * cleared here. off gives 0 and disables the animation, random picks uniformly from the ids, and a
 * number outside the list falls back to the first id. Examples: "7" gives 7, "42" gives 1, "off"
 * gives 0, an empty string gives 1.
 */
int resolvePunishmentAnimationIdForNextPunish() {
        String base = plugin.nextPunishAnimationSelectorOverride != null ? plugin.nextPunishAnimationSelectorOverride : plugin.punishAnimationSelector;
        String selector = normalizePunishAnimationSelector(base);
        if ("0".equals(selector)) return 0;

        List<Integer> available = getAvailablePunishmentAnimationProfileIds();
        if (available.isEmpty()) return 1;

        if ("random".equals(selector)) {
            return available.get(ThreadLocalRandom.current().nextInt(available.size()));
        }

        try {
            int id = Integer.parseInt(selector);
            if (id <= 0) return 0;
            if (available.contains(id)) return id;
            return available.get(0);
        } catch (Throwable ignored) {}

        return available.get(0);
    }

/**
 * Normalizes a selector to "0", "random" or a number string. Negative numbers clamp to "0", so
 * "-3" disables animations, while empty or unrecognised text becomes "1".
 */
String normalizePunishAnimationSelector(String value) {
        String s = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.isEmpty()) return "1";
        if ("off".equals(s) || "none".equals(s) || "disable".equals(s) || "disabled".equals(s)) return "0";
        if ("rand".equals(s) || "rnd".equals(s) || "random".equals(s)) return "random";
        try {
            int id = Integer.parseInt(s);
            return String.valueOf(Math.max(0, id));
        } catch (Throwable ignored) {}
        return "1";
    }

/**
 * Picks the id whose settings get loaded into the plugin fields: the configured number when it is
 * in the list, otherwise the first id, so random and off both use profile 1. The override selector
 * is not consulted.
 */
int resolvePunishmentAnimationPreviewId() {
        List<Integer> available = getAvailablePunishmentAnimationProfileIds();
        if (available.isEmpty()) return 1;
        String selector = normalizePunishAnimationSelector(plugin.punishAnimationSelector);
        if ("random".equals(selector) || "0".equals(selector)) return available.get(0);
        try {
            int id = Integer.parseInt(selector);
            if (id > 0 && available.contains(id)) return id;
        } catch (Throwable ignored) {}
        return available.get(0);
    }

/**
 * Applies the preview profile to the plugin fields so the field-reading effects have settings
 * before any profile-taking wrapper has run.
 */
void reloadPunishmentAnimationSettings() {
        int previewId = resolvePunishmentAnimationPreviewId();
        applyPunishProfileLegacy(loadPunishmentAnimationProfile(previewId));
    }


/**
 * One frame of the black hole disc, 0.04 above origin. The outer radius grows from 75% to 100% of
 * the configured radius (at least 0.30) and the inner radius falls from 40% to 18% of the outer;
 * radius 2.0 gives outer 1.5 and inner 0.6 at the start, outer 2.0 and inner 0.36 at the end. The
 * outer ring uses at least 16 points with every fifth in the glow colour, an inner band of half as
 * many (at least 10) turns the other way, and four arms curve inward to 18% of the outer radius.
 */
void spawnPunishBlackHole(World w, Location origin, int tick, int maxTicks) {
        if (w == null || origin == null) return;

        final double t = PulsarCombatModule.clamp((double) tick / (double) Math.max(1, maxTicks), 0.0D, 1.0D);
        final double eased = easeInOutSine(t);
        final double y = origin.getY() + 0.04D;
        final double outer = Math.max(0.30D, plugin.punishBlackHoleRadius * (0.75D + 0.25D * eased));
        final double inner = Math.max(0.12D, outer * (0.18D + 0.22D * (1.0D - eased)));
        final double speedMul = Math.max(0.0D, plugin.punishBlackHoleParticleSpeedMultiplier);
        final Color cOuter = Color.fromRGB(18, 18, 24);
        final Color cInner = Color.fromRGB(4, 4, 8);
        final Color cGlow = Color.fromRGB(54, 0, 82);

        int outerPts = Math.max(16, plugin.punishBlackHoleDiscPoints);
        for (int i = 0; i < outerPts; i++) {
            double a = (i * ((Math.PI * 2.0D) / outerPts)) + tick * plugin.punishBlackHoleSwirlSpeed * 0.35D;
            double r = outer * (0.92D + 0.08D * Math.sin(tick * 0.18D + i * 0.37D));
            double x = origin.getX() + Math.cos(a) * r;
            double z = origin.getZ() + Math.sin(a) * r;
            spawnConfiguredDust(w, new Location(w, x, y, z), (i % 5 == 0 ? cGlow : cOuter), (0.95F + (float) eased * 0.15F) * plugin.punishBlackHoleDustSizeMultiplier, plugin.punishBlackHoleOuterParticleName);
        }

        int innerPts = Math.max(10, outerPts / 2);
        for (int i = 0; i < innerPts; i++) {
            double q = i / (double) Math.max(1, innerPts - 1);
            double a = (-tick * plugin.punishBlackHoleSwirlSpeed * 0.65D) + (i * ((Math.PI * 2.0D) / innerPts));
            double r = inner + q * (outer - inner) * 0.55D;
            double x = origin.getX() + Math.cos(a) * r;
            double z = origin.getZ() + Math.sin(a) * r;
            spawnConfiguredDust(w, new Location(w, x, y + 0.005D + q * 0.03D, z), (q > 0.55D ? cOuter : cInner), (0.78F + (float) (0.18D * (1.0D - q))) * plugin.punishBlackHoleDustSizeMultiplier, plugin.punishBlackHoleInnerParticleName);
        }

        for (int arm = 0; arm < 4; arm++) {
            double base = tick * plugin.punishBlackHoleSwirlSpeed * 0.48D + arm * (Math.PI * 0.5D);
            for (int step = 1; step <= 9; step++) {
                double q = step / 9.0D;
                double r = outer * (1.0D - q * 0.82D);
                double x = origin.getX() + Math.cos(base + q * 1.15D) * r;
                double z = origin.getZ() + Math.sin(base + q * 1.15D) * r;
                spawnConfiguredDust(w, new Location(w, x, y + q * 0.04D, z), (q > 0.65D ? cGlow : cOuter), (0.74F + (float) (0.10D * q)) * plugin.punishBlackHoleDustSizeMultiplier, plugin.punishBlackHoleInnerParticleName);
            }
        }

        Particle pCloud = getParticleByNameOrFallback(plugin.punishBlackHoleCloudParticleName, "SMOKE_LARGE", "SMOKE_NORMAL", "CLOUD");
        Particle pSpark = getParticleByNameOrFallback(plugin.punishBlackHoleSparkParticleName, "PORTAL", "CRIT_MAGIC", "SPELL_WITCH", "END_ROD");
        // Clouds every second tick at the configured cloud height and sparks every third tick,
        // both spread in proportion to the current disc size.
        if (pCloud != null && (tick % 2 == 0)) {
            try { w.spawnParticle(pCloud, origin.clone().add(0.0D, plugin.punishBlackHoleCloudHeight, 0.0D), 4, outer * 0.25D, 0.02D, outer * 0.25D, 0.002D * speedMul); } catch (Throwable ignored) {}
        }
        if (pSpark != null && (tick % 3 == 0)) {
            try { w.spawnParticle(pSpark, origin.clone().add(0.0D, 0.08D, 0.0D), 8, outer * 0.20D, 0.03D, outer * 0.20D, 0.01D * speedMul); } catch (Throwable ignored) {}
        }
    }

/**
 * Final flash for the black hole, drawn flat on the ground point (or at when none): four rings of
 * 18, 30, 42 and 54 points with radii 0.35 to 1.37, the outermost in the flash colour, then ten
 * rays 36 degrees apart reaching 1.2 blocks out and 0.42 up. Spark, flame and cloud bursts spawn
 * at at rather than on the ground point.
 */
void spawnPunishBlackHoleFinalBurst(World w, Location at, Location groundOrigin) {
        if (w == null || at == null) return;
        Location ground = (groundOrigin == null ? at : groundOrigin).clone();
        Color cCore = Color.fromRGB(8, 8, 10);
        Color cOuter = Color.fromRGB(34, 18, 48);
        Color cFlash = Color.fromRGB(118, 76, 158);
        Particle pSpark = getParticleByNameOrFallback(plugin.punishFinalSparkParticleName, "PORTAL", "CRIT_MAGIC", "END_ROD");
        Particle pFlame = getParticleByNameOrFallback(plugin.punishFinalFlameParticleName, "SOUL_FIRE_FLAME", "SOUL", "FLAME");
        Particle pCloud = getParticleByNameOrFallback(plugin.punishFinalCloudParticleName, "SMOKE_LARGE", "SMOKE_NORMAL", "CLOUD");
        final double speedMul = Math.max(0.0D, plugin.punishFinalParticleSpeedMultiplier);
        double y = ground.getY() + 0.08D;

        int rings = 4;
        for (int ring = 0; ring < rings; ring++) {
            int pts = 18 + ring * 12;
            double radius = 0.35D + ring * 0.34D;
            for (int i = 0; i < pts; i++) {
                double a = i * ((Math.PI * 2.0D) / pts);
                double x = ground.getX() + Math.cos(a) * radius;
                double z = ground.getZ() + Math.sin(a) * radius;
                spawnConfiguredDust(w, new Location(w, x, y + ring * 0.02D, z), (ring == rings - 1 ? cFlash : ((i & 1) == 0 ? cOuter : cCore)), (0.95F + ring * 0.08F) * plugin.punishFinalDustSizeMultiplier, plugin.punishFinalDustParticleName);
            }
        }
        for (int ray = 0; ray < 10; ray++) {
            double a = ray * (Math.PI / 5.0D);
            for (int step = 1; step <= 6; step++) {
                double q = step / 6.0D;
                double x = ground.getX() + Math.cos(a) * (1.20D * q);
                double yy = y + 0.04D + 0.42D * q;
                double z = ground.getZ() + Math.sin(a) * (1.20D * q);
                spawnConfiguredDust(w, new Location(w, x, yy, z), (q > 0.65D ? cFlash : cOuter), 0.86F * plugin.punishFinalDustSizeMultiplier, plugin.punishFinalDustParticleName);
            }
        }
        if (pSpark != null) {
            try { w.spawnParticle(pSpark, at.clone().add(0.0D, 0.20D, 0.0D), 28, 0.38D, 0.26D, 0.38D, 0.03D * speedMul); } catch (Throwable ignored) {}
        }
        if (pFlame != null) {
            try { w.spawnParticle(pFlame, at.clone().add(0.0D, 0.10D, 0.0D), 14, 0.32D, 0.12D, 0.32D, 0.01D * speedMul); } catch (Throwable ignored) {}
        }
        if (pCloud != null) {
            try { w.spawnParticle(pCloud, at.clone().add(0.0D, 0.14D, 0.0D), 16, 0.24D, 0.10D, 0.24D, 0.01D * speedMul); } catch (Throwable ignored) {}
        }
    }

/**
 * Convenience entry with no admin, no item drop and the default event kind, level and delay; the
 * boolean result is discarded.
 */
void executePunishCommands(Player suspect, List<String> cmds) {
        startPunishSequence(suspect, cmds, null, false);
    }

}
