/*
 * Turns Bukkit events and inbound ProtocolLib packets into per-player combat measurements, queues
 * each landed hit for the remote model, and turns remote answers into display, history, evidence
 * and punishment actions. Movement, swing and attack packets reach handlePacketOnMain on the
 * server thread, which updates PlayerCombatState and stores attempt reach stamps. onHit later
 * measures the damaging hit with computeHitInfo, swaps in a matching stamp, and enqueues a
 * PendingRemoteMlHit. processHitDetectionResult applies a hit together with its TypeProbs. Shared
 * state lives on the plugin in UUID-keyed maps such as states and glideStates, created on join or
 * first use and removed on quit. Around this sit ray and box geometry, leniency checks for
 * liquids, effects and stacked bodies, evidence file builders, dataset readers and chat colour
 * formatting.
 */
package pulsar.pulsar;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerOptions;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import pulsar.pulsar.admin.PigRideSession;
import pulsar.pulsar.combat.AttemptReachStamp;
import pulsar.pulsar.combat.BlockTraceHit;
import pulsar.pulsar.combat.DatasetRatioStats;
import pulsar.pulsar.combat.DecisionResult;
import pulsar.pulsar.combat.DecisionState;
import pulsar.pulsar.combat.FeatureVector;
import pulsar.pulsar.combat.GlideState;
import pulsar.pulsar.combat.HitConsumer;
import pulsar.pulsar.combat.HitInfo;
import pulsar.pulsar.combat.LookKind;
import pulsar.pulsar.combat.PacketSnapshot;
import pulsar.pulsar.combat.PendingRemoteMlHit;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.combat.RayAabbHit;
import pulsar.pulsar.combat.Severity;
import pulsar.pulsar.combat.Suspicion;
import pulsar.pulsar.combat.TypeProbs;
import pulsar.pulsar.combat.ViolationCounter;
import pulsar.pulsar.gui.HoloPair;
import pulsar.pulsar.history.RecordingMeta;
import pulsar.pulsar.net.JsonMini;
import pulsar.pulsar.nms.NmsEntityResolver;
import pulsar.pulsar.punish.PendingPunishDeathDrop;
import pulsar.pulsar.punish.PunishEvidenceBuffer;
import pulsar.pulsar.punish.PunishEvidenceEntry;

/**
 * Holds combat logic as instance methods over the shared PulsarAC object, plus static math and
 * formatting helpers. It keeps no per-player state of its own: every map it reads or writes
 * belongs to the plugin.
 */
final class PulsarCombatModule {
    /**
     * Gives access to every per-player map, config value and sibling module (telemetry, display,
     * detection, admin, punish) that this class reads or writes.
     */
    final PulsarAC plugin;

    PulsarCombatModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /**
     * Counts label rows in the dataset file and caches the counts on the plugin, keyed by file
     * length and modification time, so the file is read again only after either changes. Each
     * non-blank line's label is the text before the first tab, split on commas, and rows with
     * fewer than three fields are skipped. For "1,0,0<tab>..." reach and total rise; for "0,0,0,0"
     * normal and total rise; for "0,1,0" only total rises, because the second field feeds no named
     * count. Returns null when no dataset file exists.
     */
    DatasetRatioStats getDatasetRatioStats() {
        File f = plugin.datasetFile;
        if (f == null || !f.exists()) return null;

        // Length and mtime are taken before parsing, so the cache key describes the file as it was
        // when reading began.
        long len = f.length();
        long mt = f.lastModified();
        DatasetRatioStats cached = plugin.cachedDatasetRatioStats;
        if (cached != null && plugin.cachedDatasetRatioLen == len && plugin.cachedDatasetRatioMtime == mt) {
            return cached;
        }

        long normal = 0L;
        long reach = 0L;
        long killaura = 0L;
        long total = 0L;

        // An IOException ends the loop, and the counts gathered up to that point are still stored
        // and returned.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int tab = line.indexOf('\t');
                String lbl = tab >= 0 ? line.substring(0, tab) : line;
                String[] parts = lbl.split(",");
                if (parts.length < 3) continue;

                int yR = parse01(parts[0]);
                int yH = parse01(parts[1]);
                int yK = parse01(parts[2]);
                int yA = (parts.length >= 4) ? parse01(parts[3]) : 0;

                // A row counts as normal only when all flags, the optional fourth included, are 0.
                // One row can add to both reach and killaura.
                if (yR == 0 && yH == 0 && yK == 0 && yA == 0) normal++;
                if (yR == 1) reach++;
                if (yK == 1) killaura++;
                total++;
            }
        } catch (IOException ignored) {
        }

        DatasetRatioStats ds = new DatasetRatioStats(normal, reach, killaura, total);
        plugin.cachedDatasetRatioStats = ds;
        plugin.cachedDatasetRatioLen = len;
        plugin.cachedDatasetRatioMtime = mt;
        return ds;
    }

    /**
     * Accepts a decimal comma by turning every ',' into '.': "3,5" gives 3.5, while "1,234.5"
     * becomes "1.234.5" and gives null. Null, blank or unparseable input returns null instead of
     * throwing.
     */
    public static Double tryParseDouble(String s) {
        if (s == null) return null;
        try {
            String t = s.trim().replace(',', '.');
            return Double.parseDouble(t);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks only at the first non-space character. "1", "1.0" and " 1" give 1; "0.9", "true" and
     * blank give 0.
     */
    int parse01(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (s.isEmpty()) return 0;
        char c = s.charAt(0);
        return (c == '1') ? 1 : 0;
    }

    /**
     * A cheat count of zero or less prints the bare pair, so there is no division by zero.
     * Otherwise 300 legit and 100 cheat give "300 / 100 (3.00:1)". Locale.US keeps the decimal
     * point fixed whatever the server locale.
     */
    String formatLegitCheatRatio(long legit, long cheat) {
        if (cheat <= 0) return legit + " / " + cheat;
        double ratio = (double) legit / (double) cheat;
        return legit + " / " + cheat + " (" + String.format(Locale.US, "%.2f", ratio) + ":1)";
    }

    boolean isInventoryMoveTrackedView(InventoryView view) {
        return false;
    }

    void syncInventoryMoveWindow(Player player, PlayerCombatState st, InventoryView view, long now) {
    }

    boolean isInventoryContainerView(InventoryView view) {
        return false;
    }

    boolean isInventoryMovePacketDuringMovement(PlayerCombatState st, long now) {
        return false;
    }

    String inventoryMoveContextLabel(InventoryView view) {
        return "inventory";
    }

    /**
     * Tries three tests in turn, each guarded on its own, so an API call that fails only skips
     * that test. First Block.isLiquid, then a list of material names that includes water plants,
     * then the Waterlogged flag of the block data.
     */
    boolean isLiquidOrWaterloggedBlock(Block block) {
        if (block == null) return false;
        try {
            if (block.isLiquid()) return true;
        } catch (Throwable ignored) {
        }
        try {
            Material type = block.getType();
            if (type != null) {
                String name = type.name();
                // Names are compared as strings, so no Material constant has to exist in the
                // running API for the check to work.
                if ("WATER".equals(name)
                        || "LAVA".equals(name)
                        || "BUBBLE_COLUMN".equals(name)
                        || "KELP".equals(name)
                        || "KELP_PLANT".equals(name)
                        || name.contains("SEAGRASS")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            BlockData data = block.getBlockData();
            return data instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true on the first positive signal. It first calls isInWater and isSwimming by
     * reflection, so servers without them fall through. Then it samples the block at the feet, the
     * block 0.85 above the feet, and the block at the eyes. A player in shallow water with dry
     * eyes is caught at the feet; one with only the head underwater is caught at the eyes.
     */
    boolean isPlayerTouchingLiquid(Player player) {
        if (player == null) return false;
        try {
            Object inWater = player.getClass().getMethod("isInWater").invoke(player);
            if (inWater instanceof Boolean && (Boolean) inWater) return true;
        } catch (Throwable ignored) {
        }
        try {
            Object swimming = player.getClass().getMethod("isSwimming").invoke(player);
            if (swimming instanceof Boolean && (Boolean) swimming) return true;
        } catch (Throwable ignored) {
        }
        Location loc;
        try {
            loc = player.getLocation();
        } catch (Throwable ignored) {
            return false;
        }
        // Without a world no block can be resolved, so the player counts as dry.
        if (loc == null || loc.getWorld() == null) return false;

        try {
            if (isLiquidOrWaterloggedBlock(loc.getBlock())) return true;
        } catch (Throwable ignored) {
        }
        try {
            Location midLoc = loc.clone().add(0.0, 0.85, 0.0);
            if (isLiquidOrWaterloggedBlock(midLoc.getBlock())) return true;
        } catch (Throwable ignored) {
        }
        try {
            Location eyeLoc = player.getEyeLocation();
            return eyeLoc != null && isLiquidOrWaterloggedBlock(eyeLoc.getBlock());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Either player being in or touching liquid is enough. computeHitInfo stores the result as
     * liquidCombatContext, which evaluateSuspicion uses to scale down reach and killaura
     * probabilities and to raise its reach thresholds.
     */
    boolean isLiquidHitboxLeniencyContext(Player attacker, Player victim) {
        return isPlayerTouchingLiquid(attacker) || isPlayerTouchingLiquid(victim);
    }

    /**
     * Wanted names are trimmed and upper-cased once and blank ones are dropped; with none left the
     * player is not read. Each active effect is matched by its legacy name and by its namespaced
     * key, so legacy spellings like "JUMP" and key spellings like "jump_boost" can both match. Any
     * failure while reading effects ends the search with false.
     */
    boolean hasPotionEffectName(Player player, String... names) {
        if (player == null || names == null || names.length == 0) return false;
        HashSet<String> wanted = new HashSet<String>();
        for (String n : names) {
            if (n == null || n.trim().isEmpty()) continue;
            wanted.add(n.trim().toUpperCase(Locale.ROOT));
        }
        if (wanted.isEmpty()) return false;
        try {
            for (PotionEffect effect : player.getActivePotionEffects()) {
                if (effect == null || effect.getType() == null) continue;
                PotionEffectType type = effect.getType();
                String legacy = "";
                String key = "";
                try { legacy = type.getName(); } catch (Throwable ignored) {}
                try { key = type.getKey().getKey(); } catch (Throwable ignored) {}
                if (legacy != null && wanted.contains(legacy.toUpperCase(Locale.ROOT))) return true;
                if (key != null && wanted.contains(key.toUpperCase(Locale.ROOT))) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Lists both legacy and key spellings, because hasPotionEffectName matches either form and one
     * hit is enough. isEffectReachHitboxLeniencyContext uses the result to widen its
     * external-motion pads and to accept weaker noise signals.
     */
    boolean hasMovementDesyncPotion(Player player) {
        return hasPotionEffectName(player,
                "SPEED", "FAST", "SWIFTNESS",
                "SLOW", "SLOWNESS",
                "JUMP", "JUMP_BOOST",
                "LEVITATION",
                "SLOW_FALLING",
                "DOLPHINS_GRACE",
                "BLINDNESS");
    }

    /**
     * Hits on levitating player victims are dropped in onHit, and attacks on them are ignored in
     * handlePacketOnMain.
     */
    boolean hasLevitationEffect(Player player) {
        return hasPotionEffectName(player, "LEVITATION");
    }

    /**
     * Entity type names that onHit excludes when counting mob hits. Matching is by type name
     * string, and both spellings of the crystal type are listed so either name resolves.
     */
    private static final Set<String> ABNORMAL_HITBOX_ENTITIES = new HashSet<String>(Arrays.asList(
            "ENDER_DRAGON", "WITHER", "GHAST", "GIANT", "SLIME", "MAGMA_CUBE", "SHULKER",
            "ARMOR_STAND", "ENDER_CRYSTAL", "END_CRYSTAL", "PHANTOM", "ELDER_GUARDIAN",
            "WARDEN", "HOGLIN", "RAVAGER", "BAT", "VEX", "ALLAY"
    ));

    /**
     * A null entity or an unreadable type counts as abnormal, so an unknown target is excluded
     * rather than measured.
     */
    boolean isAbnormalHitboxEntity(Entity entity) {
        if (entity == null) return true;
        try {
            return ABNORMAL_HITBOX_ENTITIES.contains(entity.getType().name());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Gives 0.0 for a null player, a null vector or any failure, so callers can compare against
     * thresholds without their own guards.
     */
    double safeAbsVelocityY(Player player) {
        if (player == null) return 0.0;
        try {
            Vector v = player.getVelocity();
            return v == null ? 0.0 : Math.abs(v.getY());
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Decides whether reach should be discounted because of movement effects or vertical and
     * external motion. With a movement effect on either player, any one noise signal is enough.
     * Without one, the geometry must be borderline, ray noise and vertical noise must both be
     * present, and there must be external motion or recent damage from this attacker. Hits that
     * applied no damage never qualify.
     */
    boolean isEffectReachHitboxLeniencyContext(Player attacker,
                                               Player victim,
                                               PlayerCombatState attackerState,
                                               PlayerCombatState victimState,
                                               long now,
                                               double reach,
                                               double aimAngleDeg,
                                               boolean rayHit,
                                               boolean rayNearMiss,
                                               int rayExpandTier,
                                               boolean damageApplied) {
        if (attacker == null || victim == null || !damageApplied) return false;

        boolean attackerEffect = hasMovementDesyncPotion(attacker);
        boolean victimEffect = hasMovementDesyncPotion(victim);
        boolean effect = attackerEffect || victimEffect;

        // Pads grow while an effect is active: 650 ms instead of 250 for the attacker, 950 ms
        // instead of 350 for the victim, added past the stored end of each external-motion window.
        boolean attackerExternal = hasRecentExternalMotion(attackerState, now, effect ? 650L : 250L);
        boolean victimExternal = hasRecentExternalMotion(victimState, now, effect ? 950L : 350L);
        boolean recentlyDamaged = false;
        try {
            // victimState remembers damage from this attacker through markDamagedByOpponent in
            // processHitDetectionResult, so repeated exchanges between the same pair read as
            // recently damaged.
            recentlyDamaged = victimState != null && victimState.wasRecentlyDamagedByOpponent(attacker.getUniqueId(), now, 1200L);
        } catch (Throwable ignored) {
        }

        boolean airborne = false;
        try {
            airborne = !attacker.isOnGround() || !victim.isOnGround();
        } catch (Throwable ignored) {
        }
        double attackerVy = safeAbsVelocityY(attacker);
        double victimVy = safeAbsVelocityY(victim);
        double yDiff = 0.0;
        try {
            yDiff = Math.abs(attacker.getLocation().getY() - victim.getLocation().getY());
        } catch (Throwable ignored) {
        }

        // Example without effects: reach 4.0, aim 5 degrees, the ray missed but hit tier 2, the
        // attacker is airborne, and the victim's external-motion window ended 300 ms ago, inside
        // its 350 ms pad. verticalNoise holds from airborne, rayNoise from the miss,
        // borderlineGeometry from 4.0 <= 4.65, and victimExternal holds, so the second rule
        // returns true.
        boolean verticalNoise = airborne || attackerVy >= 0.18 || victimVy >= 0.18 || yDiff >= 0.70;
        boolean rayNoise = !rayHit || rayNearMiss || rayExpandTier > 0 || reach >= 3.20;
        boolean borderlineGeometry = reach <= 4.65 || aimAngleDeg >= 8.0 || rayNearMiss || rayExpandTier <= 3;

        if (effect && (verticalNoise || rayNoise || attackerExternal || victimExternal || recentlyDamaged)) {
            return true;
        }
        if (borderlineGeometry && rayNoise && verticalNoise &&
                (attackerExternal || victimExternal || recentlyDamaged)) {
            return true;
        }
        return false;
    }

    /**
     * Reflection lets servers whose Player type lacks isRiptiding report false instead of failing.
     */
    boolean isPlayerRiptiding(Player player) {
        if (player == null) return false;
        try {
            Object out = player.getClass().getMethod("isRiptiding").invoke(player);
            return out instanceof Boolean && (Boolean) out;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True while gliding, for 850 ms after the last glide sighting whatever the ground state, and
     * up to 1500 ms while still airborne. Example: a glide last seen 1200 ms ago gives true in the
     * air and false on the ground. The timestamps come from onMove; a player with no GlideState,
     * or with both timestamps still 0, has no glide context.
     */
    boolean hasRecentInventoryGlideContext(Player player, PlayerCombatState st, long now) {
        if (player == null) return false;
        try {
            if (player.isGliding()) return true;
        } catch (Throwable ignored) {
        }

        GlideState gs = plugin.glideStates.get(player.getUniqueId());
        if (gs == null) return false;

        // Takes the later of glide start and last sighting. Both stay 0 until onMove has seen this
        // player glide.
        long lastSeen = Math.max(gs.lastGlideSeenMs, gs.lastGlideStartMs);
        if (lastSeen <= 0L) return false;

        long ageMs = Math.max(0L, now - lastSeen);
        if (ageMs <= 850L) return true;

        boolean onGroundNow = false;
        try {
            onGroundNow = player.isOnGround();
        } catch (Throwable ignored) {
            // If the live ground flag cannot be read, the state's packet-derived onGround value is
            // used.
            onGroundNow = st != null && st.onGround;
        }

        return !onGroundNow && ageMs <= 1500L;
    }

    /**
     * Works out how long inventory-move checks should ignore motion that gliding, riptide,
     * swimming, flight, vehicles, liquid, falls or landings can explain, and passes the latest end
     * time to st.onInventoryEnvironmentalMotion. Each cause proposes now plus a window and the
     * largest wins, so overlapping causes never shorten one another within a call. Riptide is
     * stamped before the menu check and so stays current with no inventory open; the rest runs
     * only while a menu is open. handlePacketOnMain calls this before st.onMovePacket.
     */
    void refreshInventoryEnvironmentIgnore(Player player, PlayerCombatState st, PacketSnapshot snap, long now) {
        if (player == null || st == null || snap == null) return;

        boolean riptiding = isPlayerRiptiding(player);
        if (riptiding) st.markRiptide(now);

        if (!st.isInventoryMenuOpen()) return;

        long ignoreUntil = 0L;

        try {
            if (player.isGliding()) ignoreUntil = Math.max(ignoreUntil, now + 1500L);
        } catch (Throwable ignored) {
        }
        if (hasRecentInventoryGlideContext(player, st, now)) {
            // A glide context gives 950 ms on the ground and 1500 ms in the air; the riptide rule
            // below follows the same pattern with 900 and 1400 ms.
            ignoreUntil = Math.max(ignoreUntil, now + (st.onGround ? 950L : 1500L));
        }
        if (riptiding || st.hasRecentRiptide(now, 1400L)) {
            ignoreUntil = Math.max(ignoreUntil, now + (st.onGround ? 900L : 1400L));
        }
        try {
            if (player.isSwimming()) ignoreUntil = Math.max(ignoreUntil, now + 1000L);
        } catch (Throwable ignored) {
        }
        try {
            if (player.isFlying() || player.isInsideVehicle()) ignoreUntil = Math.max(ignoreUntil, now + 1200L);
        } catch (Throwable ignored) {
        }
        if (isPlayerTouchingLiquid(player)) ignoreUntil = Math.max(ignoreUntil, now + 1000L);

        double dy = 0.0;
        try {
            // dy compares the snapshot Y with the last stored Y. It stays 0 when the packet has no
            // position or no Y is known yet, which keeps descendingAir false.
            if (snap.hasPos && !Double.isNaN(st.lastY)) {
                dy = snap.y - st.lastY;
            }
        } catch (Throwable ignored) {
        }

        boolean justLanded = snap.hasPos && !st.onGround && snap.onGround;
        float fallDistance = 0.0f;
        try {
            fallDistance = player.getFallDistance();
        } catch (Throwable ignored) {
        }
        // With no recorded jump the age is set very large, so a descent is put down to height and
        // the landing rule needs a fall distance or a riptide instead.
        long jumpAge = st.lastJumpMs > 0L ? Math.max(0L, now - st.lastJumpMs) : Long.MAX_VALUE / 4L;
        boolean descendingAir = !snap.onGround && dy < -0.14;
        // Example: falling 0.3 per packet (dy -0.3 < -0.14) with fall distance 3.0 adds 1000 ms. A
        // descent 400 ms after a jump with fall distance 0.8 adds nothing, since neither
        // fallDistance >= 2.5 nor jumpAge > 850 holds.
        boolean fallFromHeight = descendingAir && (fallDistance >= 2.5f || jumpAge > 850L);
        if (fallFromHeight) ignoreUntil = Math.max(ignoreUntil, now + 1000L);

        boolean recentRiptide = st.hasRecentRiptide(now, 1400L);
        // A landing is the packet where the stored state was airborne and the snapshot is on
        // ground. It counts after a jump within 1.8 s, a fall of at least one block, or a riptide
        // within 1.4 s; the window is 700 ms with the riptide and 360 ms otherwise.
        boolean landingResidual = justLanded && (jumpAge <= 1800L || fallDistance >= 1.0f || recentRiptide);
        if (landingResidual) {
            ignoreUntil = Math.max(ignoreUntil, now + (recentRiptide ? 700L : 360L));
        }

        // Zero means no cause applied, and the state is left untouched.
        if (ignoreUntil > 0L) st.onInventoryEnvironmentalMotion(ignoreUntil);
    }

    boolean isInventoryMoveHotbarOnly(InventoryClickEvent e) {
        return false;
    }

    boolean isInventoryMoveClickRelevant(InventoryClickEvent e) {
        return false;
    }

    boolean isInventoryMoveDragRelevant(InventoryDragEvent e) {
        return false;
    }

    void maybeWarnInventoryMove(Player player, PlayerCombatState st, InventoryView view, long now) {
    }

    void maybeWarnInventoryMovePostLand(Player player, PlayerCombatState st, long now) {
    }

    public void onInventoryMoveOpen(InventoryOpenEvent e) {
    }

    public void onInventoryMoveClick(InventoryClickEvent e) {
    }

    public void onInventoryMoveDrag(InventoryDragEvent e) {
    }

    public void onInventoryMoveClose(InventoryCloseEvent e) {
    }

    /**
     * Creates a fresh PlayerCombatState, restores persisted data into it and registers a new
     * ViolationCounter, replacing any entries under the same UUID. The state must be in the map
     * before restorePersistedPacData fills it. Telemetry and warmup calls are each guarded, so
     * their failures cannot block this setup. The hologram calls rebuild this player's hologram
     * when anyone is viewing, drop cached holograms held for the joiner, and clear holograms from
     * a joiner who is not a holographic viewer.
     */
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        try { plugin.telemetryModule.sendTelemetry(p, "join"); } catch (Throwable ignored) {}
        try { plugin.detectionModule.markPlayerDetectionWarmup(p, plugin.detectionWarmupAfterJoinMs); } catch (Throwable ignored) {}
        PlayerCombatState restoredState = new PlayerCombatState(p.getUniqueId());
        plugin.states.put(p.getUniqueId(), restoredState);
        plugin.pacModule.restorePersistedPacData(restoredState, plugin.persistedPacData.get(p.getUniqueId()));
        plugin.violationCounters.put(p.getUniqueId(), new ViolationCounter());

        plugin.displayModule.initStatePosition(p);
        if (plugin.displayModule.hasAnyOnlineHoloViewer()) {
            plugin.displayModule.recreateHologramForTarget(p);
        }
        plugin.displayModule.invalidateLocalHologramsForViewer(p, true);
        if (!plugin.holographicViewers.contains(p.getUniqueId())) {
            plugin.displayModule.sendDestroyHolograms(p);
            plugin.displayModule.scheduleDestroyHologramsFor(p);
        }
        plugin.displayModule.clearLegacyCombatHookStateForPlayer(p, true);

        // Players carrying tracked admin items are marked, and the admin item task is started for
        // them.
        if (plugin.adminModule.playerHasTrackedPacAdminItems(p)) {
            plugin.adminModule.markPacAdminPlayer(p);
            plugin.adminModule.startPacAdminItemTask();
        }
    }

    /**
     * Removes per-player entries in a fixed order. Telemetry and spectator handling come first,
     * then an active punish sequence is finished with false, then holograms and admin sessions are
     * cleared. Persisted data is written from the combat state before that state is removed;
     * moving states.remove above that block would leave nothing to save.
     */
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        try { plugin.telemetryModule.sendTelemetry(p, "quit"); } catch (Throwable ignored) {}
        if (plugin.specManager != null) {
            plugin.specManager.handlePlayerQuit(p);
        }
        plugin.detectionWarmupUntilByPlayer.remove(p.getUniqueId());
        PulsarAC.PunishSequence ps = plugin.activePunishSequences.get(p.getUniqueId());
        if (ps != null) {
            ps.finish(false);
        }
        plugin.holographicViewers.remove(p.getUniqueId());
        plugin.displayModule.invalidateLocalHologramsForViewer(p, false);
        plugin.displayModule.removeHologram(p.getUniqueId());
        // With no online holographic viewer left, every hologram is removed.
        if (!plugin.displayModule.hasAnyOnlineHoloViewer()) plugin.displayModule.removeAllHolograms();
        plugin.hitNotifySettings.remove(p.getUniqueId());
        plugin.adminModule.clearPacMagnetBowCharging(p.getUniqueId());
        plugin.adminModule.clearMagnetSession(p.getUniqueId());
        plugin.adminModule.clearPacMagnetLaunches(p.getUniqueId());
        plugin.adminModule.restorePacMagnetFlight(p.getUniqueId());
        plugin.adminModule.clearPigRide(p.getUniqueId(), true);
        // Pig rides owned by the leaving player are ended for their targets. The loop walks a copy
        // of the values, so clearPigRide may change activePigRideSessions without disturbing the
        // iteration.
        for (PigRideSession session : new ArrayList<PigRideSession>(plugin.activePigRideSessions.values())) {
            if (session != null && p.getUniqueId().equals(session.ownerUuid)) {
                plugin.adminModule.clearPigRide(session.targetUuid, true);
            }
        }
        plugin.pacTntSnowballCooldowns.remove(p.getUniqueId());
        plugin.clientBrands.remove(p.getUniqueId());
        plugin.adminModule.unmarkPacAdminPlayer(p.getUniqueId());
        plugin.pendingProxyLookup.remove(p.getUniqueId());
        plugin.pendingTeleports.remove(p.getUniqueId());
        PlayerCombatState st = plugin.states.get(p.getUniqueId());
        if (plugin.persistPacDataEnabled && st != null) {
            plugin.pacModule.updatePersistedPacDataFromState(p.getUniqueId(), p.getName(), false, st, System.currentTimeMillis());
            plugin.pacModule.requestPersistedPacDataSave();
        }
        plugin.states.remove(p.getUniqueId());
        plugin.inventoryMoveWarnCooldowns.remove(p.getUniqueId());
        plugin.throughBlockWarnCooldowns.remove(p.getUniqueId());
        plugin.combatGateWarnCooldowns.remove(p.getUniqueId());
        plugin.useAttackWarnCooldowns.remove(p.getUniqueId());
        plugin.displayModule.clearLegacyCombatHookState(p.getUniqueId());
        plugin.glideStates.remove(p.getUniqueId());
        plugin.violationCounters.remove(p.getUniqueId());
    }

    /**
     * A kick whose reason contains "flying is not enabled" is cancelled for players in magnet
     * flight or tracked as magnet targets, and their fall distance is reset to 0. Any other kick
     * finishes an active punish sequence with false and clears combat hook, magnet and snowball
     * cooldown state.
     */
    public void onKick(PlayerKickEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;

        String reason = null;
        try {
            reason = e.getReason();
        } catch (Throwable ignored) {
        }
        if (reason != null && reason.toLowerCase(Locale.ROOT).contains("flying is not enabled")
                && (plugin.pacMagnetFlightStates.containsKey(p.getUniqueId())
                || plugin.adminModule.isTrackedPacMagnetTarget(p.getUniqueId()))) {
            try { e.setCancelled(true); } catch (Throwable ignored) {}
            try { p.setFallDistance(0.0f); } catch (Throwable ignored) {}
            return;
        }

        PulsarAC.PunishSequence ps = plugin.activePunishSequences.get(p.getUniqueId());
        if (ps != null) {
            ps.finish(false);
        }
        plugin.displayModule.clearLegacyCombatHookState(p.getUniqueId());
        plugin.adminModule.clearMagnetSession(p.getUniqueId());
        plugin.adminModule.clearPacMagnetLaunches(p.getUniqueId());
        plugin.adminModule.restorePacMagnetFlight(p.getUniqueId());
        plugin.pacTntSnowballCooldowns.remove(p.getUniqueId());
    }

    public void onProtectedDeath(PlayerDeathEvent e) {
    }

    /**
     * For a player with a pending punish drop, vanilla drops and experience are cleared, the level
     * is kept, and one tick later the stored inventory snapshot is dropped. The pending world and
     * locations are used when set, and the death location otherwise. The entry is removed from
     * pendingPunishDeathDrops at once, so a later death does not drop it again.
     * clearPlayerInventoryAfterDrop runs even if the drop threw.
     */
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        if (p == null) return;
        PendingPunishDeathDrop pending = plugin.pendingPunishDeathDrops.remove(p.getUniqueId());
        if (pending != null) {
            try { e.getDrops().clear(); } catch (Throwable ignored) {}
            try { e.setDroppedExp(0); } catch (Throwable ignored) {}
            try { e.setKeepInventory(false); } catch (Throwable ignored) {}
            try { e.setKeepLevel(true); } catch (Throwable ignored) {}
            Location deathAt = p.getLocation().clone();
            // The one-tick delay lets the death event finish before the snapshot items are placed.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    plugin.punishModule.dropSnapshotItems(
                            pending.world != null ? pending.world : deathAt.getWorld(),
                            pending.sceneOrigin != null ? pending.sceneOrigin : deathAt,
                            pending.finishLocation != null ? pending.finishLocation : deathAt,
                            pending.invContents,
                            pending.armorContents,
                            pending.offhand,
                            pending.profile
                    );
                } catch (Throwable ignored) {}
                plugin.punishModule.clearPlayerInventoryAfterDrop(pending.playerUuid);
            }, 1L);
        }
        // Hologram cleanup runs for every death, whether or not a punish drop was pending.
        plugin.displayModule.removeHologram(p.getUniqueId());
        plugin.displayModule.invalidateLocalHologramsForViewer(p, true);
        plugin.displayModule.scheduleDestroyHologramsFor(p);
    }

    /**
     * Marks 1800 ms of telemetry external motion for the world change, then rebuilds hologram
     * state on the new world.
     */
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        plugin.telemetryModule.markTelemetryExternalMotion(p, 1800L, "world_change");
        plugin.displayModule.invalidateLocalHologramsForViewer(p, true);
        plugin.displayModule.scheduleDestroyHologramsFor(p);
        plugin.displayModule.recreateHologramForTarget(p);
        plugin.displayModule.clearLegacyCombatHookStateForPlayer(p, true);
    }

    /**
     * A teleport starts a 1500 ms detection warmup and marks 1600 ms of telemetry external motion
     * tagged with the teleport cause before holograms are rebuilt.
     */
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        try { plugin.detectionModule.markPlayerDetectionWarmup(p, 1500L); } catch (Throwable ignored) {}
        plugin.telemetryModule.markTelemetryExternalMotion(p, 1600L, "teleport:" + String.valueOf(e.getCause()));
        plugin.displayModule.invalidateLocalHologramsForViewer(p, true);
        plugin.displayModule.scheduleDestroyHologramsFor(p);
        plugin.displayModule.recreateHologramForTarget(p);
        plugin.displayModule.clearLegacyCombatHookStateForPlayer(p, true);
    }

    /**
     * The respawn event fires before the player is placed at the respawn location, so the hologram
     * work runs two ticks later.
     */
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.displayModule.invalidateLocalHologramsForViewer(p, true);
            plugin.displayModule.scheduleDestroyHologramsFor(p);
            plugin.displayModule.recreateHologramForTarget(p);
            plugin.displayModule.clearLegacyCombatHookStateForPlayer(p, true);
        }, 2L);
    }

    /**
     * Tracks glide start and last-seen times for hasRecentInventoryGlideContext, forwards the move
     * to telemetry, then refreshes the mover's hologram. The glide and telemetry parts run on
     * every move. The hologram part stops early when nobody views holograms, the player has no
     * hologram pair, or the position did not change, so turning the head alone causes no refresh.
     */
    public void onMove(PlayerMoveEvent e) {
        try {
            Player mover = e.getPlayer();
            if (mover != null) {
                long nowMs = System.currentTimeMillis();
                GlideState gs = plugin.glideStates.computeIfAbsent(mover.getUniqueId(), id -> new GlideState());
                boolean gliding = false;
                try { gliding = mover.isGliding(); } catch (Throwable ignored) {}
                // A glide start is stamped only on the change from not gliding to gliding, while
                // lastGlideSeenMs moves on every gliding move.
                if (gliding && !gs.lastGliding) gs.lastGlideStartMs = nowMs;
                if (gliding) gs.lastGlideSeenMs = nowMs;
                gs.lastGliding = gliding;
            }
        } catch (Throwable ignored) {
        }
        try { plugin.telemetryModule.sendTelemetryMove(e.getPlayer()); } catch (Throwable ignored) {}
        if (plugin.holographicViewers.isEmpty()) return;
        Player p = e.getPlayer();
        if (p == null) return;
        if (!p.isOnline()) return;

        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;
        // Positions in different worlds always count as movement; within one world, equal
        // coordinates mean only the view turned.
        if (from != null && from.getWorld() == to.getWorld()) {
            if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        }

        HoloPair pair = plugin.holographicStands.get(p.getUniqueId());
        if (pair == null) return;
        plugin.displayModule.refreshSingleTargetHologram(p, System.currentTimeMillis());
    }

    boolean isAfkSystemTemporarilyDisabled() {
        return false;
    }

    boolean shouldSuppressMlForVictim(Player victim, long now) {
        return false;
    }

    /**
     * Checks isInsideVehicle and then getVehicle, each guarded, so either signal marks the entity
     * as mounted.
     */
    boolean isMountedForMlSuppression(LivingEntity entity) {
        if (entity == null) return false;
        try {
            if (entity.isInsideVehicle()) return true;
        } catch (Throwable ignored) {
        }
        try {
            return entity.getVehicle() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * ML is suppressed when the attacker rides anything or a player victim does; a mounted mob
     * victim does not suppress it.
     */
    boolean shouldSuppressMlForMountedCombat(Player attacker, LivingEntity victim) {
        if (isMountedForMlSuppression(attacker)) return true;
        if (victim instanceof Player && isMountedForMlSuppression((Player) victim)) return true;
        return false;
    }

    /**
     * Recognises two grounded players hitting from inside each other's bodies. All of these must
     * hold: both on ground, neither jumped within 550 ms, reach at most 2.20 or a ray distance in
     * (0, 2.15], feet within 0.75 in height, and either an overlap of at least 0.22 on both X and
     * Z or centres within 0.42 horizontally. Example: two 0.6-wide boxes with centres 0.3 apart on
     * X and aligned on Z overlap 0.3 by 0.6, so they count as deeply stacked.
     */
    boolean shouldSuppressMlForBodyInsideHitbox(Player attacker, Player victim, PlayerCombatState attackerState, PlayerCombatState victimState, HitInfo hit, long now) {
        if (attacker == null || victim == null || hit == null || !hit.targetIsPlayer) return false;
        try {
            BoundingBox attackerBox = attacker.getBoundingBox();
            BoundingBox victimBox = victim.getBoundingBox();

            double overlapX = Math.min(attackerBox.getMaxX(), victimBox.getMaxX()) - Math.max(attackerBox.getMinX(), victimBox.getMinX());
            double overlapZ = Math.min(attackerBox.getMaxZ(), victimBox.getMaxZ()) - Math.max(attackerBox.getMinZ(), victimBox.getMinZ());
            double centerDx = ((attackerBox.getMinX() + attackerBox.getMaxX()) * 0.5) - ((victimBox.getMinX() + victimBox.getMaxX()) * 0.5);
            double centerDz = ((attackerBox.getMinZ() + attackerBox.getMaxZ()) * 0.5) - ((victimBox.getMinZ() + victimBox.getMaxZ()) * 0.5);
            double centerDistXZ = Math.sqrt(centerDx * centerDx + centerDz * centerDz);
            double feetYDiff = Math.abs(attackerBox.getMinY() - victimBox.getMinY());

            // A missing state or no recorded jump gives a very large idle time, which counts as no
            // recent jump.
            long attackerJumpIdleMs = (attackerState != null && attackerState.lastJumpMs > 0L)
                    ? Math.max(0L, now - attackerState.lastJumpMs)
                    : Long.MAX_VALUE / 4L;
            long victimJumpIdleMs = (victimState != null && victimState.lastJumpMs > 0L)
                    ? Math.max(0L, now - victimState.lastJumpMs)
                    : Long.MAX_VALUE / 4L;

            boolean groundedPair = attacker.isOnGround() && victim.isOnGround();
            boolean recentJumpNoise = attackerJumpIdleMs < 550L || victimJumpIdleMs < 550L;
            boolean ultraCloseMelee = hit.reach <= 2.20 || (hit.rayDistance > 0.0 && hit.rayDistance <= 2.15);
            boolean veryLowVerticalOffset = feetYDiff <= 0.75;
            boolean deeplyStackedBodiesXZ = overlapX >= 0.22 && overlapZ >= 0.22;
            boolean almostSameCenterXZ = centerDistXZ <= 0.42;

            return groundedPair && !recentJumpNoise && ultraCloseMelee
                    && veryLowVerticalOffset && (deeplyStackedBodiesXZ || almostSameCenterXZ);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A looser inside-body test with no ground or jump rule: reach up to 2.35 or ray distance up
     * to 2.30, feet within 2.20, and an overlap of 0.15 on both axes or centres within 0.55. onHit
     * returns before building the feature vector when this holds.
     */
    boolean shouldSkipMlForInsideHitbox(Player attacker, Player victim, PlayerCombatState attackerState, PlayerCombatState victimState, HitInfo hit, long now) {
        if (attacker == null || victim == null || hit == null || !hit.targetIsPlayer) return false;
        try {
            BoundingBox ab = attacker.getBoundingBox();
            BoundingBox vb = victim.getBoundingBox();
            double overlapX = Math.min(ab.getMaxX(), vb.getMaxX()) - Math.max(ab.getMinX(), vb.getMinX());
            double overlapZ = Math.min(ab.getMaxZ(), vb.getMaxZ()) - Math.max(ab.getMinZ(), vb.getMinZ());
            double cdx = ((ab.getMinX() + ab.getMaxX()) * 0.5) - ((vb.getMinX() + vb.getMaxX()) * 0.5);
            double cdz = ((ab.getMinZ() + ab.getMaxZ()) * 0.5) - ((vb.getMinZ() + vb.getMaxZ()) * 0.5);
            double centerDistXZ = Math.sqrt(cdx * cdx + cdz * cdz);
            double feetYDiff = Math.abs(ab.getMinY() - vb.getMinY());
            boolean ultraClose = hit.reach <= 2.35 || (hit.rayDistance > 0.0 && hit.rayDistance <= 2.30);
            boolean lowVertical = feetYDiff <= 2.20;
            boolean insideBodyXZ = (overlapX >= 0.15 && overlapZ >= 0.15) || centerDistXZ <= 0.55;
            return ultraClose && lowVertical && insideBodyXZ;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True for a damaging hit on a stationary player victim from a stacked position. The
     * horizontal overlap must be at least 0.18 on both axes, or centres within 0.42; there must be
     * vertical overlap of 0.08 or feet within 1.55; and reach up to 2.35, or ray distance up to
     * 2.30. The stationary test runs first and ends the check for moving victims.
     */
    boolean shouldSkipStackedStationaryVictimHit(Player attacker, Player victim, PlayerCombatState victimState, HitInfo hit, long now) {
        if (attacker == null || victim == null || hit == null || !hit.targetIsPlayer || !hit.damageApplied) return false;
        try {
            if (!isStationaryVictimForStackSkip(victim, victimState, now)) return false;

            BoundingBox attackerBox = attacker.getBoundingBox();
            BoundingBox victimBox = victim.getBoundingBox();
            double overlapX = Math.min(attackerBox.getMaxX(), victimBox.getMaxX()) - Math.max(attackerBox.getMinX(), victimBox.getMinX());
            double overlapZ = Math.min(attackerBox.getMaxZ(), victimBox.getMaxZ()) - Math.max(attackerBox.getMinZ(), victimBox.getMinZ());
            double verticalOverlap = Math.min(attackerBox.getMaxY(), victimBox.getMaxY()) - Math.max(attackerBox.getMinY(), victimBox.getMinY());
            double centerDx = ((attackerBox.getMinX() + attackerBox.getMaxX()) * 0.5) - ((victimBox.getMinX() + victimBox.getMaxX()) * 0.5);
            double centerDz = ((attackerBox.getMinZ() + attackerBox.getMaxZ()) * 0.5) - ((victimBox.getMinZ() + victimBox.getMaxZ()) * 0.5);
            double centerDistXZ = Math.sqrt(centerDx * centerDx + centerDz * centerDz);

            boolean stackedXZ = (overlapX >= 0.18 && overlapZ >= 0.18) || centerDistXZ <= 0.42;
            boolean verticalOk = verticalOverlap >= 0.08 || Math.abs(attackerBox.getMinY() - victimBox.getMinY()) <= 1.55;
            boolean closeMelee = hit.reach <= 2.35 || (hit.rayDistance > 0.0 && hit.rayDistance <= 2.30);
            return stackedXZ && verticalOk && closeMelee;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rejects the victim on any sign of motion: horizontal velocity above 0.055, vertical velocity
     * above 0.08 while airborne, packet speed above 0.055 or acceleration magnitude above 0.85
     * when the packet state is under 700 ms old, or riding, gliding or swimming. A check that
     * throws is skipped, so a victim whose data cannot be read counts as stationary.
     */
    boolean isStationaryVictimForStackSkip(Player victim, PlayerCombatState victimState, long now) {
        if (victim == null) return false;
        try {
            Vector velocity = victim.getVelocity();
            if (velocity != null) {
                double velXZ = Math.hypot(velocity.getX(), velocity.getZ());
                if (velXZ > 0.055) return false;
                if (!victim.isOnGround() && Math.abs(velocity.getY()) > 0.08) return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (victimState != null && victimState.lastPosMs > 0L && now - victimState.lastPosMs <= 700L) {
                if (Math.max(0.0, victimState.speedXZ) > 0.055) return false;
                if (Math.abs(victimState.accelXZ) > 0.85) return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (victim.isInsideVehicle() || victim.isGliding() || victim.isSwimming()) return false;
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Records server-applied velocity as external motion three ways: telemetry's own window, a
     * telemetry event carrying the vector, and the combat state that hasRecentExternalMotion
     * reads. Horizontal speed of 0.08 or more gets 1200 ms and weaker pushes 700 ms; a velocity of
     * (0.1, 0.4, 0) is 0.1 horizontal and gets 1200 ms. The combat state is created if missing, so
     * the window is kept for a player first seen here.
     */
    public void onExternalVelocity(PlayerVelocityEvent e) {
        try {
            Player p = e.getPlayer();
            if (p == null) return;
            Vector vel = e.getVelocity();
            double horiz = vel == null ? 0.0 : Math.hypot(vel.getX(), vel.getZ());
            long windowMs = horiz >= 0.08 ? 1200L : 700L;
            plugin.telemetryModule.markTelemetryExternalMotion(p, windowMs, "velocity");
            Map<String, String> extra = new HashMap<String, String>();
            extra.put("reason", "velocity");
            if (vel != null) {
                extra.put("velX", String.valueOf(vel.getX()));
                extra.put("velY", String.valueOf(vel.getY()));
                extra.put("velZ", String.valueOf(vel.getZ()));
                extra.put("velXZ", String.valueOf(horiz));
            }
            plugin.telemetryModule.sendTelemetry(p, "external_motion", extra);
            PlayerCombatState st = plugin.states.computeIfAbsent(p.getUniqueId(), id -> new PlayerCombatState(id));
            st.markExternalMotion(System.currentTimeMillis(), windowMs);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A teleport gives a 2000 ms detection warmup and telemetry window but only 1200 ms of
     * combat-state external motion.
     */
    public void onPlayerExternalTeleport(PlayerTeleportEvent e) {
        try {
            Player p = e.getPlayer();
            if (p == null) return;
            plugin.detectionModule.markPlayerDetectionWarmup(p, 2000L);
            plugin.telemetryModule.markTelemetryExternalMotion(p, 2000L, "teleport:" + String.valueOf(e.getCause()));
            plugin.telemetryModule.sendTelemetry(p, "external_motion", plugin.telemetryModule.telemetryMap("reason", "teleport:" + String.valueOf(e.getCause())));
            PlayerCombatState st = plugin.states.computeIfAbsent(p.getUniqueId(), id -> new PlayerCombatState(id));
            st.markExternalMotion(System.currentTimeMillis(), 1200L);
        } catch (Throwable ignored) {
        }
    }

    boolean shouldIgnoreReachForPlayer(Player player) {
        return false;
    }

    boolean shouldIgnoreCombatDetectionsForPlayer(Player player) {
        return false;
    }

    /**
     * Parses the Bukkit version string: the part before the first '-' is split on dots.
     * "1.21.1-R0.1-SNAPSHOT" gives major 1, minor 21 and true; "1.20.6-R0.1-SNAPSHOT" gives false.
     * Unexpected formats return false, which turns off the 1.21 hitbox padding in computeHitInfo.
     * The string is parsed again on every call.
     */
    boolean isMinecraft121OrNewerServer() {
        try {
            String raw = Bukkit.getBukkitVersion();
            if (raw == null) return false;
            String base = raw.split("-")[0].trim();
            String[] parts = base.split("\\.");
            if (parts.length < 2) return false;
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            return major > 1 || (major == 1 && minor >= 21);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * extraMs pads past the stored end of the window, and a negative pad counts as zero. Example:
     * a window ending at 10000 with pad 350 gives true at 10300 and false at 10400.
     */
    boolean hasRecentExternalMotion(PlayerCombatState st, long now, long extraMs) {
        if (st == null) return false;
        long pad = Math.max(0L, extraMs);
        return now <= st.externalMotionUntilMs + pad;
    }

    /**
     * Reports the last raw ML probability kept on the state, clamped to [0, 1].
     */
    double combatSuspicionIndex01(PlayerCombatState st, long now) {
        if (st == null) return 0.0;
        return clamp(st.lastRawProb, 0.0, 1.0);
    }

    boolean suspiciousOpponentContaminationContext(Player attacker, Player victim, PlayerCombatState attackerState, PlayerCombatState victimState, long now) {
        return false;
    }

    /**
     * SONIC_BOOM and DRAGON_BREATH are matched by name, so the switch does not need enum constants
     * for them. The other accepted causes are melee, sweep, projectile, both explosion kinds,
     * magic and thorns.
     */
    boolean shouldExtendExternalMotionFromDamage(EntityDamageEvent.DamageCause cause) {
        if (cause == null) return false;
        String causeName = cause.name();
        if ("SONIC_BOOM".equals(causeName) || "DRAGON_BREATH".equals(causeName)) return true;
        switch (cause) {
            case ENTITY_ATTACK:
            case ENTITY_SWEEP_ATTACK:
            case PROJECTILE:
            case ENTITY_EXPLOSION:
            case BLOCK_EXPLOSION:
            case MAGIC:
            case THORNS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Picks the external-motion window from the cause and the final damage. Melee, sweep and
     * thorns give 1200 ms from 2.0 damage and 950 ms below; projectiles 1250 ms from 3.0 and 950
     * below; explosions 1800 ms from 4.0 and 1500 below; magic 1200 ms. A projectile dealing 4.0
     * gives 1250 ms, one dealing 1.0 gives 950 ms. Negative damage counts as zero, and a null
     * cause gets the 900 ms default.
     */
    long externalMotionWindowFromDamage(EntityDamageEvent.DamageCause cause, double damage) {
        double dmg = Math.max(0.0, damage);
        if (cause == null) return 900L;
        String causeName = cause.name();
        if ("SONIC_BOOM".equals(causeName)) return 1600L;
        if ("DRAGON_BREATH".equals(causeName)) return 1200L;
        switch (cause) {
            case ENTITY_ATTACK:
            case ENTITY_SWEEP_ATTACK:
            case THORNS:
                return dmg >= 2.0 ? 1200L : 950L;
            case PROJECTILE:
                return dmg >= 3.0 ? 1250L : 950L;
            case ENTITY_EXPLOSION:
            case BLOCK_EXPLOSION:
                return dmg >= 4.0 ? 1800L : 1500L;
            case MAGIC:
                return 1200L;
            default:
                return 900L;
        }
    }

    /**
     * Extends external motion for damage a player did not deal. Player damagers return early
     * because processHitDetectionResult marks the victim's external motion for those hits. Only
     * causes accepted by shouldExtendExternalMotionFromDamage go on, and one window from
     * externalMotionWindowFromDamage is sent to both telemetry and the combat state.
     */
    public void onExternalDamageMotion(EntityDamageEvent e) {
        try {
            if (e == null) return;
            if (!(e.getEntity() instanceof Player)) return;
            if (e instanceof EntityDamageByEntityEvent) {
                EntityDamageByEntityEvent ede = (EntityDamageByEntityEvent) e;
                if (ede.getDamager() instanceof Player) return;
            }
            EntityDamageEvent.DamageCause cause = e.getCause();
            if (!shouldExtendExternalMotionFromDamage(cause)) return;
            Player p = (Player) e.getEntity();
            if (p == null) return;
            PlayerCombatState st = plugin.states.computeIfAbsent(p.getUniqueId(), id -> new PlayerCombatState(id));
            double damage = 0.0;
            try { damage = e.getFinalDamage(); } catch (Throwable ignored) {}
            long window = externalMotionWindowFromDamage(cause, damage);
            plugin.telemetryModule.markTelemetryExternalMotion(p, window, "damage:" + cause);
            Map<String, String> extra = new HashMap<String, String>();
            extra.put("reason", "damage:" + cause);
            extra.put("damage", String.valueOf(damage));
            plugin.telemetryModule.sendTelemetry(p, "external_motion", extra);
            st.markExternalMotion(System.currentTimeMillis(), window);
        } catch (Throwable ignored) {
        }
    }


    /**
     * Handles each player-dealt damage event: filters it, updates the attacker's state and
     * samples, and queues the measured hit for the remote model. Thorns, non-player damagers, and
     * mob victims are dropped first; mobs are dropped unless countMobHits is set, they are living,
     * and not listed as abnormal hitboxes. The previous hit time is read before onActualHit
     * overwrites it, and the first hit gets an interval of 9999. Samples are stored before the
     * active and sleep checks, so state keeps updating even when nothing is queued.
     */
    public void onHit(EntityDamageByEntityEvent e) {
        if (e.getCause() == EntityDamageByEntityEvent.DamageCause.THORNS) return;
        if (!(e.getDamager() instanceof Player)) return;

        Entity victimEntity = e.getEntity();
        boolean victimIsPlayer = victimEntity instanceof Player;
        if (!victimIsPlayer) {
            if (!plugin.countMobHits) return;
            if (!(victimEntity instanceof LivingEntity)) return;
            if (isAbnormalHitboxEntity(victimEntity)) return;
        }

        Player attacker = (Player) e.getDamager();
        Player victimPlayer = victimIsPlayer ? (Player) victimEntity : null;
        LivingEntity victim = (LivingEntity) victimEntity;
        long now = System.currentTimeMillis();

        // Hits on levitating victims are not checked.
        if (victimPlayer != null && hasLevitationEffect(victimPlayer)) {
            return;
        }

        if (shouldIgnoreCombatDetectionsForPlayer(attacker)) {
            return;
        }

        PlayerCombatState st = plugin.states.computeIfAbsent(attacker.getUniqueId(), id -> new PlayerCombatState(id));
        PlayerCombatState victimState = victimPlayer == null ? null : plugin.states.computeIfAbsent(victimPlayer.getUniqueId(), id -> new PlayerCombatState(id));
        boolean detectionWarmup = plugin.detectionModule.isDetectionWarmupActive(attacker, now)
                || (victimPlayer != null && plugin.detectionModule.isDetectionWarmupActive(victimPlayer, now));

        // A landed hit clears the warmup state of both players, while detectionWarmup still
        // records that this hit fell inside it.
        if (detectionWarmup) {
            plugin.detectionModule.clearPlayerDetectionWarmupState(attacker.getUniqueId());
            if (victimPlayer != null) {
                plugin.detectionModule.clearPlayerDetectionWarmupState(victimPlayer.getUniqueId());
            }
        }

        // Whether the hit really dealt damage is read before any state changes and travels with
        // the queued hit.
        boolean damageApplied = isDamageApplied(e, victim);

        long previousActualHitMs = st.lastActualHitMs;
        long hitIntervalMs = previousActualHitMs > 0L ? Math.max(0L, now - previousActualHitMs) : 9999L;
        st.onActualHit(now, victim.getUniqueId());

        // Measures from the server's current positions: the "damage_event" source gets no
        // packet-view eye or lag-window victim box.
        HitInfo hit = computeHitInfo(attacker, victim, st, now, "damage_event", true);

        // Prefer a recent attack-attempt reach stamp found within a ping-scaled window.
        long attemptWindowMs = 350L;
        try {
            int ping = hit.pingMs;
            if (ping < 0) ping = getPingSafe(attacker);
            // Example: 120 ms ping adds 240 ms for a 590 ms window; 300 ms ping adds the 350 ms
            // maximum for 700 ms. Gliding adds 250 more, and the total is capped at 1100. If
            // neither the hit nor getPingSafe yields a ping, the window stays 350.
            if (ping > 0) attemptWindowMs += Math.min(350L, ping * 2L);
        } catch (Throwable ignored) {}
        try {
            boolean gliding = false;
            if (attacker != null && attacker.isGliding()) gliding = true;
            if (victim instanceof Player && ((Player) victim).isGliding()) gliding = true;
            if (gliding) attemptWindowMs += 250L;
        } catch (Throwable ignored) {}
        if (attemptWindowMs > 1100L) attemptWindowMs = 1100L;

        AttemptReachStamp attempt = st.getRecentAttemptReachStamp(victim.getUniqueId(), now, attemptWindowMs);
        // A stamp from handlePacketOnMain for this victim lowers reach to the smaller of the two
        // values and sets the source to "damage_direct"; stamps at 0 or at 6.0 and above are
        // ignored. Example: damage-event reach 3.4 and attempt reach 3.1 give 3.1, and every other
        // field keeps its damage-event value.
        if (attempt != null && attempt.reach > 0 && attempt.reach < 6.0) {
            double adj = Math.min(hit.reach, attempt.reach);
            hit = new HitInfo(
                    adj,
                    hit.aimAngleDeg,
                    hit.lineOfSight,
                    hit.rayIntersectsVictim,
                    hit.rayDistance,
                    hit.rayNearMissVictim,
                    hit.rayNearMissDistance,
                    hit.pingMs,
                    "damage_direct",
                    hit.targetIsPlayer,
                    hit.damageApplied,
                    hit.rayExpandTier,
                    hit.rayExpandMargin,
                    hit.blockObstructed,
                    hit.blockDistance,
                    hit.blockType,
                    hit.liquidCombatContext,
                    hit.effectMotionContext
            );
        }

        if (victimPlayer != null && shouldSkipStackedStationaryVictimHit(attacker, victimPlayer, victimState, hit, now)) {
            plugin.telemetryModule.traceRemoteMl("skip stacked-stationary-victim-hit attacker=" + attacker.getName() + " victim=" + victimPlayer.getName() + " (BYPASSED)");
        }

        // Ping, reach, hitbox and aim samples are fed from the hit after any stamp adjustment.
        st.recordPingSample(now, hit.pingMs);
        st.recordReachSample(now, hit);
        st.recordHitboxSample(now, hit);

        shouldIgnoreReachForPlayer(attacker);
        st.onAimSample(now, hit.aimAngleDeg);

        boolean suppressMlForInsideHitbox = victimPlayer != null && shouldSuppressMlForBodyInsideHitbox(attacker, victimPlayer, st, victimState, hit, now);
        boolean suppressMlForMountedCombat = shouldSuppressMlForMountedCombat(attacker, victim);
        boolean suppressForAfkVictim = victimPlayer != null && shouldSuppressMlForVictim(victimPlayer, now);
        boolean suppressForSuspiciousVictim = false;

        boolean suppressMlForHit = suppressForAfkVictim || suppressMlForInsideHitbox || suppressMlForMountedCombat;
        boolean allowMlForHit = !suppressMlForHit && hit != null;

        // Fast clicking means 5 or more clicks or attempts in the last second, and such a hit
        // counts as critical timing only when 420 ms or more passed since the previous hit.
        // Example: 8 cps with 300 ms since the last hit is non-critical; the same rate with 500 ms
        // is critical. Both flags go into the feature vector.
        boolean fastClicking = Math.max(st.getCps1s(), st.getAttackAttempts1s()) >= 5;
        boolean criticalTimingHit = !fastClicking || hitIntervalMs >= 420L;
        boolean nonCriticalFastClick = fastClicking && !criticalTimingHit;

        if (nonCriticalFastClick) {
            plugin.telemetryModule.traceRemoteMl("skip fast-click non-critical-timing interval=" + hitIntervalMs + " cps=" + st.getCps1s() + " attempts=" + st.getAttackAttempts1s() + " (BYPASSED)");
        }

        // With the anti-killaura display inactive, the hit is traced and dropped after its samples
        // were stored.
        if (!plugin.displayModule.isAntiKillAuraActive()) {
            plugin.telemetryModule.traceRemoteMl("skip active=" + plugin.displayModule.isAntiKillAuraActive());
            return;
        }


        // Sleep mode: completely disable ML/anti-cheat processing
        if (plugin.sleepMode) return;

        if (victimPlayer != null && shouldSkipMlForInsideHitbox(attacker, victimPlayer, st, victimState, hit, now)) {
            plugin.telemetryModule.traceRemoteMl("skip inside-hitbox: удар в упор внутри модельки не идёт в ML");
            return;
        }

        // The vector carries the hit's measurements and state features; keys beginning with '_'
        // add context (warmup, AFK victim, mob target) beside them.
        FeatureVector fv = hit.toFeatureVector(st);
        fv.put("hitIntervalMs", hitIntervalMs);
        fv.put("criticalTimingHit", criticalTimingHit ? 1.0 : 0.0);
        fv.put("fastClicking", fastClicking ? 1.0 : 0.0);

        fv.put("_warmup", detectionWarmup ? 1.0 : 0.0);
        fv.put("_afkVictim", suppressForAfkVictim ? 1.0 : 0.0);
        fv.put("_targetMob", victimPlayer == null ? 1.0 : 0.0);

        // The queued entry carries both players, both states, the hit, every suppression flag, the
        // warmup flag and the feature vector, plus the attacker's UUID string and name.
        plugin.telemetryModule.enqueueRemoteMlHit(new PendingRemoteMlHit(
                attacker,
                victimPlayer,
                victim,
                st,
                victimState,
                hit,
                now,
                damageApplied,
                suppressForAfkVictim,
                suppressMlForInsideHitbox,
                suppressMlForMountedCombat,
                detectionWarmup,
                fv,
                attacker.getUniqueId().toString(),
                attacker.getName()
        ));

    }

    /**
     * Tries a deep clone, then a shallow clone, then returns the original packet; null input gives
     * null. Async listeners hand this copy to the main thread, so later changes to the live packet
     * stay out of the snapshot; the last fallback gives up that separation.
     */
    PacketContainer clonePacketContainerSafe(PacketContainer packet) {
        if (packet == null) return null;
        try {
            return packet.deepClone();
        } catch (Throwable ignored) {
            try {
                return packet.shallowClone();
            } catch (Throwable ignored2) {
                return packet;
            }
        }
    }

    /**
     * Asks the type for isSupported by reflection. ProtocolLib builds without that method treat
     * every type as supported, and a non-Boolean answer also counts as supported.
     */
    boolean isPacketTypeSupported(final PacketType type) {
        if (type == null) return false;
        try {
            final Method m = type.getClass().getMethod("isSupported");
            final Object value = m.invoke(type);
            return !(value instanceof Boolean) || ((Boolean) value).booleanValue();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Looks up a PacketType.Play.Client constant by field name through reflection. It returns null
     * when the field is absent in the loaded ProtocolLib or the type is unsupported on this
     * server, so listener setup works across versions that renamed or dropped packets.
     */
    PacketType getClientPacketTypeByName(String fieldName) {
        try {
            final Field f = PacketType.Play.Client.class.getField(fieldName);
            final Object value = f.get(null);
            if (!(value instanceof PacketType)) return null;
            final PacketType type = (PacketType) value;
            return isPacketTypeSupported(type) ? type : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects the packet types the combat listener subscribes to: movement (GROUND tried before
     * FLYING for the status-only packet), arm swing, use-entity, and context packets for
     * telemetry. The LinkedHashSet drops duplicates when two names resolve to one type and keeps
     * insertion order. Names that do not resolve are skipped, so the array can be shorter than the
     * list.
     */
    PacketType[] buildInboundCombatPacketTypes() {
        LinkedHashSet<PacketType> types = new LinkedHashSet<PacketType>();
        PacketType movementStatus = getClientPacketTypeByName("GROUND");
        if (movementStatus == null) movementStatus = getClientPacketTypeByName("FLYING");
        if (movementStatus != null) types.add(movementStatus);

        PacketType position = getClientPacketTypeByName("POSITION");
        if (position != null) types.add(position);

        PacketType look = getClientPacketTypeByName("LOOK");
        if (look != null) types.add(look);

        PacketType positionLook = getClientPacketTypeByName("POSITION_LOOK");
        if (positionLook != null) types.add(positionLook);

        PacketType armAnimation = getClientPacketTypeByName("ARM_ANIMATION");
        if (armAnimation != null) types.add(armAnimation);

        PacketType useEntity = getClientPacketTypeByName("USE_ENTITY");
        if (useEntity != null) types.add(useEntity);

        // Extra context packets, forwarded to telemetry.
        String[] otherTelemetryTypes = new String[] {
                "ENTITY_ACTION",
                "BLOCK_DIG",
                "BLOCK_PLACE",
                "USE_ITEM",
                "HELD_ITEM_SLOT",
                "WINDOW_CLICK",
                "CLOSE_WINDOW",
                "STEER_VEHICLE",
                "CLIENT_COMMAND",
                "ABILITIES"
        };
        for (String packetName : otherTelemetryTypes) {
            PacketType otherType = getClientPacketTypeByName(packetName);
            if (otherType != null) types.add(otherType);
        }

        return types.toArray(new PacketType[0]);
    }

    /**
     * Resolves each name and compares by identity, so a name unknown to this version never
     * matches. Every call repeats the reflective lookup for each name.
     */
    boolean isClientPacketType(PacketType actual, String... fieldNames) {
        if (actual == null || fieldNames == null) return false;
        for (String fieldName : fieldNames) {
            PacketType candidate = getClientPacketTypeByName(fieldName);
            if (candidate != null && actual == candidate) return true;
        }
        return false;
    }

    /**
     * Registers one ProtocolLib receiving listener for the types from
     * buildInboundCombatPacketTypes, and ignores players without a combat state. Async events copy
     * the packet and schedule a main-thread task. That task checks again that the plugin is
     * enabled, the player online and the state present, since each can change before it runs. Sync
     * events are handled on the spot. Failures are logged as warnings and never thrown back into
     * ProtocolLib.
     */
    void registerPacketListeners() {
        // Inbound movement/combat packet listener; the packets are processed on the main thread.
        // Inside the adapter, "plugin" would resolve to PacketAdapter's own field, hence the qualified access.
        PulsarCombatModule.this.plugin.protocolManager.addPacketListener(new PacketAdapter(
                PacketAdapter.params(PulsarCombatModule.this.plugin, buildInboundCombatPacketTypes())
                        .listenerPriority(ListenerPriority.NORMAL)
                        .options(ListenerOptions.SKIP_PLUGIN_VERIFIER)
        ) {
            @Override
            public void onPacketReceiving(final PacketEvent event) {
                PulsarCombatModule.this.plugin.runWithPluginClassLoader(new Runnable() {
                    @Override
                    public void run() {

                        final PacketType type = event.getPacketType();

                        Player pl = event.getPlayer();
                        if (pl == null || !pl.isOnline()) return;

                        final UUID pid = pl.getUniqueId();
                        if (!PulsarCombatModule.this.plugin.states.containsKey(pid)) return;

                        if (event.isAsync()) {
                            // Copy the packet before handing it over to the main thread.
                            final PacketContainer packetCopy = clonePacketContainerSafe(event.getPacket());
                            try {
                                Bukkit.getScheduler().runTask(PulsarCombatModule.this.plugin, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!PulsarCombatModule.this.plugin.isEnabled() || !pl.isOnline()) return;
                                            if (!PulsarCombatModule.this.plugin.states.containsKey(pid)) return;
                                            PacketSnapshot snap = PacketSnapshot.from(type, packetCopy, true);
                                            handlePacketOnMain(pid, pl, type, snap);
                                        } catch (Throwable t) {
                                            try { PulsarCombatModule.this.plugin.getLogger().warning("Pulsar packet main-task skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Throwable ignored2) {}
                                        }
                                    }
                                });
                            } catch (Throwable t) {
                                try { PulsarCombatModule.this.plugin.getLogger().warning("Pulsar packet task scheduling skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Throwable ignored2) {}
                            }
                        } else {
                            try {
                                PacketSnapshot snap = PacketSnapshot.from(type, event.getPacket(), true);
                                handlePacketOnMain(pid, pl, type, snap);
                            } catch (Throwable t) {
                                try { PulsarCombatModule.this.plugin.getLogger().warning("Pulsar packet sync callback skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Throwable ignored2) {}
                            }
                        }

                    }
                });
            }

        });
    }

    /**
     * Dispatches one inbound packet after sending it to telemetry. Movement packets first refresh
     * inventory environment ignores and start a 700 ms warmup when registerMovePacketBurst reports
     * a burst. They then update movement state, plus pursuit, magnet tracking and post-rotation
     * samples when position or rotation is present. Arm swings are counted. USE_ENTITY attacks on
     * players store an attempt with reach, aim and ping measured from the packet view; onHit looks
     * it up through getRecentAttemptReachStamp.
     */
    void handlePacketOnMain(UUID pid, Player player, PacketType type, PacketSnapshot snap) {
        PlayerCombatState st = plugin.states.computeIfAbsent(pid, id -> new PlayerCombatState(id));
        long now = System.currentTimeMillis();
        try { plugin.telemetryModule.sendTelemetryPacket(player, type, snap); } catch (Throwable ignored) {}

        if (isClientPacketType(type, "GROUND", "FLYING", "POSITION", "LOOK", "POSITION_LOOK")) {
            refreshInventoryEnvironmentIgnore(player, st, snap, now);
            if (st.registerMovePacketBurst(now)) {
                plugin.detectionModule.markPlayerDetectionWarmup(player, 700L);
            }
            // The third argument is true only while no inventory environmental ignore is active,
            // as just refreshed by refreshInventoryEnvironmentIgnore for this packet.
            st.onMovePacket(snap, now, !st.hasInventoryEnvironmentalIgnore(now));
            if (snap.hasPos) {
                try { plugin.telemetryModule.sendTelemetryMovePacket(player, snap); } catch (Throwable ignored) {}
            }
            if (snap.hasPos) {
                st.onPursuitUpdate(player, now);
            }

            if (snap.hasRot) {
                st.onMagnetTrackingUpdate(player, now);
            }

            if (snap.hasRot) {
                st.onPostRotationUpdate(player, now);
            }
            st.onInterHitMotionSample(now);
        } else if (isClientPacketType(type, "ARM_ANIMATION")) {
            st.onArmSwing(now);
        } else if (isClientPacketType(type, "USE_ENTITY")) {
            // Only ATTACK interactions go on; interact and interact-at packets return here.
            if (snap.useEntityAction == null || snap.useEntityAction != EnumWrappers.EntityUseAction.ATTACK) return;
            if (shouldIgnoreCombatDetectionsForPlayer(player)) return;

            Entity target = null;

            // The target is resolved from the raw packet handle first and by numeric id in the
            // attacker's world second; a negative id skips both and leaves it null.
            if (snap.entityId >= 0) {
                if (snap.nmsPacketHandle != null) {
                    target = NmsEntityResolver.resolveViaPacketHandle(player.getWorld(), snap.nmsPacketHandle);
                }
                if (target == null) {
                    target = NmsEntityResolver.resolveViaWorldGetEntity(player.getWorld(), snap.entityId);
                }
            }

            // Non-player and unresolved targets end here, so attempt reach is stored only for
            // player victims.
            if (!(target instanceof Player)) return;
            if (hasLevitationEffect((Player) target)) return;

            // The attempt is counted before the legacy hook check, so it counts even when the hook
            // consumes the attack.
            st.onAttackAttempt(now, snap.entityId);

            // The legacy combat hook may handle the attack itself.
            if (plugin.displayModule.handleLegacyCombatEntityAttack(player, st, snap.entityId, now)) {
                return;
            }

            if (target instanceof LivingEntity) {
                LivingEntity victim = (LivingEntity) target;
                HitInfo hit = computeHitInfo(player, victim, st, now, "use_entity");
                st.onAttackAttemptWithContext(now, victim.getUniqueId(), hit.aimAngleDeg);
                st.onAimSample(now, hit.aimAngleDeg);
                // This stamp is what onHit can use in place of its damage-event reach within the
                // ping-scaled window.
                st.recordAttemptReach(now, victim.getUniqueId(), hit.reach, hit.rayDistance, hit.pingMs, hit.aimAngleDeg);
                boolean suppressForAfkVictim = target instanceof Player && shouldSuppressMlForVictim((Player) target, now);
            }
        }
    }

    /**
     * Builds a PunishEvidenceEntry for every processed hit, warned or not, from the decision, the
     * hit's feature vector and extra position evidence. The entry goes into the attacker's
     * evidence buffer, created on first use. Warn type and level are filled only for warned hits:
     * HIGH severity becomes "high" and any other severity "medium".
     */
    void recordPunishEvidenceHit(Player attacker, LivingEntity victim, HitInfo hit, DecisionResult dr, PlayerCombatState st, long now, TypeProbs probs) {
        if (attacker == null || victim == null || hit == null || dr == null || st == null) return;
        String targetName = victim instanceof Player ? ((Player) victim).getName() : victim.getType().name();
        String warnType = dr.shouldWarn ? plugin.telemetryModule.effectiveRemoteDetectType(probs, dr) : "";
        String warnLevel = dr.shouldWarn ? (dr.severity == Severity.HIGH ? "high" : "medium") : "";
        FeatureVector fv = hit.toFeatureVector(st);
        enrichPunishEvidenceFeatureVector(fv, attacker, victim, hit, dr, st, now);
        PunishEvidenceEntry entry = new PunishEvidenceEntry(
                now,
                targetName,
                dr.confidence,
                dr.pReach,
                dr.pKillaura,
                fv,
                dr.shouldWarn,
                warnType,
                warnLevel
        );
        plugin.punishEvidenceBuffers.computeIfAbsent(attacker.getUniqueId(), id -> new PunishEvidenceBuffer(900)).record(now, entry);
    }


    /**
     * Adds evidence keys for positions, view angles, distance, movement flags and velocities of
     * both sides at record time, plus decision and source flags. Distances are written only when
     * both share a world; otherwise evidenceSameWorld is 0. The whole block is guarded, so a
     * failure partway keeps the keys written so far, and appendDetailedPunishEvidenceBlock prints
     * missing keys as zero.
     */
    void enrichPunishEvidenceFeatureVector(FeatureVector fv,
                                           Player attacker,
                                           LivingEntity victim,
                                           HitInfo hit,
                                           DecisionResult dr,
                                           PlayerCombatState st,
                                           long now) {
        if (fv == null) return;
        try {
            Location attackerLoc = attacker == null ? null : attacker.getLocation();
            Location victimLoc = victim == null ? null : victim.getLocation();
            if (attackerLoc != null) {
                fv.put("evidenceAttackerX", attackerLoc.getX());
                fv.put("evidenceAttackerY", attackerLoc.getY());
                fv.put("evidenceAttackerZ", attackerLoc.getZ());
                fv.put("evidenceAttackerYaw", attackerLoc.getYaw());
                fv.put("evidenceAttackerPitch", attackerLoc.getPitch());
            }
            if (victimLoc != null) {
                fv.put("evidenceTargetX", victimLoc.getX());
                fv.put("evidenceTargetY", victimLoc.getY());
                fv.put("evidenceTargetZ", victimLoc.getZ());
                fv.put("evidenceTargetYaw", victimLoc.getYaw());
                fv.put("evidenceTargetPitch", victimLoc.getPitch());
            }
            if (attackerLoc != null && victimLoc != null && attackerLoc.getWorld() != null && attackerLoc.getWorld().equals(victimLoc.getWorld())) {
                fv.put("evidenceSameWorld", 1.0);
                fv.put("evidenceDistance3d", attackerLoc.distance(victimLoc));
                fv.put("evidenceDistanceXZ", Math.hypot(attackerLoc.getX() - victimLoc.getX(), attackerLoc.getZ() - victimLoc.getZ()));
                fv.put("evidenceDeltaY", attackerLoc.getY() - victimLoc.getY());
            } else {
                fv.put("evidenceSameWorld", 0.0);
            }

            if (attacker != null) {
                fv.put("evidenceAttackerSprinting", attacker.isSprinting() ? 1.0 : 0.0);
                fv.put("evidenceAttackerSneaking", attacker.isSneaking() ? 1.0 : 0.0);
                fv.put("evidenceAttackerFlying", attacker.isFlying() ? 1.0 : 0.0);
                fv.put("evidenceAttackerGliding", attacker.isGliding() ? 1.0 : 0.0);
                fv.put("evidenceAttackerInsideVehicle", attacker.isInsideVehicle() ? 1.0 : 0.0);
                Vector av = attacker.getVelocity();
                if (av != null) {
                    fv.put("evidenceAttackerVelX", av.getX());
                    fv.put("evidenceAttackerVelY", av.getY());
                    fv.put("evidenceAttackerVelZ", av.getZ());
                    fv.put("evidenceAttackerVelXZ", Math.hypot(av.getX(), av.getZ()));
                }
            }
            if (victim instanceof Player) {
                Player vp = (Player) victim;
                fv.put("evidenceTargetSprinting", vp.isSprinting() ? 1.0 : 0.0);
                fv.put("evidenceTargetSneaking", vp.isSneaking() ? 1.0 : 0.0);
                fv.put("evidenceTargetFlying", vp.isFlying() ? 1.0 : 0.0);
                fv.put("evidenceTargetGliding", vp.isGliding() ? 1.0 : 0.0);
                fv.put("evidenceTargetInsideVehicle", vp.isInsideVehicle() ? 1.0 : 0.0);
            }
            if (victim != null) {
                Vector vv = victim.getVelocity();
                if (vv != null) {
                    fv.put("evidenceTargetVelX", vv.getX());
                    fv.put("evidenceTargetVelY", vv.getY());
                    fv.put("evidenceTargetVelZ", vv.getZ());
                    fv.put("evidenceTargetVelXZ", Math.hypot(vv.getX(), vv.getZ()));
                }
            }

            fv.put("evidenceTimeMs", Math.max(0L, now));
            fv.put("evidenceWarn", dr != null && dr.shouldWarn ? 1.0 : 0.0);
            fv.put("evidenceHighSeverity", dr != null && dr.severity == Severity.HIGH ? 1.0 : 0.0);
            fv.put("evidenceSourceDamageEvent", hit != null && "damage_event".equalsIgnoreCase(hit.source) ? 1.0 : 0.0);
            fv.put("evidenceSourceUseEntity", hit != null && "use_entity".equalsIgnoreCase(hit.source) ? 1.0 : 0.0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns how many entries the buffer snapshot holds for the punish time. It returns 0 for a
     * blank name, a null UUID, no buffer, or an empty snapshot. When clearAfterUpload is set, the
     * buffer is cleared only after a non-empty snapshot was taken.
     */
    public int sendPunishEvidenceSnapshotNow(String playerName, UUID playerUuid, long punishTsMs, boolean clearAfterUpload) {
        if (playerName == null || playerName.trim().isEmpty()) return 0;
        if (playerUuid == null) return 0;
        PunishEvidenceBuffer buffer = plugin.punishEvidenceBuffers.get(playerUuid);
        if (buffer == null) return 0;
        List<PunishEvidenceEntry> hits = buffer.snapshotForPunish(punishTsMs);
        if (hits.isEmpty()) return 0;
        if (clearAfterUpload) buffer.clear();
        return hits.size();
    }

    void uploadPunishEvidenceNow(String playerName, UUID playerUuid, long punishTsMs) {
        sendPunishEvidenceSnapshotNow(playerName, playerUuid, punishTsMs, true);
    }

    /**
     * Produces three files holding the same hits rendered for killaura, reach and throughblocks.
     * Each name joins the sanitized player name, the yyyyMMdd_HHmmss punish time and a kind
     * suffix, and the LinkedHashMap keeps that file order.
     */
    LinkedHashMap<String, String> buildPunishEvidenceFiles(String playerName, UUID playerUuid, long punishTsMs, List<PunishEvidenceEntry> hits) {
        LinkedHashMap<String, String> files = new LinkedHashMap<String, String>();
        String safePlayer = sanitizePunishEvidenceComponent(playerName);
        String safeTs = formatPunishEvidenceTimestamp(punishTsMs);
        files.put(safePlayer + "_" + safeTs + "_killaura.txt", buildPunishEvidenceFileText(playerName, playerUuid, punishTsMs, hits, LookKind.KILLAURA));
        files.put(safePlayer + "_" + safeTs + "_reach_detailed.txt", buildPunishEvidenceFileText(playerName, playerUuid, punishTsMs, hits, LookKind.REACH));
        files.put(safePlayer + "_" + safeTs + "_throughblocks_detailed.txt", buildPunishEvidenceFileText(playerName, playerUuid, punishTsMs, hits, LookKind.THROUGHBLOCKS));
        return files;
    }

    /**
     * Writes a header, then for each non-null hit with a non-empty feature line a probability
     * comment, a detail block for reach and throughblocks files, and the feature line itself. A
     * trailer gives the number of hits written. The detail index counts only hits that are
     * written, starting at 1. The builder is sized from the hit count, so hits must not be null.
     */
    String buildPunishEvidenceFileText(String playerName, UUID playerUuid, long punishTsMs, List<PunishEvidenceEntry> hits, LookKind kind) {
        StringBuilder sb = new StringBuilder(Math.max(512, hits.size() * 160));
        String kindName = kind.name().toLowerCase(Locale.ROOT);
        int count = 0;

        sb.append("# PulsarAC punish evidence\n")
                .append("# player=").append(playerName == null ? "unknown" : playerName).append('\n')
                .append("# uuid=").append(playerUuid == null ? "" : playerUuid.toString()).append('\n')
                .append("# punish_time_ms=").append(punishTsMs).append('\n')
                .append("# punish_time=").append(formatPunishEvidenceTimestamp(punishTsMs)).append('\n')
                .append("# kind=").append(kindName).append('\n')
                .append("# source_hits=").append(hits.size()).append('\n')
                .append("# format=feature-map-v2\n")
                .append("# note=every_pvp_hit_is_written_to_every_kind_file; per-hit probabilities are stored in comments below\n");

        if (isDetailedEvidenceKind(kind)) {
            sb.append("# detailed=true\n")
                    .append("# detailed_note=for reach/hitbox/useandhit/throughblocks every hit has location, ray, state, motion, ping, chase/noise, block/use context and warn context\n");
        }

        int index = 0;
        for (PunishEvidenceEntry entry : hits) {
            if (entry == null) continue;
            String line = entry.toFeatureLine();
            if (line.isEmpty()) continue;

            sb.append("# t=").append(entry.timeMs)
                    .append(" target=").append(entry.targetName == null ? "unknown" : entry.targetName)
                    .append(" cheat=").append(String.format(Locale.US, "%.6f", entry.cheat01))
                    .append(" reach=").append(String.format(Locale.US, "%.6f", entry.reach01))
                    .append(" killaura=").append(String.format(Locale.US, "%.6f", entry.killaura01))
                    .append(" warn=").append(entry.warn ? "1" : "0")
                    .append(" warnType=").append(entry.warnType == null || entry.warnType.isEmpty() ? "none" : entry.warnType)
                    .append(" warnLevel=").append(entry.warnLevel == null || entry.warnLevel.isEmpty() ? "none" : entry.warnLevel)
                    .append('\n');

            if (isDetailedEvidenceKind(kind)) {
                index++;
                appendDetailedPunishEvidenceBlock(sb, entry, kind, index);
            }

            sb.append(line).append('\n');
            count++;
        }

        sb.append("# hits_in_file=").append(count).append('\n');
        return sb.toString();
    }

    /**
     * Only reach and throughblocks files get per-hit detail blocks; killaura files carry just the
     * probability comment and the feature line.
     */
    boolean isDetailedEvidenceKind(LookKind kind) {
        return kind == LookKind.REACH || kind == LookKind.THROUGHBLOCKS;
    }

    /**
     * Writes "# detail[n]" comment lines for one hit from its feature map: header, probabilities,
     * location, ray, one kind-specific line, state, motion, chase and noise scores, and the combat
     * window. Missing features print as 0.000000 and missing flags as 0, so each line has the same
     * fields whatever the hit carried.
     */
    void appendDetailedPunishEvidenceBlock(StringBuilder sb, PunishEvidenceEntry entry, LookKind kind, int index) {
        if (sb == null || entry == null || kind == null) return;
        Map<String, Double> f = entry.features == null ? Collections.<String, Double>emptyMap() : entry.features;

        sb.append("# detail[").append(index).append("] kind=").append(kind.name().toLowerCase(Locale.ROOT))
                .append(" timeMs=").append(entry.timeMs)
                .append(" target=").append(entry.targetName == null ? "unknown" : entry.targetName)
                .append(" warn=").append(entry.warn ? "1" : "0")
                .append(" warnType=").append(entry.warnType == null || entry.warnType.isEmpty() ? "none" : entry.warnType)
                .append(" warnLevel=").append(entry.warnLevel == null || entry.warnLevel.isEmpty() ? "none" : entry.warnLevel)
                .append('\n');

        sb.append("# detail[").append(index).append("] probabilities")
                .append(" reach=").append(fmt(entry.reach01))
                .append(" killaura=").append(fmt(entry.killaura01))
                .append(" cheat=").append(fmt(entry.cheat01))
                .append('\n');

        sb.append("# detail[").append(index).append("] location")
                .append(" attacker=").append(fmt(f, "evidenceAttackerX")).append(',').append(fmt(f, "evidenceAttackerY")).append(',').append(fmt(f, "evidenceAttackerZ"))
                .append(" target=").append(fmt(f, "evidenceTargetX")).append(',').append(fmt(f, "evidenceTargetY")).append(',').append(fmt(f, "evidenceTargetZ"))
                .append(" dist3d=").append(fmt(f, "evidenceDistance3d"))
                .append(" distXZ=").append(fmt(f, "evidenceDistanceXZ"))
                .append(" deltaY=").append(fmt(f, "evidenceDeltaY"))
                .append('\n');

        sb.append("# detail[").append(index).append("] ray")
                .append(" reach=").append(fmt(f, "reach"))
                .append(" aimAngleDeg=").append(fmt(f, "aimAngleDeg"))
                .append(" los=").append(flag(f, "los"))
                .append(" rayHit=").append(flag(f, "rayHit"))
                .append(" rayDist=").append(fmt(f, "rayDist"))
                .append(" rayNearMiss=").append(flag(f, "rayNearMiss"))
                .append(" rayNearDist=").append(fmt(f, "rayNearDist"))
                .append(" blockObstructed=").append(flag(f, "blockObstructed"))
                .append(" blockDistance=").append(fmt(f, "blockDistance"))
                .append('\n');

        // The reach line adds the z-score, borderline margin, ping, effect-motion flag and pursuit
        // and chase scores that the generic ray line leaves out.
        if (kind == LookKind.REACH) {
            sb.append("# detail[").append(index).append("] reach")
                    .append(" reach=").append(fmt(f, "reach"))
                    .append(" zReach=").append(fmt(f, "zReach"))
                    .append(" borderlineMargin=").append(fmt(f, "hbBorderlineReachMargin"))
                    .append(" pingMs=").append(fmt(f, "pingMs"))
                    .append(" effectMotion=").append(flag(f, "reachEffectMotionContext"))
                    .append(" chaseLeniency=").append(fmt(f, "hbChaseReachLeniencyScore1s"))
                    .append(" pursuitApproachMean1s=").append(fmt(f, "pursuitApproachMean1s"))
                    .append(" pursuitApproachMax1s=").append(fmt(f, "pursuitApproachMax1s"))
                    .append(" pursuitCloseFrac1s=").append(fmt(f, "pursuitCloseFrac1s"))
                    .append('\n');
        }

        // The through-blocks line repeats los and block fields next to the wall-gap and
        // blocked-sample counts, so one line has everything that check used.
        if (kind == LookKind.THROUGHBLOCKS) {
            sb.append("# detail[").append(index).append("] throughblocks")
                    .append(" warnThroughBlocks=").append(flag(f, "warnThroughBlocks"))
                    .append(" detectorSignal=").append(fmt(f, "detectorSignal01"))
                    .append(" los=").append(flag(f, "los"))
                    .append(" blockObstructed=").append(flag(f, "blockObstructed"))
                    .append(" blockDistance=").append(fmt(f, "blockDistance"))
                    .append(" detailBlockDistance=").append(fmt(f, "detailBlockDistance"))
                    .append(" wallGap=").append(fmt(f, "detailWallGap"))
                    .append(" blockedSamples=").append(fmt(f, "detailBlockedSamples"))
                    .append(" totalSamples=").append(fmt(f, "detailBlockedSamplesTotal"))
                    .append(" reach=").append(fmt(f, "reach"))
                    .append(" aimAngleDeg=").append(fmt(f, "aimAngleDeg"))
                    .append(" rayHit=").append(flag(f, "rayHit"))
                    .append(" rayNearMiss=").append(flag(f, "rayNearMiss"))
                    .append('\n');
        }

        sb.append("# detail[").append(index).append("] state")
                .append(" attackerSprinting=").append(flag(f, "evidenceAttackerSprinting"))
                .append(" attackerSneaking=").append(flag(f, "evidenceAttackerSneaking"))
                .append(" attackerFlying=").append(flag(f, "evidenceAttackerFlying"))
                .append(" attackerGliding=").append(flag(f, "evidenceAttackerGliding"))
                .append(" attackerVehicle=").append(flag(f, "evidenceAttackerInsideVehicle"))
                .append(" targetSprinting=").append(flag(f, "evidenceTargetSprinting"))
                .append(" targetSneaking=").append(flag(f, "evidenceTargetSneaking"))
                .append(" targetFlying=").append(flag(f, "evidenceTargetFlying"))
                .append(" targetGliding=").append(flag(f, "evidenceTargetGliding"))
                .append(" targetVehicle=").append(flag(f, "evidenceTargetInsideVehicle"))
                .append(" onGround=").append(flag(f, "onGround"))
                .append('\n');

        sb.append("# detail[").append(index).append("] motion")
                .append(" attackerVelXZ=").append(fmt(f, "evidenceAttackerVelXZ"))
                .append(" targetVelXZ=").append(fmt(f, "evidenceTargetVelXZ"))
                .append(" speedXZ=").append(fmt(f, "speedXZ"))
                .append(" accelXZ=").append(fmt(f, "accelXZ"))
                .append(" deltaYaw=").append(fmt(f, "deltaYaw"))
                .append(" deltaPitch=").append(fmt(f, "deltaPitch"))
                .append(" yawSpeed=").append(fmt(f, "yawSpeed"))
                .append(" pitchSpeed=").append(fmt(f, "pitchSpeed"))
                .append(" moveYaw=").append(fmt(f, "moveYaw"))
                .append(" headMoveYawDiff=").append(fmt(f, "headMoveYawDiff"))
                .append('\n');

        sb.append("# detail[").append(index).append("] chase_noise")
                .append(" chaseLegit=").append(fmt(f, "hbChaseLegitScore1s"))
                .append(" motionNoise=").append(fmt(f, "hbMotionNoiseScore1s"))
                .append(" strafeCorrection=").append(fmt(f, "hbStrafeCorrectionScore1s"))
                .append(" sharpTurn=").append(fmt(f, "hbSharpTurnLegitScore1s"))
                .append(" pursuitSamples=").append(fmt(f, "pursuitSamples1s"))
                .append(" pursuitAlignMean=").append(fmt(f, "pursuitAlignMean1s"))
                .append(" pursuitStrafeFrac=").append(fmt(f, "pursuitStrafeFrac1s"))
                .append('\n');

        sb.append("# detail[").append(index).append("] combat_window")
                .append(" hits1s=").append(fmt(f, "hits1s"))
                .append(" attempts1s=").append(fmt(f, "attempts1s"))
                .append(" targets2s=").append(fmt(f, "targets2s"))
                .append(" sourceDamageEvent=").append(flag(f, "evidenceSourceDamageEvent"))
                .append(" sourceUseEntity=").append(flag(f, "evidenceSourceUseEntity"))
                .append('\n');
    }

    /**
     * A missing map, key or value prints as zero.
     */
    String fmt(Map<String, Double> f, String key) {
        if (f == null || key == null) return fmt(0.0);
        Double value = f.get(key);
        return fmt(value == null ? 0.0 : value);
    }

    /**
     * NaN and infinities print as 0.000000 so the evidence stays numeric; output uses six decimals
     * in Locale.US, so 3.2 becomes 3.200000.
     */
    String fmt(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) value = 0.0;
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Values of 0.5 or more print "1"; missing or lower values print "0".
     */
    String flag(Map<String, Double> f, String key) {
        if (f == null || key == null) return "0";
        Double value = f.get(key);
        return (value != null && value.doubleValue() >= 0.5) ? "1" : "0";
    }

    /**
     * Keeps letters, digits, '_' and '-', turns each run of other characters into one '_',
     * collapses repeated underscores, and trims one underscore from each end. Example: " __a b!!c
     * " becomes "__a_b_c", then "_a_b_c", then "a_b_c". Null, blank, or input that ends up empty
     * gives "player".
     */
    String sanitizePunishEvidenceComponent(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "player";
        String s = raw.trim().replaceAll("[^A-Za-z0-9_\\-]+", "_");
        while (s.contains("__")) s = s.replace("__", "_");
        if (s.startsWith("_")) s = s.substring(1);
        if (s.endsWith("_")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? "player" : s;
    }

    /**
     * Formats in the server's default time zone; times of zero or less are raised to 1 ms past the
     * epoch.
     */
    String formatPunishEvidenceTimestamp(long ms) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(Math.max(1L, ms)));
    }

    /**
     * Scales the state's strong moving-target magnet score by distance and input volume, then adds
     * bonuses for tight tracking. A damaging player hit, at least one hit or three attempts in the
     * last second, and seven tracking samples are required; otherwise 0. Example: base 0.5 at ray
     * distance 3.9 gives distanceScale (4.35-3.9)/0.90 = 0.5. With 2 hits and 3 attempts, max(2.7,
     * 3) = 3 and inputScale = 0.5, so the score is 0.125; meeting the first lock rule adds 0.12
     * for 0.245.
     */
    double movingTargetMagnetMlScore01(PlayerCombatState st, HitInfo hit) {
        if (st == null || hit == null || !hit.targetIsPlayer || !hit.damageApplied) return 0.0;

        int hits = st.getHits1s();
        int attempts = st.getAttackAttempts1s();
        if (hits < 1 && attempts < 3) return 0.0;

        int trN = st.getTrackSamples1s();
        if (trN < 7) return 0.0;

        double moved = st.getTrackTargetMove1s();
        double lock2p5 = st.getTrackLockFracUnder2p5_1s();
        double lock4 = st.getTrackLockFracUnder4_0_1s();
        double std = st.getTrackAngleStd1s();
        double max = st.getTrackAngleMax1s();
        double base = st.getStrongMovingTargetMagnetScore1s();

        if (base <= 0.0) {
            return 0.0;
        }

        // Ray distance is preferred when the ray hit; otherwise box reach is used. Up to 3.45
        // there is no discount, and the scale falls to 0 at 4.35.
        double closeDist = hit.rayDistance > 0.0 ? hit.rayDistance : hit.reach;
        double distanceScale = closeDist <= 3.45
                ? 1.0
                : clamp((4.35 - closeDist) / 0.90, 0.0, 1.0);

        // The floor of 0.35 keeps a third of the base even for a single hit.
        double inputScale = clamp((Math.max(hits * 1.35, attempts) - 1.0) / 4.0, 0.35, 1.0);
        double score = base * distanceScale * inputScale;

        if (moved >= 0.72 && lock2p5 >= 0.68 && lock4 >= 0.86 && std <= 1.20) {
            score += 0.12;
        }
        if (moved >= 0.95 && lock2p5 >= 0.74 && max <= 5.5) {
            score += 0.08;
        }

        return clamp(score, 0.0, 1.0);
    }

    /**
     * Turns a measured hit and its TypeProbs (null with no remote answer) into a DecisionResult
     * and applies it. It updates heat and fail counters from the answer, stores the shown chance,
     * hit history and punish evidence, marks the victim's external motion and damage from this
     * attacker, and sends notifications. Sleep mode and the warn path come only after that, so
     * display and history keep updating while sleeping. A warned hit records detection history,
     * sets the pending fail and may start auto-punish.
     */
    void processHitDetectionResult(Player attacker,
                                   Player victimPlayer,
                                   LivingEntity victimEntity,
                                   PlayerCombatState st,
                                   PlayerCombatState victimState,
                                   HitInfo hit,
                                   long now,
                                   boolean damageApplied,
                                   boolean suppressForAfkVictim,
                                   boolean suppressMlForInsideHitbox,
                                   boolean suppressMlForMountedCombat,
                                   boolean detectionWarmup,
                                   TypeProbs probs) {
        LivingEntity victim = victimEntity != null ? victimEntity : victimPlayer;
        DecisionResult dr;
        if (!plugin.displayModule.isAntiKillAuraActive()) {
            dr = DecisionResult.disabled();
        } else {
            boolean suppressMlForHit = suppressForAfkVictim || suppressMlForInsideHitbox || suppressMlForMountedCombat;
            // Suspicion still runs when the AFK freeze or a missing answer decides the result, so
            // lastRawProb always follows the newest hit.
            Suspicion s = evaluateSuspicion(attacker, st, hit, suppressMlForHit, probs);
            st.lastRawProb = Math.max(s.reachProb, s.killauraProb);
            if (suppressForAfkVictim) {
                dr = frozenDecisionResult(st);
            } else if (probs != null) {
                dr = plugin.telemetryModule.remoteDisplayDecisionResult(probs, hit);
            } else {
                dr = DecisionResult.disabled();
            }
        }

        boolean remoteAnswered = probs != null;
        if (remoteAnswered) {
            plugin.displayModule.updateServerAntiCheatHeat(attacker.getUniqueId(), probs.heat);
            st.serverActiveFails = probs.activeFails;
            st.serverPunishNow = probs.punishNow;
            st.failCount = probs.activeFails;
        }

        // A remote answer is shown at its own confidence; without one, the local confidence goes
        // through normalizeDecisionConfidence01.
        double displayConfidence01 = remoteAnswered
                ? clamp(dr.confidence, 0.0, 1.0)
                : displayDecisionConfidence01(st, now, dr.confidence);
        // The value returned by recordHoloChance, not the input confidence, is what the state and
        // the spectator manager receive.
        double shownHitChance01 = plugin.displayModule.recordHoloChance(attacker.getUniqueId(), displayConfidence01);
        st.recordLastHitChance01(shownHitChance01);
        if (plugin.specManager != null) plugin.specManager.recordCandidateHit(attacker, shownHitChance01, now);
        try {
            String t = PulsarAC.HIT_CLOCK_FMT.get().format(new Date(now));
            String targetName = victim instanceof Player ? ((Player) victim).getName() : victim.getType().name();
            // Without a remote answer, the shown chance is recorded as both server index and heat
            // in the history.
            double srvIndex = probs != null ? probs.displayIndex : shownHitChance01;
            double srvHeat = probs != null ? probs.displayHeat : shownHitChance01;
            st.recordHitHistory(now, t, targetName, shownHitChance01, dr.pReach, dr.pKillaura, dr.shouldWarn, srvIndex, srvHeat);
            recordPunishEvidenceHit(attacker, victim, hit, dr, st, now, probs);
        } catch (Throwable ignored) {
        }
        if (victimState != null) {
            // The victim gets 900 ms of external motion and a 2200 ms damaged-by record.
            // isEffectReachHitboxLeniencyContext reads that record as recentlyDamaged when this
            // attacker hits the same victim again.
            victimState.markExternalMotion(now, 900L);
            victimState.markDamagedByOpponent(attacker.getUniqueId(), now, 2200L);
        }

        plugin.detectionModule.sendHitNotifications(attacker, victim, dr, hit, st);
        plugin.displayModule.updateLegacyCombatHook(attacker, st, dr, now);

        // Sleep mode: completely disable ML/anti-cheat processing
        if (plugin.sleepMode) return;

        if (dr.shouldWarn) {
            String detectType = plugin.telemetryModule.effectiveRemoteDetectType(probs, dr);
            GameMode attackerGm = attacker.getGameMode();
            // Creative and spectator attackers drop reach and hitbox warnings before anything is
            // recorded; other warn types go on.
            if (attackerGm == GameMode.CREATIVE || attackerGm == GameMode.SPECTATOR) {
                String dtLower = detectType == null ? "" : detectType.toLowerCase(Locale.ROOT);
                if (dtLower.contains("reach") || dtLower.contains("hitbox")) {
                    return;
                }
            }
            plugin.pacModule.recordDetectionHistory(attacker, dr, now, detectType);
            // failCount takes the server's active fail count rather than counting locally.
            st.failCount = st.serverActiveFails;
            st.lastFailAtMs = now;
            st.failPending = true;
            st.failPendingType = detectType;
            if (plugin.punishmentManager != null) {
                plugin.punishmentManager.handleAutoPunish(attacker, dr, now, detectType, st.serverPunishNow);
            }
        }
    }

    /**
     * Derives per-type probabilities and human-readable reasons for one hit. Reach probability is
     * zeroed for mob targets and reach-exempt players, cut to 35% in liquid context, and cut to
     * 10% for effect-motion hits at reach 4.65 or less; killaura is cut to 80% in liquid. Example:
     * remote reach 0.9 in liquid gives 0.315, and with effect motion too 0.0315. Reasons mix fixed
     * geometry thresholds with config values, and ML reasons are added only while the remote model
     * is active.
     */
    Suspicion evaluateSuspicion(Player attacker, PlayerCombatState st, HitInfo hit, boolean suppressMl, TypeProbs probs) {
        boolean allowMlForHit = !suppressMl && hit != null && hit.damageApplied;

        TypeProbs out = probs == null ? new TypeProbs(0.0, 0.0, false, "") : probs;
        boolean ignoreReachForAttacker = shouldIgnoreReachForPlayer(attacker);
        boolean targetIsPlayerHit = hit == null || hit.targetIsPlayer;

        double reachProb = targetIsPlayerHit && !ignoreReachForAttacker ? out.reach : 0.0;

        boolean liquidHitboxContext = hit != null && hit.liquidCombatContext;
        boolean effectMotionContext = hit != null && hit.effectMotionContext;

        if (liquidHitboxContext) {
            reachProb *= 0.35;
        }
        if (effectMotionContext && hit != null && hit.reach <= 4.65) {
            reachProb *= 0.10;
        }

        boolean killauraAllowedForHit = hit.targetIsPlayer || plugin.countMobHits || !plugin.antiKillAuraKillauraOnlyPlayers;
        double killauraProb = killauraAllowedForHit ? out.killaura : 0.0;

        if (liquidHitboxContext) {
            killauraProb *= 0.80;
        }

        int hits1s = st.getHits1s();
        int attempts1s = st.getAttackAttempts1s();
        int targetSwitch2s = st.getDistinctTargets2s();

        double mlMax = Math.max(reachProb, killauraProb);

        List<String> reasons = new ArrayList<String>(3);

        // Liquid context raises both reach thresholds by 0.55. With antiKaReachBaseMed at 3.3, a
        // liquid hit at 3.7 adds no reason, while a dry one adds "Reach>3.300000", as fmt prints
        // six decimals.
        double liquidReachMargin = liquidHitboxContext ? 0.55 : 0.0;
        if (!ignoreReachForAttacker) {
            if (hit.reach > (plugin.antiKaReachBaseHigh + liquidReachMargin)) reasons.add("Reach>" + fmt(plugin.antiKaReachBaseHigh));
            else if (hit.reach > (plugin.antiKaReachBaseMed + liquidReachMargin)) reasons.add("Reach>" + fmt(plugin.antiKaReachBaseMed));
        }
        if (!liquidHitboxContext && !ignoreReachForAttacker && !hit.lineOfSight && hit.reach > Math.max(3.10, plugin.antiKaHitboxNoLosMinReach - 0.05)) reasons.add("NoLOS+Reach");
        if (!liquidHitboxContext && !effectMotionContext && !hit.rayIntersectsVictim && hit.reach > Math.max(2.90, plugin.antiKaHitboxRepeatMinReach)) reasons.add("NoRayHit");
        if (!liquidHitboxContext && !effectMotionContext && hit.rayNearMissVictim && hit.reach > Math.max(2.80, plugin.antiKaHitboxRepeatMinReach - 0.05)) reasons.add("RayNearMiss");
        // Angle reasons exclude each other: above 75 degrees only "Angle>75" is added.
        if (killauraAllowedForHit && hit.aimAngleDeg > 75.0) reasons.add("Angle>75");
        else if (killauraAllowedForHit && hit.aimAngleDeg > 55.0) reasons.add("Angle>55");
        if (killauraAllowedForHit && targetSwitch2s >= 3) reasons.add("Targets2s>=3");
        if (killauraAllowedForHit && attempts1s >= 7) reasons.add("Attempts1s>=9");

        if (plugin.remoteModelActive) {
            if (!ignoreReachForAttacker && reachProb >= 0.85) reasons.add("ML.Reach>=0.85");
            if (killauraAllowedForHit && killauraProb >= 0.88) reasons.add("ML.KA>=0.88");
            if (mlMax >= 0.92) reasons.add("ML.Max>=0.92");
        }

        int cps1s = st.getCps1s();
        return new Suspicion(reasons, reachProb, killauraProb, cps1s, hits1s, attempts1s, targetSwitch2s, hit, out.detect, out.detectType);
    }

    /**
     * Clears every score, the warn timestamp and the 3-second event list.
     */
    static void resetDecisionState(DecisionState d) {
        if (d == null) return;
        d.ema = 0.0;
        d.evidence = 0.0;
        d.reachEma = 0.0;
        d.reachEvidence = 0.0;
        d.killauraEma = 0.0;
        d.killauraEvidence = 0.0;
        d.lastWarnMs = 0L;
        d.combatEvents3s.clear();
    }

    /**
     * Recognises a hit into the back of a fleeing single target. It requires one target in the
     * last 2 s, reach up to 3.68, aim within 34 degrees, and a horizontal distance of 0.35 to
     * 3.85. The victim must face away, the pair must be moving, a pursuit pattern and ray noise
     * must be present, the distance must be close or borderline, and the height gap at most 1.35.
     */
    boolean isBackChaseHitboxNoiseContext(Player attacker, Player victim, PlayerCombatState attackerState, PlayerCombatState victimState, HitInfo hit, long now) {
        if (attacker == null || victim == null || attackerState == null || hit == null) return false;
        if (!hit.targetIsPlayer || !hit.damageApplied) return false;
        if (attacker.getWorld() == null || victim.getWorld() == null || !attacker.getWorld().equals(victim.getWorld())) return false;

        // Detects a hit into the back of a fleeing opponent during a chase.
        if (attackerState.getDistinctTargets2s() > 1) return false;
        if (hit.reach > 3.68) return false;
        if (hit.aimAngleDeg > 34.0) return false;

        try {
            Location aLoc = attacker.getLocation();
            Location vLoc = victim.getLocation();
            double dx = vLoc.getX() - aLoc.getX();
            double dz = vLoc.getZ() - aLoc.getZ();
            double distXZ = Math.sqrt(dx * dx + dz * dz);
            if (distXZ < 0.35 || distXZ > 3.85) return false;

            double invDist = 1.0 / Math.max(0.0001, distXZ);
            Vector attackerDir = aLoc.getDirection();
            Vector victimDir = vLoc.getDirection();

            // Both values are dot products of a view vector's X and Z parts with the unit
            // horizontal direction toward the other player, so pitch shrinks them. Example: victim
            // 2 blocks ahead on +Z, both looking along +Z: attackerLook is 1.0 and
            // victimFacingAttacker -1.0, so the victim faces away.
            double attackerLook = attackerDir.getX() * dx * invDist + attackerDir.getZ() * dz * invDist;
            // Позитивный результат = жертва смотрит на атакующего.
            double victimFacingAttacker = victimDir.getX() * (-dx) * invDist + victimDir.getZ() * (-dz) * invDist;
            boolean victimFacingAway = victimFacingAttacker <= -0.18;
            boolean attackerBackHit = victimFacingAway && (attackerLook >= 0.38 || hit.aimAngleDeg <= 24.0);
            if (!attackerBackHit) return false;

            double targetMove = attackerState.getTrackTargetMove1s();
            double victimSpeedXZ = victimState == null ? 0.0 : Math.max(0.0, victimState.speedXZ);
            double attackerSpeedXZ = Math.max(0.0, attackerState.speedXZ);
            double chaseReach01 = attackerState.getPursuitChaseReachLeniencyScore1s();
            double chaseLegit01 = attackerState.getPursuitChaseLegitScore1s();
            int pursuitSamples = attackerState.getPursuitSamples1s();
            double approachFrac = attackerState.getPursuitApproachFrac1s();
            double closeFrac = attackerState.getPursuitCloseFrac1s();
            double alignMean = Math.abs(attackerState.getPursuitAlignMean1s());

            boolean movingPair = attackerSpeedXZ >= 0.15 || victimSpeedXZ >= 0.10 || targetMove >= 0.08;
            boolean chasePattern = chaseReach01 >= 0.28
                    || chaseLegit01 >= 0.34
                    || (pursuitSamples >= 4 && approachFrac >= 0.24 && (alignMean >= 0.34 || closeFrac >= 0.12));
            // Ray noise needs a clean ray miss plus a near miss, an expansion tier of 3 or less,
            // or no more than three hitbox misses in the last second.
            boolean rayNoise = !hit.rayIntersectsVictim
                    && (hit.rayNearMissVictim || hit.rayExpandTier <= 3 || attackerState.getHitboxMissCount1s() <= 3);
            boolean closeOrBorderline = hit.reach <= 3.45 || distXZ <= 3.35;
            boolean safeVertical = Math.abs(aLoc.getY() - vLoc.getY()) <= 1.35;

            return movingPair && chasePattern && rayNoise && closeOrBorderline && safeVertical;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Maps a score to an evidence step on three tiers, and strict combos need higher scores.
     * Example: 3.0 gives 0.6 normally (>= 2.8) but 0.35 under strict rules (>= 2.6, < 3.2); 2.0
     * gives 0 either way.
     */
    static double baseEvidenceAddForScore(double score, boolean strictCombo) {
        if (strictCombo) {
            if (score >= 4.0) return 1.0;
            if (score >= 3.2) return 0.6;
            if (score >= 2.6) return 0.35;
            return 0.0;
        }

        if (score >= 3.6) return 1.0;
        if (score >= 2.8) return 0.6;
        if (score >= 2.2) return 0.35;
        return 0.0;
    }


    /**
     * Bonuses add up: confidence 0.9 with score 5.0 meets the first two rules for 0.28, and 0.95
     * with 6.0 meets all three for 0.50.
     */
    static double confidenceEvidenceBonus(double confidence, double score) {
        // Дополнительный рост evidence только при реально высокой вероятности.
        double bonus = 0.0;
        if (confidence >= 0.74 && score >= 3.60) bonus += 0.12;
        if (confidence >= 0.86 && score >= 4.80) bonus += 0.16;
        if (confidence >= 0.93 && score >= 5.80) bonus += 0.22;
        return bonus;
    }

    /**
     * Negative points count as zero. When both are zero the label is "Killaura"; a tie above zero
     * goes to "Reach".
     */
    public static String topType(double reachPts, double kaPts) {
        double r = Math.max(0.0, reachPts);
        double ka = Math.max(0.0, kaPts);
        if (Math.max(r, ka) <= 0.0) return "Killaura";
        if (r >= ka) return "Reach";
        return "Killaura";
    }


    /**
     * NaN or infinite speed becomes 1.0; the rest is clamped to [0.05, 10.0], so 20 becomes 10.
     */
    static double sanitizeDetectSpeed(double speed) {
        if (Double.isNaN(speed) || Double.isInfinite(speed)) return 1.0;
        return clamp(speed, 0.05, 10.0);
    }

    static double readDetectSpeedMultiplier(FileConfiguration cfg, String path) {
        return 1.0;
    }

    static double applyDetectSpeed(double thresholdPoints, double speed) {
        return thresholdPoints;
    }

    static double scaledDetectCount(int count, double speed) {
        return Math.max(0, count);
    }

    static double detectDataRequirementScale(double speed) {
        return 1.0;
    }

    static int requiredDetectSamples(int baseCount, double speed) {
        return Math.max(1, baseCount);
    }

    static double scaleDetectEvidenceRequirement(double baseEvidence, double speed, double floor) {
        return Math.max(Math.max(0.0, floor), Math.max(0.0, baseEvidence));
    }

    static long scaledDetectCooldownMs(long baseMs, double speed) {
        return Math.max(250L, Math.max(1L, baseMs));
    }

    /**
     * Turns yaw and pitch in degrees into a unit look vector: yaw 0 and pitch 0 give (0, 0, 1),
     * yaw 90 gives (-1, 0, 0), and pitch -90 gives (0, 1, 0), straight up. computeHitInfo uses it
     * to rebuild the view from the latest look packet.
     */
    static Vector directionFromYawPitch(float yawDeg, float pitchDeg) {
        double rotX = Math.toRadians(pitchDeg);
        double rotY = Math.toRadians(yawDeg);
        double xz = Math.cos(rotX);
        double x = -xz * Math.sin(rotY);
        double y = -Math.sin(rotX);
        double z = xz * Math.cos(rotY);
        return new Vector(x, y, z);
    }

    /**
     * Matches by name substrings for bows, crossbows, shields, tridents and potions, exact names
     * for milk and honey, and any edible material.
     */
    boolean isSlowUseMaterial(ItemStack stack) {
        if (stack == null) return false;
        Material type;
        try { type = stack.getType(); } catch (Throwable ignored) { return false; }
        if (type == null) return false;
        String name;
        try { name = type.name(); } catch (Throwable ignored) { return false; }
        if (name == null) return false;
        if (name.contains("BOW") || name.contains("CROSSBOW") || name.contains("SHIELD") || name.contains("TRIDENT")) return true;
        if (name.contains("POTION") || name.equals("MILK_BUCKET") || name.equals("HONEY_BOTTLE")) return true;
        try {
            if (type.isEdible()) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Tries isHandRaised, then isUsingItem, both by reflection, then isBlocking. The first method
     * that exists and returns a Boolean decides, even when it returns false.
     */
    boolean isPlayerUsingItemReflective(Player player) {
        if (player == null) return false;
        try {
            Method m = player.getClass().getMethod("isHandRaised");
            Object v = m.invoke(player);
            if (v instanceof Boolean) return (Boolean) v;
        } catch (Throwable ignored) {
        }
        try {
            Method m = player.getClass().getMethod("isUsingItem");
            Object v = m.invoke(player);
            if (v instanceof Boolean) return (Boolean) v;
        } catch (Throwable ignored) {
        }
        try {
            return player.isBlocking();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Needs both an active use and a slow-use item in either hand; which hand is in use is not
     * checked.
     */
    boolean isPlayerUsingSlowItem(Player player) {
        if (player == null) return false;
        if (!isPlayerUsingItemReflective(player)) return false;
        try {
            ItemStack main = player.getInventory().getItemInMainHand();
            ItemStack off = player.getInventory().getItemInOffHand();
            return isSlowUseMaterial(main) || isSlowUseMaterial(off);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false for a missing or non-shield off-hand item before isBlocking is consulted.
     */
    boolean isOffhandShieldBlocking(Player player) {
        if (player == null) return false;
        try {
            ItemStack off = player.getInventory().getItemInOffHand();
            Material type = off == null ? null : off.getType();
            if (type == null) return false;
            String name = type.name();
            if (name == null || !name.toUpperCase(Locale.ROOT).contains("SHIELD")) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            // Bukkit has no off-hand-only blocking flag; any blocking with an off-hand shield counts.
            return player.isBlocking();
        } catch (Throwable ignored) {
            return false;
        }
    }

    boolean hasOffhandShield(Player player) {
        if (player == null) return false;
        try {
            ItemStack off = player.getInventory().getItemInOffHand();
            Material type = off == null ? null : off.getType();
            if (type == null) return false;
            String name = type.name();
            return name != null && name.toUpperCase(Locale.ROOT).contains("SHIELD");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns "eat-hit" only when a slow item is in use and getSlowUseKind reports food or drink;
     * shields, bows and other uses give null.
     */
    String getAttackWhileUsingContext(Player player) {
        if (player == null) return null;
        if (!isPlayerUsingSlowItem(player)) return null;

        String useKind = getSlowUseKind(player);
        if (useKind == null) return null;
        String low = useKind.toLowerCase(Locale.ROOT);
        if (!(low.contains("food") || low.contains("drink"))) return null;
        return "eat-hit";
    }


    /**
     * Case-insensitive name match on SHIELD; null or unreadable items are not shields.
     */
    boolean isShieldMaterial(ItemStack item) {
        if (item == null) return false;
        try {
            Material type = item.getType();
            return type != null && type.name().toUpperCase(Locale.ROOT).contains("SHIELD");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Suffix match, so WOODEN_AXE counts while WOODEN_PICKAXE, which ends in "KAXE", does not.
     */
    boolean isAxeMaterial(ItemStack item) {
        if (item == null) return false;
        try {
            Material type = item.getType();
            return type != null && type.name().toUpperCase(Locale.ROOT).endsWith("_AXE");
        } catch (Throwable ignored) {
            return false;
        }
    }

    boolean isSwordOrAxe(ItemStack item) {
        if (item == null) return false;
        try {
            Material type = item.getType();
            if (type == null) return false;
            String n = type.name().toUpperCase(Locale.ROOT);
            return n.endsWith("_SWORD") || n.endsWith("_AXE");
        } catch (Throwable ignored) {
            return false;
        }
    }

    boolean isSwordMaterial(ItemStack item) {
        if (item == null) return false;
        try {
            Material type = item.getType();
            if (type == null) return false;
            String n = type.name().toUpperCase(Locale.ROOT);
            return n.endsWith("_SWORD");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The main hand is checked first, so a shield in both hands returns the main-hand one.
     */
    ItemStack getActiveShieldItem(Player player) {
        if (player == null) return null;
        try {
            ItemStack main = player.getInventory().getItemInMainHand();
            if (isShieldMaterial(main)) return main;
        } catch (Throwable ignored) {
        }
        try {
            ItemStack off = player.getInventory().getItemInOffHand();
            if (isShieldMaterial(off)) return off;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * -1 means no damageable meta or an error, which keeps it apart from 0 for an undamaged item.
     */
    int getItemDamageSafe(ItemStack item) {
        if (item == null) return -1;
        try {
            ItemMeta meta = item.getItemMeta();
            if (!(meta instanceof Damageable)) return -1;
            return ((Damageable) meta).getDamage();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Remaining cooldown ticks for the shield material, or 0 when it cannot be read.
     */
    int getShieldCooldownSafe(Player player) {
        if (player == null) return 0;
        try {
            return player.getCooldown(Material.SHIELD);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Picks the main-hand item when it is a slow-use item, else the off-hand one when it is, else
     * the main hand anyway, then classifies by lower-cased name. Crossbow is tested before bow
     * because "crossbow" contains "bow". Anything unmatched that is edible is "food", the rest
     * "use"; a null player gives "item".
     */
    String getSlowUseKind(Player player) {
        if (player == null) return "item";
        ItemStack main = null;
        ItemStack off = null;
        try { main = player.getInventory().getItemInMainHand(); } catch (Throwable ignored) {}
        try { off = player.getInventory().getItemInOffHand(); } catch (Throwable ignored) {}
        ItemStack chosen = isSlowUseMaterial(main) ? main : (isSlowUseMaterial(off) ? off : main);
        String name = "item";
        try {
            Material type = chosen == null ? null : chosen.getType();
            if (type != null) name = type.name().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        if (name.contains("shield")) return "shield";
        if (name.contains("crossbow")) return "crossbow";
        if (name.contains("bow")) return "bow";
        if (name.contains("trident")) return "trident";
        if (name.contains("potion") || name.contains("milk") || name.contains("honey")) return "drink";
        try {
            Material type = chosen == null ? null : chosen.getType();
            if (type != null && type.isEdible()) return "food";
        } catch (Throwable ignored) {}
        return "use";
    }


    /**
     * Decides by elimination whether a block counts as a wall for through-block checks. It rejects
     * air, passable blocks, small plants, the shapes listed in isThroughBlockNoisyMaterial, and
     * materials neither occluding nor solid. The bounding box must then be near a full cube. A
     * failed solidity check counts as solid and a missing or unreadable box counts as full, so
     * doubt falls toward a wall.
     */
    boolean isCombatBlockingBlock(Block block) {
        if (block == null) return false;
        Material type;
        try {
            type = block.getType();
        } catch (Throwable ignored) {
            return false;
        }
        if (type == null) return false;
        try {
            if (type == Material.AIR) return false;
        } catch (Throwable ignored) {
        }
        try {
            if (block.isPassable()) return false;
        } catch (Throwable ignored) {
        }
        String name = "";
        try { name = type.name(); } catch (Throwable ignored) {}
        // Drops grass plants and ferns but keeps GRASS_BLOCK; flowers and seagrass are dropped
        // too.
        if ((name.contains("GRASS") && !name.equals("GRASS_BLOCK")) || name.contains("FERN") || name.contains("FLOWER") || name.contains("SEAGRASS")) return false;

        if (isThroughBlockNoisyMaterial(name)) {
            // Edge/hybrid shapes such as stairs, slabs, fences, doors and chests do not count as walls.
            return false;
        }

        boolean solidLike;
        try {
            solidLike = type.isOccluding() || type.isSolid();
        } catch (Throwable ignored) {
            solidLike = true;
        }
        if (!solidLike) return false;

        // Only near-full cubes count: every side of the block box must be at least 0.94.
        try {
            BoundingBox bb = block.getBoundingBox();
            if (bb == null) return true;
            double sx = Math.abs(bb.getMaxX() - bb.getMinX());
            double sy = Math.abs(bb.getMaxY() - bb.getMinY());
            double sz = Math.abs(bb.getMaxZ() - bb.getMinZ());
            // Example: a 1.0 x 0.5 x 1.0 box is rejected since 0.5 < 0.94.
            if (sx < 0.94 || sy < 0.94 || sz < 0.94) return false;
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Finds the first wall-like block along the ray up to maxDist. Bukkit's rayTraceBlocks runs
     * first, ignoring fluids and passable blocks; if its hit is a wall, the distance to the hit
     * point is returned. Otherwise, or on error, a march from 0.10 in 0.12 steps samples the block
     * under each point. This can find a wall behind a non-wall block where the Bukkit trace
     * stopped. For maxDist 3.0 that is about 25 samples, 0.10 to 2.98. No qualifying block gives a
     * miss with distance -1.
     */
    BlockTraceHit rayTraceCombatBlock(World world, Vector start, Vector dir, double maxDist) {
        if (world == null || start == null || dir == null || maxDist <= 0.0) return new BlockTraceHit(false, -1.0, "");
        try {
            RayTraceResult rt = world.rayTraceBlocks(start.toLocation(world), dir, maxDist, FluidCollisionMode.NEVER, true);
            if (rt != null) {
                Block hitBlock = rt.getHitBlock();
                if (isCombatBlockingBlock(hitBlock)) {
                    double dist = maxDist;
                    try {
                        Vector hv = rt.getHitPosition();
                        if (hv != null) dist = hv.distance(start);
                    } catch (Throwable ignored) {
                    }
                    String type = "";
                    try { type = hitBlock.getType().name(); } catch (Throwable ignored) {}
                    return new BlockTraceHit(true, dist, type);
                }
            }
        } catch (Throwable ignored) {
        }

        // A zero-length direction cannot be marched, so it is a miss.
        Vector n = dir.clone();
        if (n.lengthSquared() <= 1.0e-9) return new BlockTraceHit(false, -1.0, "");
        n.normalize();
        double step = 0.12;
        for (double d = 0.10; d <= maxDist; d += step) {
            Vector pos = start.clone().add(n.clone().multiply(d));
            Block b;
            try {
                b = world.getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
            } catch (Throwable ignored) {
                continue;
            }
            if (isCombatBlockingBlock(b)) {
                String type = "";
                try { type = b.getType().name(); } catch (Throwable ignored) {}
                return new BlockTraceHit(true, d, type);
            }
        }
        return new BlockTraceHit(false, -1.0, "");
    }

    /**
     * Substring match on the upper-cased name, so COBBLESTONE_WALL matches "WALL" and
     * OAK_FENCE_GATE matches both "FENCE" and "GATE".
     */
    boolean isThroughBlockNoisyMaterial(String blockType) {
        if (blockType == null || blockType.trim().isEmpty()) return false;
        String n = blockType.toUpperCase(Locale.ROOT);

        // Materials with irregular shapes that give noisy through-block geometry.
        return n.contains("SLAB")
                || n.contains("STAIRS")
                || n.contains("FENCE")
                || n.contains("WALL")
                || n.contains("PANE")
                || n.contains("BARS")
                || n.contains("TRAPDOOR")
                || n.contains("DOOR")
                || n.contains("GATE")
                || n.contains("CHEST")
                || n.contains("SHULKER")
                || n.contains("LECTERN")
                || n.contains("ANVIL")
                || n.contains("CAMPFIRE")
                || n.contains("DRIPSTONE")
                || n.contains("SCAFFOLD")
                || n.contains("LEAVES")
                || n.contains("SNOW")
                || n.contains("CANDLE")
                || n.contains("END_ROD")
                || n.contains("LIGHTNING_ROD")
                || n.contains("BELL");
    }

    /**
     * Uses the block distance and type stored on the hit, or -1 and "" without a hit.
     */
    boolean isThroughBlockNoisyContext(Player attacker, LivingEntity victim, HitInfo hit, long now) {
        return isThroughBlockNoisyContext(attacker, victim, hit, now,
                hit == null ? -1.0 : hit.blockDistance,
                hit == null ? "" : hit.blockType);
    }

    /**
     * Returns true when a through-block reading should not count. Any one reason is enough: line
     * of sight, a victim within 2.55, a block closer than 0.95, less than 0.45 between block and
     * victim, aim above 20 degrees, a noisy material, near-miss or clean-miss rays at wider
     * angles, or either side gliding, swimming, flying, riding or in liquid. Missing inputs count
     * as noisy. Example: ray distance 3.2 with the block at 2.9 leaves a 0.3 gap, which is noisy.
     */
    boolean isThroughBlockNoisyContext(Player attacker, LivingEntity victim, HitInfo hit, long now,
                                       double blockDistance, String blockType) {
        if (attacker == null || victim == null || hit == null) return true;
        // Without a ray distance the victim is placed 0.25 beyond box reach; a missing block
        // distance of -1 counts as 0 in the gap.
        double victimDist = hit.rayDistance > 0.0 ? hit.rayDistance : (hit.reach + 0.25);
        double gap = victimDist - Math.max(0.0, blockDistance);

        if (hit.lineOfSight) return true;
        if (victimDist <= 2.55) return true;
        if (blockDistance > 0.0 && blockDistance < 0.95) return true;
        if (gap < 0.45) return true;
        if (hit.aimAngleDeg > 20.0) return true;
        if (isThroughBlockNoisyMaterial(blockType)) return true;
        if (hit.rayNearMissVictim && gap < 0.20 && hit.aimAngleDeg > 10.0) return true;
        if (!hit.rayIntersectsVictim && !hit.rayNearMissVictim && hit.aimAngleDeg > 12.0) return true;

        try {
            if (attacker.isGliding() || attacker.isSwimming() || attacker.isFlying() || attacker.isInsideVehicle()) return true;
        } catch (Throwable ignored) {
        }
        if (isPlayerTouchingLiquid(attacker)) return true;

        if (victim instanceof Player) {
            Player pv = (Player) victim;
            try {
                if (pv.isGliding() || pv.isSwimming() || pv.isFlying() || pv.isInsideVehicle()) return true;
            } catch (Throwable ignored) {
            }
            if (isPlayerTouchingLiquid(pv)) return true;
        }

        return false;
    }

    /**
     * Shortcut that measures the hit as if damage was applied.
     */
    HitInfo computeHitInfo(Player attacker, LivingEntity victim, PlayerCombatState st, long now, String source) {
        return computeHitInfo(attacker, victim, st, now, source, true);
    }

    /**
     * Measures one attack: reach from eye to victim box, aim angle to a point near the victim's
     * head, line of sight, whether the view ray hits the box or one of three widened boxes, the
     * nearest wall on the ray, ping, and the liquid and effect leniency contexts. For "use_entity"
     * the eye and look come from the latest packets when under 250 ms old. For player victims the
     * box then comes from position history inside a ping window, else from the victim's latest
     * packet.
     */
    HitInfo computeHitInfo(Player attacker, LivingEntity victim, PlayerCombatState st, long now, String source, boolean damageApplied) {
        boolean usePacketView = "use_entity".equals(source);

        Location eyeLoc = attacker.getEyeLocation();
        Vector eye = eyeLoc.toVector();
        Vector dir = eyeLoc.getDirection().clone().normalize();

        // For USE_ENTITY, prefer the attacker's latest packet position/look, then pick the closest
        // recent victim-position hitbox inside the ping window.
        if (usePacketView && st != null) {
            try {
                // Eye height is added to the packet foot position; 1.62 is used when the live
                // value cannot be read.
                if (!Double.isNaN(st.lastX) && now - st.lastPosMs <= 250L) {
                    double eyeH = 1.62;
                    try { eyeH = attacker.getEyeHeight(); } catch (Throwable ignored) {}
                    eye = new Vector(st.lastX, st.lastY + eyeH, st.lastZ);
                }
            } catch (Throwable ignored) {}
            try {
                if (!Float.isNaN(st.lastYaw) && now - st.lastLookMs <= 250L) {
                    dir = directionFromYawPitch(st.lastYaw, st.lastPitch).normalize();
                }
            } catch (Throwable ignored) {}
        }

        Location victimLoc = victim.getLocation();
        Vector victimBase = victimLoc.toVector();
        BoundingBox bb = victim.getBoundingBox();
        boolean lagRayHitWindow = false;
        BoundingBox lagBestBb = null;
        double lagBestReach = Double.MAX_VALUE;
        boolean is121 = isMinecraft121OrNewerServer();
        // The reach distance uses the unpadded victim box; 1.21 padding only applies to the ray-hit check.

        if (usePacketView && victim instanceof Player) {
            try {
                PlayerCombatState vst = plugin.states.get(((Player) victim).getUniqueId());
                if (vst != null && vst.posHistCount > 0) {
                    // Example: 250 ms ping gives a window from now-450 to now-150; 80 ms gives
                    // now-280 to now, since the newer bound never passes now. History is walked
                    // newest first, and the walk stops at the first sample older than the window.
                    int pingMs = Math.max(0, getPingSafe(attacker));
                    long windowOld = now - pingMs - 200L;
                    long windowNew = now - Math.max(0L, pingMs - 100L);
                    // The victim's current box offsets from its feet are applied around each past
                    // position, so every candidate box keeps today's size.
                    double dxMin = bb.getMinX() - victimLoc.getX();
                    double dxMax = bb.getMaxX() - victimLoc.getX();
                    double dyMin = bb.getMinY() - victimLoc.getY();
                    double dyMax = bb.getMaxY() - victimLoc.getY();
                    double dzMin = bb.getMinZ() - victimLoc.getZ();
                    double dzMax = bb.getMaxZ() - victimLoc.getZ();
                    int n = vst.posHistCount;
                    for (int k = 0; k < n; k++) {
                        // Adding POS_HISTORY before the second modulo keeps the ring index
                        // non-negative when posHistIdx - k is below zero.
                        int idx = ((vst.posHistIdx - k) % PlayerCombatState.POS_HISTORY + PlayerCombatState.POS_HISTORY) % PlayerCombatState.POS_HISTORY;
                        long t = vst.posHistMs[idx];
                        if (t < windowOld) break;
                        if (t <= windowNew) {
                            BoundingBox cand = new BoundingBox(
                                    vst.posHistX[idx] + dxMin,
                                    vst.posHistY[idx] + dyMin,
                                    vst.posHistZ[idx] + dzMin,
                                    vst.posHistX[idx] + dxMax,
                                    vst.posHistY[idx] + dyMax,
                                    vst.posHistZ[idx] + dzMax);
                            // The nearest box in the window sets the reach, and the ray counts as
                            // hitting if it meets any box in the window.
                            double r = distancePointToBox(eye, cand);
                            if (r < lagBestReach) {
                                lagBestReach = r;
                                lagBestBb = cand;
                            }
                            if (!lagRayHitWindow) {
                                BoundingBox rc = cand;
                                if (is121) {
                                    rc = new BoundingBox(
                                            cand.getMinX() - 0.035,
                                            cand.getMinY() - 0.030,
                                            cand.getMinZ() - 0.035,
                                            cand.getMaxX() + 0.035,
                                            cand.getMaxY() + 0.060,
                                            cand.getMaxZ() + 0.035
                                    );
                                }
                                if (rayIntersectAabb(eye, dir, rc).hit) lagRayHitWindow = true;
                            }
                        }
                    }
                    if (lagBestBb != null) {
                        bb = lagBestBb;
                        victimBase = new Vector((lagBestBb.getMinX() + lagBestBb.getMaxX()) * 0.5, lagBestBb.getMinY(), (lagBestBb.getMinZ() + lagBestBb.getMaxZ()) * 0.5);
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Used when no history sample fell in the window: the victim's last packet position, if
        // under 250 ms old.
        if (lagBestBb == null && usePacketView && victim instanceof Player) {
            try {
                PlayerCombatState vst = plugin.states.get(((Player) victim).getUniqueId());
                if (vst != null && !Double.isNaN(vst.lastX) && now - vst.lastPosMs <= 250L) {
                    double dxMin = bb.getMinX() - victimLoc.getX();
                    double dxMax = bb.getMaxX() - victimLoc.getX();
                    double dyMin = bb.getMinY() - victimLoc.getY();
                    double dyMax = bb.getMaxY() - victimLoc.getY();
                    double dzMin = bb.getMinZ() - victimLoc.getZ();
                    double dzMax = bb.getMaxZ() - victimLoc.getZ();
                    bb = new BoundingBox(
                            vst.lastX + dxMin,
                            vst.lastY + dyMin,
                            vst.lastZ + dzMin,
                            vst.lastX + dxMax,
                            vst.lastY + dyMax,
                            vst.lastZ + dzMax
                    );
                    victimBase = new Vector(vst.lastX, vst.lastY, vst.lastZ);
                }
            } catch (Throwable ignored) {}
        }

        double reach = distancePointToBox(eye, bb);
        double victimHeight = bb.getMaxY() - bb.getMinY();
        // The aim point sits at 0.9 of the box height, capped at 1.6 above its base: 1.6 for a
        // 1.8-tall player, 1.35 for a 1.5-tall one.
        Vector victimAimPoint = victimBase.clone().add(new Vector(0.0, Math.min(1.6, victimHeight * 0.9), 0.0));
        double victimAimDistance = victimAimPoint.distance(eye);
        Vector toVictim = victimAimPoint.clone().subtract(eye);
        if (toVictim.lengthSquared() > 1.0e-9) toVictim.normalize();
        // clampAngle turns a NaN angle from a zero-length vector into 180 degrees.
        double aimAngle = Math.toDegrees(clampAngle(dir.angle(toVictim)));

        boolean los = attacker.hasLineOfSight(victim);
        boolean targetIsPlayer = victim instanceof Player;
        BoundingBox rayCheckBox = bb;
        if (targetIsPlayer && isMinecraft121OrNewerServer()) {
            rayCheckBox = new BoundingBox(
                    bb.getMinX() - 0.035,
                    bb.getMinY() - 0.030,
                    bb.getMinZ() - 0.035,
                    bb.getMaxX() + 0.035,
                    bb.getMaxY() + 0.060,
                    bb.getMaxZ() + 0.035
            );
        }
        RayAabbHit rayHit = rayIntersectAabb(eye, dir, rayCheckBox);
        boolean rayIntersects = rayHit.hit || lagRayHitWindow;
        boolean rayNearMiss = false;
        double rayNearMissDistance = -1.0;
        int rayExpandTier = 0;
        double rayExpandMargin = 0.0;
        if (!rayIntersects) {
            // With antiKaHitboxNearMissExpand at 0.06 the horizontal tiers are 0.06, 0.18 and
            // 0.28; at 0.15 they are 0.15, 0.23 and 0.33. The vertical widening grows from 0.06
            // down and 0.10 up to 0.10 and 0.14.
            double smallExpandXZ = Math.max(0.06, plugin.antiKaHitboxNearMissExpand);
            double mediumExpandXZ = Math.max(smallExpandXZ + 0.08, 0.18);
            double wideExpandXZ = Math.max(smallExpandXZ + 0.18, 0.28);
            double[] expands = new double[] { smallExpandXZ, mediumExpandXZ, wideExpandXZ };
            double[] down = new double[] { 0.06, 0.08, 0.10 };
            double[] up = new double[] { 0.10, 0.12, 0.14 };
            // The loop stops at the first (narrowest) tier that hits. Tier, margin and distance come
            // from that box.
            for (int i = 0; i < expands.length; i++) {
                double expandXZ = expands[i];
                BoundingBox relaxed = new BoundingBox(rayCheckBox.getMinX() - expandXZ, rayCheckBox.getMinY() - down[i], rayCheckBox.getMinZ() - expandXZ, rayCheckBox.getMaxX() + expandXZ, rayCheckBox.getMaxY() + up[i], rayCheckBox.getMaxZ() + expandXZ);
                RayAabbHit relaxedHit = rayIntersectAabb(eye, dir, relaxed);
                if (relaxedHit.hit) {
                    rayNearMiss = true;
                    rayNearMissDistance = relaxedHit.distance;
                    rayExpandTier = i + 1;
                    rayExpandMargin = expandXZ;
                    break;
                }
            }
        }


        // The trace ends 0.03 short of the aim-point distance, so only blocks between the eye and
        // the aim point can count.
        BlockTraceHit blockHit = rayTraceCombatBlock(attacker.getWorld(), eye, dir, Math.max(0.0, victimAimDistance - 0.03));
        int ping = getPingSafe(attacker);

        Player victimPlayer = targetIsPlayer ? (Player) victim : null;
        PlayerCombatState victimState = null;
        try {
            victimState = victimPlayer == null ? null : plugin.states.get(victimPlayer.getUniqueId());
        } catch (Throwable ignored) {}

        boolean liquidCombatContext = targetIsPlayer && isLiquidHitboxLeniencyContext(attacker, victimPlayer);
        boolean effectMotionContext = targetIsPlayer && isEffectReachHitboxLeniencyContext(
                attacker,
                victimPlayer,
                st,
                victimState,
                now,
                reach,
                aimAngle,
                rayIntersects,
                rayNearMiss,
                rayExpandTier,
                damageApplied
        );

        return new HitInfo(reach, aimAngle, los, rayIntersects, rayHit.distance, rayNearMiss, rayNearMissDistance, ping, source, targetIsPlayer, damageApplied, rayExpandTier, rayExpandMargin, blockHit.hit, blockHit.distance, blockHit.blockType, liquidCombatContext, effectMotionContext);
    }

    /**
     * Treats a hit as landed unless the event is cancelled, or the final damage (raw damage if
     * that fails) is zero or less. It also fails when the victim is past half its no-damage window
     * and the hit is no stronger than the last damage. Example: maximum 20 ticks, current 15 (>
     * 10), final 4 against last 6 gives false; the same hit at 8 ticks gives true. Null inputs
     * count as applied.
     */
    boolean isDamageApplied(EntityDamageByEntityEvent e, LivingEntity victim) {
        if (e == null || victim == null) return true;
        try {
            if (e.isCancelled()) return false;
        } catch (Throwable ignored) {
        }

        double finalDamage = 0.0;
        try {
            finalDamage = e.getFinalDamage();
        } catch (Throwable ignored) {
            try {
                finalDamage = e.getDamage();
            } catch (Throwable ignored2) {
                finalDamage = 0.0;
            }
        }
        if (finalDamage <= 0.0) return false;

        try {
            int noDamageTicks = victim.getNoDamageTicks();
            int maxNoDamageTicks = victim.getMaximumNoDamageTicks();
            if (noDamageTicks > Math.max(0, maxNoDamageTicks / 2) && finalDamage <= Math.max(0.0, victim.getLastDamage())) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Accepts killaura aliases, trimmed and case-insensitive: "KA", " aura " and "kill-aura" give
     * KILLAURA. Other text gives null, while null input gives KILLAURA.
     */
    static LookKind parseLookKind(String raw) {
        if (raw == null) return LookKind.KILLAURA;
        String k = raw.trim().toLowerCase(Locale.ROOT);
        if (k.equals("killaura") || k.equals("ka") || k.equals("kill_aura") || k.equals("kill-aura") || k.equals("aura")) return LookKind.KILLAURA;
        return null;
    }

    static boolean isTrainableLookKind(LookKind kind) {
        // Для ML принимаем ТОЛЬКО KillAura датасет.
        return kind == LookKind.KILLAURA;
    }

    /**
     * Numbers convert directly, booleans to 1.0 or 0.0, and strings by trimmed parse: "3.5" gives
     * 3.5, while "abc" or a missing key gives def.
     */
    static double asDouble(Map<String, Object> m, String key, double def) {
        Object o = m.get(key);
        if (o == null) return def;
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return ((Boolean) o) ? 1.0 : 0.0;
        if (o instanceof String) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (Exception ignored) {
            }
        }
        return def;
    }

    /**
     * Reads only the first line, which must contain "type":"meta" exactly, with no spaces, or the
     * result is null. A missing label or kind is inferred from the folder path, a missing uuid
     * becomes "unknown", and any read or parse error gives null.
     */
    RecordingMeta readMeta(File f) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line = r.readLine();
            if (line == null) return null;
            if (!line.contains("\"type\":\"meta\"")) return null;

            String label = JsonMini.getString(line, "label");
            String kind = JsonMini.getString(line, "kind");
            String uuid = JsonMini.getString(line, "uuid");
            if (label == null) label = inferLabelFromPath(f);
            if (kind == null) kind = inferKindFromPath(f);
            if (uuid == null) uuid = "unknown";
            return new RecordingMeta(label, kind, uuid);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks for a "cheat" or "normal" directory in the lower-cased absolute path; with neither,
     * the label is "normal".
     */
    String inferLabelFromPath(File f) {
        String path = f.getAbsolutePath().toLowerCase(Locale.ROOT);
        if (path.contains(File.separator + "cheat" + File.separator)) return "cheat";
        if (path.contains(File.separator + "normal" + File.separator)) return "normal";
        return "normal";
    }

    /**
     * Backslashes become '/' before matching, so paths with either separator work. The first match
     * wins, in the order killaura, reach, hitbox, any, and "any" is also the default.
     */
    String inferKindFromPath(File f) {
        String path = f.getAbsolutePath().toLowerCase(Locale.ROOT).replace('\\', '/');
        if (path.contains("/killaura/")) return "killaura";
        if (path.contains("/reach/")) return "reach";
        if (path.contains("/hitbox/") || path.contains("/hitboxes/")) return "hitbox";
        if (path.contains("/any/") || path.contains("/all/") || path.contains("/general/")) return "any";
        return "any";
    }

    /**
     * A substring filter runs before parsing, so only lines that look like hit records are parsed.
     * A read error ends the scan quietly after the lines already handed on.
     */
    void scanHits(File f, HitConsumer consumer) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.contains("\"type\":\"hit\"")) continue;
                Map<String, Object> m = JsonMini.parseFlat(line);
                consumer.accept(m);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks directories depth-first and adds files whose name ends in .jsonl in any case;
     * directories that cannot be listed are skipped.
     */
    void collectJsonlFiles(File root, List<File> out) {
        if (root == null || !root.exists()) return;
        File[] arr = root.listFiles();
        if (arr == null) return;
        for (File f : arr) {
            if (f.isDirectory()) collectJsonlFiles(f, out);
            else if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".jsonl")) out.add(f);
        }
    }

    /**
     * Adds the value only for a number or a parseable string; other types and bad strings leave
     * the key unset.
     */
    static void putIf(FeatureVector fv, String k, Map<String, Object> m) {
        Object o = m.get(k);
        if (o instanceof Number) fv.put(k, ((Number) o).doubleValue());
        else if (o instanceof String) {
            try {
                fv.put(k, Double.parseDouble((String) o));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Booleans map directly, numbers at 0.5 or more become 1, and only the strings "true" and
     * "false", in any case, are taken; the string "1" is skipped.
     */
    static void putIfBoolAs01(FeatureVector fv, String k, Map<String, Object> m) {
        Object o = m.get(k);
        if (o instanceof Boolean) {
            fv.put(k, (Boolean) o ? 1.0 : 0.0);
        } else if (o instanceof Number) {
            fv.put(k, ((Number) o).doubleValue() >= 0.5 ? 1.0 : 0.0);
        } else if (o instanceof String) {
            String s = ((String) o).toLowerCase(Locale.ROOT);
            if (s.equals("true")) fv.put(k, 1.0);
            else if (s.equals("false")) fv.put(k, 0.0);
        }
    }

    /**
     * An online sender gets the coloured message; otherwise it goes to the log without colour
     * codes and with the sender name appended.
     */
    void notifySender(UUID senderUuid, String senderName, String msg) {
        if (senderUuid != null) {
            Player p = Bukkit.getPlayer(senderUuid);
            if (p != null && p.isOnline()) {
                p.sendMessage(color(msg));
                return;
            }
        }
        plugin.getLogger().info(ChatColor.stripColor(color(msg)) + " (for " + senderName + ")");
    }

    /**
     * NaN or infinity becomes PI, so an undefined angle counts as 180 degrees, the worst aim.
     */
    static double clampAngle(double rad) {
        if (Double.isNaN(rad) || Double.isInfinite(rad)) return Math.PI;
        return Math.max(0.0, Math.min(Math.PI, rad));
    }

    /**
     * Clamps the point into the box and measures to that nearest point, so a point inside gives 0.
     * Example: eye at (0, 1.6, 0) and box x 3..3.6, y 0..1.8, z -0.3..0.3 gives 3.0.
     */
    static double distancePointToBox(Vector p, BoundingBox b) {
        double cx = clamp(p.getX(), b.getMinX(), b.getMaxX());
        double cy = clamp(p.getY(), b.getMinY(), b.getMaxY());
        double cz = clamp(p.getZ(), b.getMinZ(), b.getMaxZ());
        double dx = cx - p.getX();
        double dy = cy - p.getY();
        double dz = cz - p.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * min must not exceed max; if it does, the result is min for any v.
     */
    public static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * true если под игроком в пределах maxDist есть твёрдый блок (или достигнута минимальная высота мира).
     */
    static boolean isNearGround(Player p, double maxDist) {
        // Scans straight down from the block at the player's feet for ceil(maxDist)+2 blocks, so
        // maxDist 1.5 gives 4. The first solid block decides: a player at y 65.2 above solid
        // ground at 64 has top 65 and a gap of 0.2, which is within range. Reaching the world's
        // minimum height gives true, and a failed block lookup gives false.
        if (p == null) return false;
        Location l = p.getLocation();
        World w = l.getWorld();
        if (w == null) return false;

        double y = l.getY();
        int x = l.getBlockX();
        int z = l.getBlockZ();

        int startY = (int) Math.floor(y);
        int minY;
        try {
            minY = w.getMinHeight();
        } catch (Throwable t) {
            minY = 0;
        }

        int steps = Math.max(1, (int) Math.ceil(maxDist) + 2);
        for (int i = 0; i < steps; i++) {
            int yy = startY - i;
            if (yy <= minY) return true;

            Block b;
            try {
                b = w.getBlockAt(x, yy, z);
            } catch (Throwable t) {
                return false;
            }
            if (b == null) continue;
            if (b.getType().isSolid()) {
                double top = yy + 1.0;
                return (y - top) <= maxDist;
            }
        }
        return false;
    }

    static String fmt2(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * 125 seconds give "2:05", and negative input gives "0:00".
     */
    static String formatMmSs(int totalSeconds) {
        totalSeconds = Math.max(0, totalSeconds);
        int m = totalSeconds / 60;
        int s = totalSeconds % 60;
        return m + ":" + (s < 10 ? "0" + s : String.valueOf(s));
    }


    /**
     * Builds the brand text with a hex colour code before each character, moving a darker band
     * along the letters on each call. The shared phase counter grows by one per call and the
     * centre moves half a character, so the pattern repeats every 16 calls over the 8 letters.
     * Distance to the centre wraps around the text ends. Characters within 2.2 of it are blended
     * toward the dark triple in proportion to closeness, and the centre is fully dark.
     */
    static String animatedBrandStatic() {
        final String txt = "PulsarAC";
        final int n = txt.length();
        double center = (PulsarAC.BRAND_PHASE_STATIC.getAndIncrement() % (n * 2)) / 2.0;
        int[] bright = new int[] {236, 221, 21};
        int[] dark = new int[] {110, 82, 6};
        StringBuilder sb = new StringBuilder(n * 10);
        for (int i = 0; i < n; i++) {
            double d = Math.abs(i - center);
            d = Math.min(d, n - d);
            double t = Math.max(0.0, Math.min(1.0, 1.0 - d / 2.2));
            int r = (int) Math.round(bright[0] + (dark[0] - bright[0]) * t);
            int g = (int) Math.round(bright[1] + (dark[1] - bright[1]) * t);
            int b = (int) Math.round(bright[2] + (dark[2] - bright[2]) * t);
            sb.append("&#")
                    .append(String.format(Locale.US, "%02X%02X%02X", r, g, b))
                    .append(txt.charAt(i));
        }
        return sb.toString();
    }


    /**
     * Rewrites the known prefix forms to the current prefix, replaces the brand word, applies text
     * overrides and hex colours, then translates '&' codes. The longest prefix form is replaced
     * first, so the shorter forms only match what is left. With the default prefix, a message
     * holding the full default prefix gets the animated brand instead; a custom prefix is inserted
     * unchanged. Null input gives "".
     */
    public static String color(String msg) {
        if (msg == null) return "";
        // The default prefix gets the animated brand; a custom prefix is used as-is.
        boolean customPrefix = PulsarAC.runtimeChatPrefix != null && !PulsarAC.runtimeChatPrefix.trim().isEmpty();
        String rp = customPrefix ? PulsarAC.runtimeChatPrefix : "&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8›&r ";
        String rn = (PulsarAC.runtimeBrandName == null || PulsarAC.runtimeBrandName.trim().isEmpty()) ? "&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C" : PulsarAC.runtimeBrandName;
        String mainRepl = rp;
        if (!customPrefix && msg.contains("&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8›&r ")) {
            mainRepl = animatedBrandStatic() + " &8›&r ";
        }
        msg = msg.replace("&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8›&r ", mainRepl);
        msg = msg.replace("&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8› ", rp);
        msg = msg.replace("&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8›", rp.trim());
        // Alternate prefix variants are mapped to the current prefix.
        msg = msg.replace("&#40E0D0Pulsar&#1EB6FFAC &8›&r ", rp);
        msg = msg.replace("&#40E0D0Pulsar&#1EB6FFAC &8› ", rp);
        msg = msg.replace("&#40E0D0Pulsar&#1EB6FFAC &8›", rp.trim());
        // The brand word is swapped after prefix handling, so a custom prefix that contains it is
        // rewritten here too.
        msg = msg.replace("PulsarAC", rn);
        msg = applyRuntimeTextOverrides(msg);
        msg = applyHexColors(msg);
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * Applies each configured replacement in map order, so a later one can change text produced by
     * an earlier one. Empty keys are skipped and a null value deletes the key text. While
     * overrides are disabled the message comes back unchanged, and null gives "".
     */
    static String applyRuntimeTextOverrides(String msg) {
        if (msg == null || msg.isEmpty() || !PulsarAC.runtimeTextOverridesEnabled) return msg == null ? "" : msg;
        Map<String, String> replacements = PulsarAC.runtimeTextOverrides;
        if (replacements == null || replacements.isEmpty()) return msg;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String from = entry.getKey();
            if (from == null || from.isEmpty()) continue;
            msg = msg.replace(from, entry.getValue() == null ? "" : entry.getValue());
        }
        return msg;
    }

    /**
     * Send failures are swallowed, so a sender that cannot receive does not break the caller.
     */
    void notifySenderSafe(CommandSender sender, String coloredMessage) {
        if (sender == null) return;
        try {
            sender.sendMessage(color(coloredMessage));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each match of the plugin's hex pattern becomes a section sign and 'x' followed by a section
     * sign before every character of group 1. quoteReplacement keeps those characters literal in
     * appendReplacement.
     */
    static String applyHexColors(String message) {
        Matcher matcher = PulsarAC.HEX_COLOR_PATTERN.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group(1);
            StringBuilder repl = new StringBuilder();
            repl.append('§').append('x');
            for (int i = 0; i < hex.length(); i++) {
                repl.append('§').append(hex.charAt(i));
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(repl.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Reads ping by reflection, so servers without Player.getPing return -1; onHit and
     * computeHitInfo treat negative values as unknown.
     */
    static int getPingSafe(Player p) {
        try {
            return (int) p.getClass().getMethod("getPing").invoke(p);
        } catch (Throwable ignored) {
            return -1;
        }
    }



    /**
     * Stable logistic form: exp is only taken of a non-positive number, so large inputs of either
     * sign cannot overflow. x = 0 gives 0.5.
     */
    static double sigmoid01(double x) {
        if (x >= 0.0) {
            double z = Math.exp(-x);
            return 1.0 / (1.0 + z);
        }
        double z = Math.exp(x);
        return z / (1.0 + z);
    }

    /**
     * Centres the sigmoid at an EMA of 2.0 with slope 1.15: EMA 2.0 gives 0.5, 4.0 about 0.909,
     * and 0 about 0.091.
     */
    static double rawDecisionConfidence01(double ema) {
        // Raw confidence from the evidence EMA. PulsarAC display normalizes only a safe sigmoid floor to 0%.
        return sigmoid01((ema - 2.0) * 1.15);
    }

    /**
     * Used for AFK victims: shows the confidence the state's EMA already implies, never warns, and
     * carries zero probabilities with MED severity.
     */
    static DecisionResult frozenDecisionResult(PlayerCombatState st) {
        double frozenConfidence = normalizeDecisionConfidence01(rawDecisionConfidence01(st == null ? 0.0 : st.decision.ema));
        return new DecisionResult(false, "", frozenConfidence, 0.0, 0.0, 0.0, 0.0, Severity.MED);
    }

    /**
     * Rescales so the EMA-0 floor of about 0.091 maps to 0 and 1 stays 1: raw 0.5 gives about
     * 0.45, and anything at or below the floor gives 0.
     */
    static double normalizeDecisionConfidence01(double raw01) {
        double floor01 = rawDecisionConfidence01(0.0);
        double safeRaw01 = clamp(raw01, 0.0, 1.0);
        return clamp((safeRaw01 - floor01) / Math.max(1.0e-9, 1.0 - floor01), 0.0, 1.0);
    }

    static double displayDecisionConfidence01(PlayerCombatState st, long nowMs, double raw01) {
        return normalizeDecisionConfidence01(raw01);
    }

    /**
     * Shows the last raw ML probability from the state, clamped to [0, 1]; a null state gives 0.
     */
    static double displayDecisionConfidence01(PlayerCombatState st, long nowMs) {
        if (st == null) return 0.0;
        return clamp(st.lastRawProb, 0.0, 1.0);
    }

    /**
     * Slab test: for each axis, the ray's entry and exit parameters are intersected, and an axis
     * parallel to the ray misses when the origin lies outside that slab. The distance is in units
     * of dir's length, so callers pass unit vectors to get blocks. A box wholly behind the origin
     * misses, and an origin inside returns the exit distance. Example: origin (0,0,0), dir
     * (1,0,0), box x 2..3 and y, z -1..1 gives a hit at 2.0.
     */
    static RayAabbHit rayIntersectAabb(Vector origin, Vector dir, BoundingBox bb) {
        double tmin = Double.NEGATIVE_INFINITY;
        double tmax = Double.POSITIVE_INFINITY;
        double eps = 1.0e-9;
        double[] o = new double[] {origin.getX(), origin.getY(), origin.getZ()};
        double[] d = new double[] {dir.getX(), dir.getY(), dir.getZ()};
        double[] min = new double[] {bb.getMinX(), bb.getMinY(), bb.getMinZ()};
        double[] max = new double[] {bb.getMaxX(), bb.getMaxY(), bb.getMaxZ()};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < eps) {
                if (o[i] < min[i] || o[i] > max[i]) return new RayAabbHit(false, -1.0);
            } else {
                double t1 = (min[i] - o[i]) / d[i];
                double t2 = (max[i] - o[i]) / d[i];
                if (t1 > t2) {
                    double tmp = t1; t1 = t2; t2 = tmp;
                }
                tmin = Math.max(tmin, t1);
                tmax = Math.min(tmax, t2);
                if (tmin > tmax) return new RayAabbHit(false, -1.0);
            }
        }
        if (tmax < 0.0) return new RayAabbHit(false, -1.0);
        double dist = tmin >= 0.0 ? tmin : tmax;
        return new RayAabbHit(true, dist);
    }

}
