/*
 * Supports the plugin's detection logic with several groups of helpers. It checks admin
 * permissions, runs warmup windows that hold detections back and wipe gathered combat evidence,
 * sends hit alerts to subscribed admins, turns free-form detection type strings into a fixed set
 * of types, and reads per-type thresholds from the plugin config. The module keeps no state of its
 * own apart from the plugin reference. Every map it reads or changes (combat states, violation
 * counters, warmup deadlines, warn-click tokens, notify subscribers) lives on the shared plugin
 * instance. The normalized type string is the common key: it picks the config path
 * "detections.<type>.*", the punishment toggle and the display name. The unified* getters fall
 * back on plugin defaults that reloadUnifiedDetectionSettings fills in.
 */
package pulsar.pulsar;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

import pulsar.pulsar.admin.HitNotifySetting;
import pulsar.pulsar.combat.DecisionResult;
import pulsar.pulsar.combat.HitInfo;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.combat.Severity;
import pulsar.pulsar.combat.ViolationCounter;
import pulsar.pulsar.punish.PunishEvidenceBuffer;
import pulsar.pulsar.punish.WarnClick;

final class PulsarDetectionModule {
    final PulsarAC plugin;

    PulsarDetectionModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /**
     * Anything that is not a Player, such as the console, always passes. Ops pass next. After
     * that, a null or blank node denies, and the exact node, "pulsarac.admin" or "pulsarac.*"
     * grants. Each check sits in its own try, so a permission backend that throws counts as "no"
     * instead of aborting the check. Example: " PulsarAC.ac.Item " becomes "pulsarac.ac.item",
     * which is also granted by "pulsarac.ac" or "pulsarac.ac.*".
     */
    public static boolean hasPacPermissionNode(CommandSender sender, String permission) {
        if (sender == null) return false;
        // The op check comes before the blank-node check, so an op passes even when the permission
        // argument is null or empty.
        if (!(sender instanceof Player)) return true;
        try { if (sender.isOp()) return true; } catch (Throwable ignored) {}
        String perm = permission == null ? "" : permission.trim().toLowerCase(Locale.ROOT);
        if (perm.isEmpty()) return false;
        try { if (sender.hasPermission(perm)) return true; } catch (Throwable ignored) {}
        try { if (sender.hasPermission("pulsarac.admin")) return true; } catch (Throwable ignored) {}
        try { if (sender.hasPermission("pulsarac.*")) return true; } catch (Throwable ignored) {}

        // pulsarac.ac / pulsarac.ac.* unlock every node under pulsarac.ac.
        if (perm.equals("pulsarac.ac") || perm.startsWith("pulsarac.ac.")) {
            try { if (sender.hasPermission("pulsarac.ac")) return true; } catch (Throwable ignored) {}
            try { if (sender.hasPermission("pulsarac.ac.*")) return true; } catch (Throwable ignored) {}
        }

        return false;
    }

