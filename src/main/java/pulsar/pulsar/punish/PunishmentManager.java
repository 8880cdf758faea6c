/*
 * Turns high-severity warning decisions into counted violations and, only when the caller asks,
 * into a configured punishment. handleAutoPunish resolves a detection type and reads that type's
 * threshold, command list and drop setting from the plugin config. It records at most one high
 * entry per 350 ms in the player's ViolationCounter, and only with serverPunishNow set does it
 * start the punishment sequence once the cooldown has passed. The animation selector reaches the
 * plugin through an override that is set just before startPunishSequence and cleared afterwards.
 */
package pulsar.pulsar.punish;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

import pulsar.pulsar.PulsarAC;
import pulsar.pulsar.combat.DecisionResult;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.combat.Severity;
import pulsar.pulsar.combat.ViolationCounter;

public final class PunishmentManager {
    private final PulsarAC plugin;

    public PunishmentManager(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /**
     * Each entry is a timestamp, so amount copies of now are appended; an amount of 0 or less adds
     * nothing.
     */
    private static void addViolationEntries(ArrayDeque<Long> queue, long now, int amount) {
        if (queue == null || amount <= 0) return;
        for (int i = 0; i < amount; i++) {
            queue.addLast(now);
        }
    }

    public void handleAutoPunish(Player suspect, DecisionResult dr, long now) {
        handleAutoPunish(suspect, dr, now, "", false);
    }

    public void handleAutoPunish(Player suspect, DecisionResult dr, long now, String forcedDetectType) {
        handleAutoPunish(suspect, dr, now, forcedDetectType, false);
    }

    /**
     * Only decisions that should warn and have HIGH severity go on. The type comes from the forced
     * value, then from the higher of the reach and killaura scores, then falls back to "killaura".
     */
    public void handleAutoPunish(Player suspect, DecisionResult dr, long now, String forcedDetectType, boolean serverPunishNow) {
        if (dr == null || !dr.shouldWarn) return;
        if (dr.severity != Severity.HIGH) return;

        // If the forced type normalises to "unknown", the scores pick the type instead. A null or
        // empty result still falls through to "killaura" below.
        String detectType = plugin.normalizeHostDetectType(forcedDetectType);
        if ("unknown".equalsIgnoreCase(detectType)) {
            detectType = plugin.normalizeHostDetectType(PulsarAC.topType(dr.reachScore, dr.killauraScore));
        }
        if (detectType == null || detectType.isEmpty() || "unknown".equalsIgnoreCase(detectType)) {
            detectType = "killaura";
        }

        if (!plugin.isPunishmentEnabledForDetectType(detectType)) return;

        int highTh = getThresholdForType(detectType);
        List<String> highCmds = getCommandListForType(detectType);

        // The window is at least 5 s and defaults to 900 s. The cooldown defaults to 30 s and is
        // floored at 0 before both are converted to milliseconds.
        long windowMs = Math.max(5L, plugin.getConfig().getLong("punishments.window-seconds", 900L)) * 1000L;
        long cooldownMs = Math.max(0L, plugin.getConfig().getLong("punishments.cooldown-seconds", 30L)) * 1000L;

        // A non-positive threshold or an empty command list ends the call before any violation is
        // counted.
        if (highTh <= 0 || highCmds.isEmpty()) return;

        ViolationCounter vc = plugin.violationCounters().computeIfAbsent(suspect.getUniqueId(), k -> new ViolationCounter());
        vc.trim(now, windowMs);
        // Decisions within 350 ms of the last counted one add no entry: calls at 1000 ms and 1200
        // ms count once. lastCountMs moves only when an entry is counted.
        if (now - vc.lastCountMs >= 350L) {
            vc.lastCountMs = now;
            addViolationEntries(vc.high, now, 1);
            vc.recordWarn10m(now, dr.severity);
        }

        // Without serverPunishNow the call only records the violation; no commands run.
        if (!serverPunishNow) return;
        // Requires the configured cooldown, and at least 500 ms, since the last punishment that
        // actually started.
        if (now - vc.lastPunishMs < Math.max(500L, cooldownMs)) return;
        PlayerCombatState state = plugin.statesMap().get(suspect.getUniqueId());
        // The announced fail count prefers the active fails from the player's combat state.
        // Otherwise it is the larger of the window's high entries and the threshold, so 3 entries
        // with a threshold of 5 announce 5.
        long failsShown = state != null && state.serverActiveFails > 0 ? state.serverActiveFails : Math.max(vc.high.size(), highTh);
        // The override is set only for this call; the finally block clears it even if
        // startPunishSequence throws, so it cannot carry over to a later sequence.
        plugin.setNextPunishAnimationSelectorOverride(resolvePunishAnimationSelectorForType(detectType));
        boolean punishStarted;
        try {
            punishStarted = plugin.startPunishSequence(
                suspect,
                highCmds,
                null,
                null,
                "auto_punish",
                "high",
                0,
                getDropsEnabledForType(detectType)
            );
        } finally {
            plugin.setNextPunishAnimationSelectorOverride(null);
        }
        // The cooldown clock and the announcement advance only when a sequence actually started.
        if (punishStarted) {
            vc.lastPunishMs = now;
            if (plugin.warnManager() != null) {
                plugin.warnManager().announcePunishment(suspect.getName(), detectType, failsShown);
            }
        }
    }

    /**
     * Falls back to 5 for an unresolved type or a missing config key.
     */
    public int getThresholdForType(String detectType) {
        int def = 5;
        String t = plugin.normalizeHostDetectType(detectType);
        if (t == null || t.isEmpty() || "unknown".equalsIgnoreCase(t)) return def;
        return plugin.getConfig().getInt("punishments.perType." + t + ".threshold", def);
    }

    /**
     * Returns an empty immutable list when nothing is configured for the type, and
     * handleAutoPunish then stops.
     */
    public List<String> getCommandListForType(String detectType) {
        String t = plugin.normalizeHostDetectType(detectType);
        if (t != null && !t.isEmpty() && !"unknown".equalsIgnoreCase(t)) {
            List<String> lst = plugin.getCommandList("punishments.perType." + t);
            if (!lst.isEmpty()) return lst;
        }
        return Collections.emptyList();
    }

    /**
     * The per-type dropInventory setting overrides the global punishments.dropInventory, which
     * defaults to true.
     */
    public boolean getDropsEnabledForType(String detectType) {
        boolean def = plugin.getConfig().getBoolean("punishments.dropInventory", true);
        String t = plugin.normalizeHostDetectType(detectType);
        if (t == null || t.isEmpty() || "unknown".equalsIgnoreCase(t)) return def;
        return plugin.getConfig().getBoolean("punishments.perType." + t + ".dropInventory", def);
    }

    /**
     * Any config value, not only a string, is turned into text. A missing or blank value gives
     * null, meaning no override.
     */
    public String resolvePunishAnimationSelectorForType(String detectType) {
        String t = plugin.normalizeHostDetectType(detectType);
        if (t == null || t.isEmpty() || "unknown".equalsIgnoreCase(t)) return null;
        Object raw = plugin.getConfig().get("punishments.perType." + t + ".animation");
        if (raw == null) return null;
        String s = String.valueOf(raw).trim();
        return s.isEmpty() ? null : s;
    }

}
