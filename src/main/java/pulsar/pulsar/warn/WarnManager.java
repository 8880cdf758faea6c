/*
 * Batches cheat-check failure warnings and sends punishment announcements. Once startTask runs, a
 * repeating scheduler task walks the plugin's shared per-player state map, clears each
 * pending-failure flag and sends one formatted warning per flagged online player to holders of the
 * notifications permission, plus the console log. announcePunishment works on its own and
 * broadcasts a configured per-type message to all players. stopTask cancels the timer so that
 * startTask can schedule it again.
 */
package pulsar.pulsar.warn;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import pulsar.pulsar.PulsarAC;
import pulsar.pulsar.combat.PlayerCombatState;

public final class WarnManager {
    /**
     * Used as both the initial delay and the period of the flush timer, so the first flush also
     * waits 20 ticks.
     */
    private static final long FAIL_FLUSH_TICKS = 20L; // 1s
    private final PulsarAC plugin;
    private BukkitTask failFlushTask = null;

    public WarnManager(PulsarAC plugin) {
        this.plugin = plugin;
    }

    public void startTask() {
        // The guard keeps a second timer from being scheduled, so repeated calls do nothing until
        // stopTask clears the field.
        if (failFlushTask != null) return;
        // Flushes pending fail messages every second.
        failFlushTask = Bukkit.getScheduler().runTaskTimer(plugin, this::flushFailMessages, FAIL_FLUSH_TICKS, FAIL_FLUSH_TICKS);
    }

    public void stopTask() {
        // Any error from cancelling is swallowed, and the field is reset only when the cancel
        // succeeds.
        try {
            if (failFlushTask != null) {
                failFlushTask.cancel();
                failFlushTask = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the configured template, or the built-in one when it is missing or blank; a null name
     * or type becomes an empty string, and both {player} and %player% are replaced.
     */
    private String failMessage(String playerName, long count, String detectType) {
        String typeName = PulsarAC.displayNameForHostTypeStatic(PulsarAC.normalizeHostDetectTypeStatic(detectType));
        String template = plugin.getConfig().getString("punishments.warnText", "{prefix} &8» &f{player} &cпровалил проверку &f{type} &e{count}x");
        if (template == null || template.trim().isEmpty()) {
            template = "{prefix} &8» &f{player} &cпровалил проверку &f{type} &e{count}x";
        }
        String out = template
                .replace("{prefix}", plugin.animatedPrefixTag())
                .replace("{player}", playerName == null ? "" : playerName)
                .replace("%player%", playerName == null ? "" : playerName)
                .replace("{type}", typeName == null ? "" : typeName)
                .replace("{count}", String.valueOf(count));
        return PulsarAC.color(out);
    }

    /**
     * One-shot broadcast message for each punishment (configurable per detect-type).
     * Placeholders: {prefix}, {player}, {type}, {count}
     */
    public void announcePunishment(String playerName, String detectType, long count) {
        // Per-type messages only: if no per-type entry exists (or unknown type), do NOT announce.
        String t = plugin.normalizeHostDetectType(detectType);
        // Types that normalize to null, empty or "unknown" are never announced.
        if (t == null || t.isEmpty() || "unknown".equalsIgnoreCase(t)) return;
        boolean enabled = plugin.getConfig().getBoolean("punishments.perType." + t + ".textEnabled", true);
        if (!enabled) return;
        String template = plugin.getConfig().getString("punishments.perType." + t + ".text", "");
        if (template == null || template.trim().isEmpty()) return;
        String typeName = PulsarAC.displayNameForHostTypeStatic(PulsarAC.normalizeHostDetectTypeStatic(detectType));
        // Checked before replacement because the placeholder disappears afterwards; without it,
        // the prefix and a separator are prepended.
        boolean hasPrefix = template.contains("{prefix}");
        String body = template
                .replace("{prefix}", plugin.animatedPrefixTag())
                .replace("{player}", playerName == null ? "" : playerName)
                .replace("%player%", playerName == null ? "" : playerName)
                .replace("{type}", typeName == null ? "" : typeName)
                .replace("{count}", String.valueOf(count));
        if (!hasPrefix) body = plugin.animatedPrefixTag() + " &8» " + body;
        final String msg = PulsarAC.color(body);
        try {
            // Broadcasting goes through the scheduler so it runs on the main thread; if scheduling
            // throws, it broadcasts directly and ignores any further failure.
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(msg));
        } catch (Throwable ignored) {
            try { Bukkit.broadcastMessage(msg); } catch (Throwable ignored2) {}
        }
    }

    private void sendWarnToAdmins(Player suspect, String coloredMsg, String detectType) {
        // The click command is empty when clicks are disabled, and then plain text is sent instead
        // of the clickable component.
        String click = plugin.warnClickEnabled ? plugin.buildWarnClickRunCommand(suspect, detectType) : "";
        TextComponent line = new TextComponent(coloredMsg);
        line.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, click));
        line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(PulsarAC.color(plugin.warnClickHover.replace("{player}", suspect.getName()))).create()));
        // The detect time is recorded once per warning, before any admin receives it.
        if (plugin.specManager() != null) {
            plugin.specManager().recordDetect(suspect, System.currentTimeMillis());
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!PulsarAC.hasPacPermissionNode(p, "pulsarac.ac.notifications")) continue;
            if (click.isEmpty()) p.sendMessage(coloredMsg);
            else p.spigot().sendMessage(line);
        }
        // send to console without color codes
        plugin.getLogger().warning(ChatColor.stripColor(coloredMsg));
    }

    private void flushFailMessages() {
        for (Map.Entry<UUID, PlayerCombatState> e : plugin.statesMap().entrySet()) {
            PlayerCombatState st = e.getValue();
            if (st == null) continue;
            if (!st.failPending) continue;
            // The flag is cleared before the player lookup, so a pending warning for an offline
            // player is dropped, not retried on the next flush.
            st.failPending = false;
            Player p = Bukkit.getPlayer(e.getKey());
            if (p == null || !p.isOnline()) continue;
            // The count and type are read as stored at flush time, and an error for one player
            // does not stop the loop over the rest.
            try {
                sendWarnToAdmins(p, failMessage(p.getName(), st.failCount, st.failPendingType), st.failPendingType);
            } catch (Throwable ignored) {
            }
        }
    }
}