    /**
     * Returns true if any effective permission that is granted (value true) starts with
     * "pulsarac." in any letter case. Entries with value false (explicit negations) are skipped.
     * The direct hasPermission calls afterwards still catch the broad nodes if the
     * effective-permission scan throws or does not list them. Null or offline players get false.
     */
    boolean hasAnyPulsarPermission(Player player) {
        if (player == null || !player.isOnline()) return false;
        try {
            for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                if (info == null || !info.getValue()) continue;
                String permission = info.getPermission();
                if (permission == null) continue;
                if (permission.toLowerCase(Locale.ROOT).startsWith("pulsarac.")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        try { if (player.hasPermission("pulsarac.admin")) return true; } catch (Throwable ignored) {}
        try { if (player.hasPermission("pulsarac.ac")) return true; } catch (Throwable ignored) {}
        try { if (player.hasPermission("pulsarac.*")) return true; } catch (Throwable ignored) {}
        try { if (player.hasPermission("pulsarac.ac.*")) return true; } catch (Throwable ignored) {}
        return false;
    }

    public boolean hasPacItemAccess(CommandSender sender) {
        return hasPacPermissionNode(sender, "pulsarac.ac.item");
    }

    /**
     * Math.max keeps a longer warmup that is already running from being cut short by a shorter
     * one. Example: 15000 ms with reason "reload" logs "Detection warmup active for 15s after
     * reload.". A duration of zero or less returns early and also skips the state wipe.
     */
    void startDetectionWarmup(long durationMs, String reason) {
        if (durationMs <= 0L) return;
        long until = System.currentTimeMillis() + durationMs;
        plugin.detectionWarmupUntilMs = Math.max(plugin.detectionWarmupUntilMs, until);
        clearAllDetectionWarmupState();
        plugin.getLogger().info("Detection warmup active for " + (durationMs / 1000L) + "s" + ((reason != null && !reason.isEmpty()) ? " after " + reason : "") + ".");
    }

    /**
     * Unlike the global warmup, put replaces any earlier deadline, so a new, shorter mark can end
     * a player's warmup sooner.
     */
    void markPlayerDetectionWarmup(Player player, long durationMs) {
        if (player == null || durationMs <= 0L) return;
        UUID id = player.getUniqueId();
        plugin.detectionWarmupUntilByPlayer.put(id, System.currentTimeMillis() + durationMs);
        clearPlayerDetectionWarmupState(id);
    }

    /**
     * The global deadline is checked first, then the player's own deadline. A deadline equal to
     * now counts as expired.
     */
    boolean isDetectionWarmupActive(Player player, long now) {
        if (now < plugin.detectionWarmupUntilMs) return true;
        if (player == null) return false;
        UUID id = player.getUniqueId();
        Long until = plugin.detectionWarmupUntilByPlayer.get(id);
        if (until == null) return false;
        if (until <= now) {
            // The two-argument remove deletes the entry only if it still holds this exact
            // deadline, so a newer deadline stored in the meantime is kept.
            plugin.detectionWarmupUntilByPlayer.remove(id, until);
            return false;
        }
        return true;
    }

    /**
     * Resets the player's decision state and the rolling 3-second combat events, then replaces the
     * violation counter with a fresh one instead of removing it. It also drops the fail counters,
     * the evidence buffer and the combat-gate warning cooldown. Each step has its own try, so a
     * failure in one does not skip the others.
     */
    void clearPlayerDetectionWarmupState(UUID id) {
        if (id == null) return;
        try {
            PlayerCombatState st = plugin.states.get(id);
            if (st != null && st.decision != null) {
                PulsarCombatModule.resetDecisionState(st.decision);
                st.decision.combatEvents3s.clear();
            }
        } catch (Throwable ignored) {}
        try { plugin.violationCounters.put(id, new ViolationCounter()); } catch (Throwable ignored) {}
        try { plugin.detectorFailCounters.remove(id); } catch (Throwable ignored) {}
        try { plugin.punishEvidenceBuffers.remove(id); } catch (Throwable ignored) {}
        try { plugin.combatGateWarnCooldowns.remove(id); } catch (Throwable ignored) {}
    }

    void clearAllDetectionWarmupState() {
        try {
            // Loops over a snapshot of the keys, so changes to the state map during the loop do
            // not affect it. Only players that have a combat state are cleared.
            for (UUID id : new ArrayList<>(plugin.states.keySet())) {
                clearPlayerDetectionWarmupState(id);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the player's IP text, or an empty string when there is no address or the lookup
     * throws.
     */
    String botIpKey(Player player) {
        try {
            if (player == null || player.getAddress() == null) return "";
            return botIpKey(player.getAddress().getAddress());
        } catch (Throwable ignored) {
            return "";
        }
    }

    String botIpKey(InetAddress address) {
        if (address == null) return "";
        String ip = address.getHostAddress();
        return ip == null ? "" : ip.trim();
    }

    /**
     * Returns early when no admin is subscribed, when any argument is null, or when the
     * anti-killaura display is off. Otherwise it builds one colored message (attacker, victim,
     * displayed index and heat) and sends it to each subscriber that passes the filters.
     */
    void sendHitNotifications(Player attacker, LivingEntity victim, DecisionResult dr, HitInfo hit, PlayerCombatState st) {
        if (plugin.hitNotifySettings.isEmpty()) return;
        if (attacker == null || victim == null || dr == null || hit == null || st == null) return;
        if (!plugin.displayModule.isAntiKillAuraActive()) return;

        double shown01 = plugin.displayModule.getCurrentNotifyChance01(attacker.getUniqueId(), System.currentTimeMillis());

        double heat01 = plugin.displayModule.getDisplayedAntiCheatHeat(attacker.getUniqueId(), System.currentTimeMillis());
        String victimName;
        if (victim instanceof Player) {
            victimName = ((Player) victim).getName();
        } else {
            // Non-player victims are shown by entity type in lower case, for example ZOMBIE
            // becomes "zombie".
            victimName = victim.getType().name().toLowerCase(Locale.ROOT);
        }

        guessCheatType(dr, st, hit);

        int ping = hit.pingMs;
        if (ping < 0) ping = PulsarCombatModule.getPingSafe(attacker);
        String pingText = ping < 0 ? "-" : String.valueOf(ping);

        st.getCps1s();
        st.getHits1s();
        st.getAttackAttempts1s();
        st.getDistinctTargets2s();

        PulsarCombatModule.clamp(dr.pReach, 0.0, 1.0);
        PulsarCombatModule.clamp(dr.pKillaura, 0.0, 1.0);

        st.getAimSnaps1s();
        st.getSnapAfterAttack1s();
        int lockPct = (int) Math.round(PulsarCombatModule.clamp(st.getTrackLockFracUnder2p5_1s(), 0.0, 1.0) * 100.0);

        String prefix = plugin.lifecycleModule.animatedBrand() + " &8›&r ";
        String sep = " &8| ";
        String msg = PulsarCombatModule.color(
                prefix
                        + "&f" + attacker.getName()
                        + " &8» &f" + victimName
                        + sep + "&7Index&f=" + plugin.displayModule.formatChanceColored(shown01)
                        + sep + ChatColor.GRAY + "Нагрев" + ChatColor.GRAY + ": " + plugin.displayModule.formatChanceColored(heat01)
        );

        Location aLoc = attacker.getLocation();
        Location vLoc = victim.getLocation();

        // An explicit iterator is used so that subscribers who are offline or have lost the
        // permission can be removed from the map while it is being walked. Removed viewers must
        // subscribe again to get alerts.
        Iterator<Map.Entry<UUID, HitNotifySetting>> it = plugin.hitNotifySettings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, HitNotifySetting> en = it.next();
            UUID viewerId = en.getKey();
            HitNotifySetting s = en.getValue();

            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer == null || !viewer.isOnline()) {
                it.remove();
                continue;
            }
            if (!hasPacPermissionNode(viewer, "pulsarac.ac.notifications")) {
                it.remove();
                continue;
            }

            // A subscriber who follows one player only receives alerts where that player is the
            // attacker.
            if (s.hasTargetFilter() && !attacker.getUniqueId().equals(s.targetOnly)) {
                continue;
            }

            // Non-global subscribers must be in the attacker's world and within the radius of the
            // attacker, or else within the radius of the victim in the victim's world. Squared
            // distances are compared with radiusSq, which avoids a square root. Example: radiusSq
            // 2500 (50 blocks) with the viewer 60 blocks from the attacker but 40 from the victim
            // still sends the alert.
            if (!s.global()) {
                if (!viewer.getWorld().equals(attacker.getWorld())) continue;
                double rSq = s.radiusSq;
                Location l = viewer.getLocation();

                double dA = l.distanceSquared(aLoc);
                if (dA > rSq) {
                    if (!viewer.getWorld().equals(victim.getWorld())) continue;
                    double dV = l.distanceSquared(vLoc);
                    if (dV > rSq) continue;
                }
            }

            viewer.sendMessage(msg);
        }
    }

    /**
     * Both probabilities are clamped to [0,1]. If the larger one is below 0.25 the result is
     * "legit", and a tie goes to "reach". Example: pReach 0.4 and pKillaura 0.7 give "killaura";
     * 0.2 and 0.1 give "legit".
     */
    static String guessCheatType(DecisionResult dr, PlayerCombatState st, HitInfo hit) {
        if (dr == null) return "unknown";
        double pR = PulsarCombatModule.clamp(dr.pReach, 0, 1);
        double pK = PulsarCombatModule.clamp(dr.pKillaura, 0, 1);

        double mx = Math.max(pR, pK);
        if (mx < 0.25) return "legit";

        if (pR >= pK) {
            return "reach";
        }

        return "killaura";
    }

    /**
     * Lower-cases the input, turns em and en dashes into '-', removes whitespace, strips every
     * character outside a-z, 0-9, '_' and '-', maps known aliases, and then accepts only the
     * whitelisted types. Anything else, including null or blank input, becomes "unknown". Example:
     * "Hit—Box" becomes "hit-box", then "hitbox"; "Kill Aura" becomes "killaura".
     */
    public String normalizeHostDetectType(String detectType) {
        String type = detectType == null ? "" : detectType.trim().toLowerCase(Locale.ROOT);
        if (type.isEmpty()) return "unknown";
        type = type.replace('—', '-').replace('–', '-');
        type = type.replaceAll("\\s+", "");
        type = type.replaceAll("[^a-z0-9_-]", "");

        // Aim-assist spellings, "aa" included, are folded into "killaura".
        if ("kill-aura".equals(type) || "kill_aura".equals(type)) type = "killaura";
        else if ("hitboxes".equals(type) || "hit-box".equals(type) || "hit_box".equals(type)) type = "hitbox";
        else if ("through-blocks".equals(type) || "through_blocks".equals(type) || "throughblock".equals(type)
                || "through-block".equals(type) || "through_wall".equals(type) || "through-wall".equals(type)
                || "wallhit".equals(type) || "hitthroughblocks".equals(type) || "hitthroughblock".equals(type)) type = "throughblocks";
        else if ("use-hit".equals(type) || "use_hit".equals(type) || "attackwhileusing".equals(type)
                || "useandattack".equals(type) || "shieldhit".equals(type) || "eathit".equals(type)) type = "useandhit";
        else if ("aimassist".equals(type) || "aim_assist".equals(type) || "aim-assist".equals(type) || "aim".equals(type)
                || "aa".equals(type)) type = "killaura";

        switch (type) {
            case "reach":
            case "hitbox":
            case "killaura":
            case "throughblocks":
            case "useandhit":
            case "autoclicker":
            case "velocity":
            case "movement":
            case "timer":
            case "criticals":
            case "scaffold":
                return type;
            default:
                return "unknown";
        }
    }

    /**
     * Can be called without an instance, but its alias table covers only the killaura, hitbox and
     * aim-assist spellings. For example, "through-wall" gives "unknown" here but "throughblocks"
     * from the instance method.
     */
    public static String normalizeHostDetectTypeStatic(String detectType) {
        String type = detectType == null ? "" : detectType.trim().toLowerCase(Locale.ROOT);
        if (type.isEmpty()) return "unknown";
        type = type.replace('—', '-').replace('–', '-');
        type = type.replaceAll("\\s+", "");
        type = type.replaceAll("[^a-z0-9_-]", "");
        if ("kill-aura".equals(type) || "kill_aura".equals(type)) type = "killaura";
        else if ("hitboxes".equals(type) || "hit-box".equals(type) || "hit_box".equals(type)) type = "hitbox";
        else if ("aimassist".equals(type) || "aim_assist".equals(type) || "aim-assist".equals(type) || "aim".equals(type)
                || "aa".equals(type)) type = "killaura";
        switch (type) {
            case "reach":
            case "hitbox":
            case "killaura":
            case "throughblocks":
            case "useandhit":
            case "autoclicker":
            case "velocity":
            case "movement":
            case "timer":
            case "criticals":
            case "scaffold":
                return type;
            default:
                return "unknown";
        }
    }

    /**
     * Only reach, hitbox, useandhit and throughblocks get their own labels. Every other result,
     * including "unknown", "timer" or "scaffold", is shown as "Killaura".
     */
    public static String displayNameForHostTypeStatic(String type) {
        String normalized = normalizeHostDetectTypeStatic(type);
        if ("reach".equals(normalized)) return "Reach";
        if ("hitbox".equals(normalized)) return "Hitbox";
        if ("useandhit".equals(normalized)) return "UseAndHit";
        if ("throughblocks".equals(normalized)) return "ThroughBlocks";
        return "Killaura";
    }

    /**
     * Only killaura, reach and throughblocks have config toggles. Every other type, "unknown"
     * included, counts as punishable.
     */
    public boolean isPunishmentEnabledForDetectType(String detectType) {
        String normalized = normalizeHostDetectType(detectType);
        switch (normalized) {
            case "killaura": return plugin.punishKillauraEnabled;
            case "reach": return plugin.punishReachEnabled;
            case "throughblocks": return plugin.punishThroughBlocksEnabled;
            default: return true;
        }
    }

    /**
     * Types that normalize to "unknown" are ignored, so they never overwrite an earlier known
     * type.
     */
    void rememberPunishDetectType(UUID uuid, String detectType, long nowMs) {
        if (uuid == null) return;
        String normalized = normalizeHostDetectType(detectType);
        if (normalized.isEmpty() || "unknown".equals(normalized)) return;
        plugin.lastPunishDetectTypes.put(uuid, normalized);
        plugin.lastPunishDetectTypeTimes.put(uuid, nowMs);
    }

    /**
     * A remembered type older than 30 minutes (1,800,000 ms) is dropped when read and reported as
     * "unknown". The age check is skipped when nowMs is not positive or no timestamp was stored.
     */
    public String getRememberedPunishDetectType(UUID uuid, long nowMs) {
        if (uuid == null) return "unknown";
        Long ts = plugin.lastPunishDetectTypeTimes.get(uuid);
        String type = plugin.lastPunishDetectTypes.get(uuid);
        if (type == null || type.trim().isEmpty()) return "unknown";
        if (ts != null && nowMs > 0L && (nowMs - ts) > 30L * 60L * 1000L) {
            plugin.lastPunishDetectTypeTimes.remove(uuid);
            plugin.lastPunishDetectTypes.remove(uuid);
            return "unknown";
        }
        return normalizeHostDetectType(type);
    }

    /**
     * Returns an empty string when the suspect is null, punishment for the type is off, or neither
     * "punishments.high" commands nor the fallback warn-click command is configured. Otherwise it
     * stores a WarnClick under a random 32-character hex token that expires after at least 10
     * seconds, and returns the command that redeems it. Example: warnClickTtlSeconds 5 gives a
     * 10-second lifetime.
     */
    String buildWarnClickRunCommand(Player suspect, String detectType) {
        if (suspect == null) return "";
        if (!isPunishmentEnabledForDetectType(detectType)) return "";
        List<String> highCmds = getCommandList("punishments.high");
        if (highCmds.isEmpty()) {
            String fallback = plugin.warnClickCommand == null ? "" : plugin.warnClickCommand.trim();
            if (fallback.isEmpty()) return "";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + Math.max(10, plugin.warnClickTtlSeconds) * 1000L;
        plugin.warnClicks.put(token, new WarnClick(suspect.getUniqueId(), suspect.getName(), normalizeHostDetectType(detectType), expiresAt));
        return "/pac punish " + token;
    }

    /**
     * Each numeric setting is clamped to a fixed range as it is read. high-at-failures is also
     * capped at max-failures, so max-failures 20 with high-at-failures 25 stores 20. Minimum
     * scores only get a floor of zero and have no upper bound.
     */
    void reloadUnifiedDetectionSettings(FileConfiguration cfg) {
        plugin.unifiedDetectionsEnabled = cfg.getBoolean("detections.enabled", true);
        plugin.unifiedDefaultFailuresPerDetect = clampInt(cfg.getInt("detections.default.failures-per-detect", 5), 1, 50);
        plugin.unifiedDefaultMaxFailures = clampInt(cfg.getInt("detections.default.max-failures", 50), 1, 500);
        plugin.unifiedDefaultWindowSeconds = clampInt(cfg.getInt("detections.default.window-seconds", 60), 1, 3600);
        plugin.unifiedDefaultHighAtFailures = clampInt(cfg.getInt("detections.default.high-at-failures", 25), 1, Math.max(1, plugin.unifiedDefaultMaxFailures));
        plugin.unifiedDefaultMinConfidence = PulsarCombatModule.clamp(cfg.getDouble("detections.default.min-confidence", 0.35), 0.0, 1.0);
        plugin.unifiedDefaultMinIndex = PulsarCombatModule.clamp(cfg.getDouble("detections.default.min-index", 0.50), 0.0, 1.0);

        plugin.unifiedDefaultMinScore = Math.max(0.0, cfg.getDouble("detections.default.min-score", 2.4));
        plugin.unifiedKillauraMinScore = Math.max(0.0, cfg.getDouble("detections.killaura.min-score", 2.8));
        plugin.unifiedReachMinScore = Math.max(0.0, cfg.getDouble("detections.reach.min-score", 2.1));
        plugin.unifiedHitboxMinScore = Math.max(0.0, cfg.getDouble("detections.hitbox.min-score", 2.1));
    }

    /**
     * If min is greater than max, the result is always min.
     */
    static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Requires the global switch, a type the normalizer recognizes, and
     * "detections.<type>.enabled", which defaults to true when missing.
     */
    boolean isUnifiedDetectorEnabled(String reason) {
        if (!plugin.unifiedDetectionsEnabled) return false;
        String type = normalizeHostDetectType(reason);
        if ("unknown".equals(type)) return false;
        return plugin.getConfig().getBoolean("detections." + type + ".enabled", true);
    }

    /**
     * Reach, hitbox and killaura are fixed at 5 and ignore the config. Other types read their own
     * key, fall back to the global default, and are clamped to 1..50.
     */
    int unifiedFailuresPerDetect(String reason) {
        String type = normalizeHostDetectType(reason);
        if ("reach".equals(type) || "hitbox".equals(type) || "killaura".equals(type) || "aimassist".equals(type)) return 5;
        return clampInt(plugin.getConfig().getInt("detections." + type + ".failures-per-detect", plugin.unifiedDefaultFailuresPerDetect), 1, 50);
    }

    /**
     * Unrecognized reasons read "detections.unknown.max-failures" and otherwise fall back to the
     * global default.
     */
    int unifiedMaxFailures(String reason) {
        String type = normalizeHostDetectType(reason);
        return clampInt(plugin.getConfig().getInt("detections." + type + ".max-failures", plugin.unifiedDefaultMaxFailures), 1, 500);
    }

    /**
     * Converts the clamped seconds to milliseconds, for example 60 becomes 60000.
     */
    long unifiedWindowMs(String reason) {
        String type = normalizeHostDetectType(reason);
        int seconds = clampInt(plugin.getConfig().getInt("detections." + type + ".window-seconds", plugin.unifiedDefaultWindowSeconds), 1, 3600);
        return seconds * 1000L;
    }

    /**
     * The default threshold is 3 for throughblocks, 4 for useandhit and the global default for
     * everything else. The result is clamped to that type's own max failures, so reach with no
     * config and max 50 gives 25.
     */
    int unifiedHighAtFailures(String reason) {
        String type = normalizeHostDetectType(reason);
        int max = unifiedMaxFailures(type);
        int def = plugin.unifiedDefaultHighAtFailures;
        if ("throughblocks".equals(type)) def = 3;
        else if ("useandhit".equals(type)) def = 4;
        return clampInt(plugin.getConfig().getInt("detections." + type + ".high-at-failures", def), 1, max);
    }

    double unifiedMinConfidence(String reason) {
        String type = normalizeHostDetectType(reason);
        double value = PulsarCombatModule.clamp(plugin.getConfig().getDouble("detections." + type + ".min-confidence", plugin.unifiedDefaultMinConfidence), 0.0, 1.0);
        // Killaura never uses a confidence threshold below 0.60, whatever the config says.
        if ("killaura".equals(type)) return Math.max(value, 0.60);
        return value;
    }

    double unifiedMinIndex(String reason) {
        String type = normalizeHostDetectType(reason);
        double value = PulsarCombatModule.clamp(plugin.getConfig().getDouble("detections." + type + ".min-index", plugin.unifiedDefaultMinIndex), 0.0, 1.0);
        // Killaura never uses an index threshold below 0.55.
        if ("killaura".equals(type)) return Math.max(value, 0.55);
        return value;
    }

    /**
     * Types without a label are returned as their normalized string, for example "autoclicker" or
     * "unknown".
     */
    String displayDetectorName(String reason) {
        String type = normalizeHostDetectType(reason);
        if ("reach".equals(type)) return "Reach";
        if ("hitbox".equals(type)) return "Hitbox";
        if ("killaura".equals(type)) return "Killaura";
        if ("throughblocks".equals(type)) return "ThroughBlocks";
        if ("useandhit".equals(type)) return "UseAndHit";
        if ("aimassist".equals(type)) return "AimAssist";
        return type == null || type.isEmpty() ? "Unknown" : type;
    }

    String buildUnifiedFailMessage(String reason, Severity severity, double signal01, int failures, int maxFailures, String details) {
        String type = normalizeHostDetectType(reason);
        String name = displayDetectorName(type);
        // Only HIGH is shown in red as HIGH. Any other severity, null included, is shown in gold
        // as MED.
        boolean high = severity == Severity.HIGH;
        String lvlColor = high ? "&c" : "&6";
        String lvlText = high ? "HIGH" : "MED";
        String prefix = plugin.lifecycleModule.animatedBrand() + " &8›&r ";
        String sep = " &8| ";
        String safeDetails = details == null ? "" : details.trim();
        return PulsarCombatModule.color(
                prefix
                        + "&8» " + lvlColor + lvlText + "&r &7(" + lvlColor + name + "&7)"
                        + sep + "&fдетект"
                        + sep + "&bIndex&7=" + plugin.combatModule.fmt(signal01)
                        + (safeDetails.isEmpty() ? "" : sep + "&7" + safeDetails)
        );
    }

    String unifiedCombatReason(DecisionResult dr) {
        if (dr == null) return "unknown";
        // Picks between the reach and killaura scores. A null result gives "unknown".
        String top = PulsarCombatModule.topType(dr.reachScore, dr.killauraScore);
        if (top == null) return "unknown";
        return normalizeHostDetectType(top);
    }

    /**
     * Only reach and killaura have scores. Negative scores become 0, and every other type gives 0.
     */
    double scoreForReason(DecisionResult dr, String reason) {
        if (dr == null) return 0.0;
        String type = normalizeHostDetectType(reason);
        if ("reach".equals(type)) return Math.max(0.0, dr.reachScore);
        if ("killaura".equals(type)) return Math.max(0.0, dr.killauraScore);
        return 0.0;
    }

    /**
     * Returns the matching probability clamped to [0,1]. Types other than reach and killaura give
     * 0.
     */
    double probabilityForReason(DecisionResult dr, String reason) {
        if (dr == null) return 0.0;
        String type = normalizeHostDetectType(reason);
        if ("reach".equals(type)) return PulsarCombatModule.clamp(dr.pReach, 0.0, 1.0);
        if ("killaura".equals(type)) return PulsarCombatModule.clamp(dr.pKillaura, 0.0, 1.0);
        return 0.0;
    }

    /**
     * Decides whether a hit on a player is probably caused by chasing a moving target rather than
     * cheating. A hit in effect-driven motion returns true at once, before the line-of-sight,
     * reach and angle checks. Otherwise the hit needs clear line of sight, reach in (0, 5.20] and
     * an aim angle of at most 32°, and then the rolling one-second pursuit metrics decide.
     */
    boolean isLegitChaseGeometryNoise(Player suspect, HitInfo hit) {
        if (suspect == null || hit == null) return false;
        if (!hit.targetIsPlayer || !hit.damageApplied) return false;
        if (hit.liquidCombatContext) return false;
        if (hit.effectMotionContext) return true;
        if (!hit.lineOfSight || hit.blockObstructed) return false;
        if (hit.reach <= 0.0 || hit.reach > 5.20) return false;
        if (hit.aimAngleDeg > 32.0) return false;

        PlayerCombatState st = plugin.states.get(suspect.getUniqueId());
        if (st == null) return false;

        double chaseReach = 0.0;
        double chaseLegit = 0.0;
        double motionNoise = 0.0;
        double strafeCorrection = 0.0;
        double targetMove = 0.0;
        double closeFrac = 0.0;
        // If a getter throws, its default makes the test fail: 99 targets fails the single-target
        // rule, and 0 fails every movement threshold.
        int distinctTargets = 99;
        try { chaseReach = st.getPursuitChaseReachLeniencyScore1s(); } catch (Throwable ignored) {}
        try { chaseLegit = st.getPursuitChaseLegitScore1s(); } catch (Throwable ignored) {}
        try { motionNoise = st.getHitboxMotionNoiseScore1s(); } catch (Throwable ignored) {}
        try { strafeCorrection = st.getHitboxStrafeCorrectionScore1s(); } catch (Throwable ignored) {}
        try { targetMove = st.getTrackTargetMove1s(); } catch (Throwable ignored) {}
        try { closeFrac = st.getPursuitCloseFrac1s(); } catch (Throwable ignored) {}
        try { distinctTargets = st.getDistinctTargets2s(); } catch (Throwable ignored) {}

        double chase01 = Math.max(chaseReach, chaseLegit);
        // Example: chaseReach 0.30, targetMove 0.12, one distinct target and rayExpandTier 2 give
        // true.
        boolean chaseMovement = targetMove >= 0.10 || closeFrac >= 0.18 || motionNoise >= 0.34 || strafeCorrection >= 0.40;
        boolean chasingOnePlayer = distinctTargets <= 1 && chase01 >= 0.24 && chaseMovement;
        boolean rayLooksLikeDesync = hit.rayNearMissVictim || hit.rayExpandTier <= 3 || hit.rayExpandMargin <= 0.38;
        return chasingOnePlayer && rayLooksLikeDesync;
    }

    /**
     * Tags the newest entry in the player's evidence buffer with the detector details. If the
     * player has no buffer, nothing happens.
     */
    void markLatestPunishEvidenceDetector(Player suspect, String type, String level, double signal01, String details, long now) {
        if (suspect == null) return;
        PunishEvidenceBuffer buffer = plugin.punishEvidenceBuffers.get(suspect.getUniqueId());
        if (buffer == null) return;
        try { buffer.markLatest(now, type, level, signal01, details); } catch (Throwable ignored) {}
    }

    /**
     * A "<base>.commands" list takes priority over a single "<base>.command" string. Entries are
     * trimmed and blank ones dropped. If the list exists but every entry is blank, the result is
     * empty and the single command is not consulted.
     */
    public List<String> getCommandList(String basePath) {
        if (plugin.getConfig().isList(basePath + ".commands")) {
            List<String> lst = plugin.getConfig().getStringList(basePath + ".commands");
            ArrayList<String> out = new ArrayList<>();
            for (String s : lst) {
                if (s != null && !s.trim().isEmpty()) out.add(s.trim());
            }
            return out;
        }
        String single = plugin.getConfig().getString(basePath + ".command", "");
        if (single != null && !single.trim().isEmpty()) return Collections.singletonList(single.trim());
        return Collections.emptyList();
    }
}
