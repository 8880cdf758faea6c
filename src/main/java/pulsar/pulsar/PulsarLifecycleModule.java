/*
 * Runs the plugin's enable and disable sequence and a few shared helpers on the PulsarAC instance,
 * keeping all state in that instance's fields. onEnable loads config, schedules the persisted-data
 * load and periodic saves, builds the managers, then calls tryStartNow, which gets the ProtocolLib
 * manager and registers packet listeners. If ProtocolLib is not ready,
 * startProtocolBootstrapIfNeeded can wait for it through an enable-event listener and a
 * once-a-second poll with a 60-second limit. After the license is confirmed (licenseValidated
 * set), continueRuntimeStartup registers listeners and starts the runtime tasks. onDisable stops
 * tasks, clears sessions and saves data; fullyStarted, runtimeStartupDone and licenseValidated
 * gate each stage.
 */
package pulsar.pulsar;

import com.comphenix.protocol.ProtocolLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.scheduler.BukkitRunnable;

import pulsar.pulsar.admin.HitNotifySetting;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.combat.ViolationCounter;
import pulsar.pulsar.command.PacCommandHandler;
import pulsar.pulsar.gui.GuiManager;
import pulsar.pulsar.net.PendingTeleportIntent;
import pulsar.pulsar.nms.NativeShield;
import pulsar.pulsar.punish.PunishmentManager;
import pulsar.pulsar.spec.SpecManager;
import pulsar.pulsar.warn.WarnManager;

/**
 * Bootstrap/startup and shutdown lifecycle for {@link PulsarAC}.
 * <p>
 * Owns the plugin enable/disable sequence, protocol bootstrap wait,
 * startup banner, and shutdown cleanup.
 */
final class PulsarLifecycleModule {

    /**
     * Owning plugin; every method here reads or writes its fields, so this module holds no state
     * of its own.
     */
    final PulsarAC plugin;

    /**
     * Only stores the reference; nothing starts until onEnable is called.
     */
    PulsarLifecycleModule(PulsarAC plugin) {
        this.plugin = plugin;
    }


    /**
     * These accessors return the plugin's live collections and objects directly, so changes made
     * by callers affect the shared state.
     */
    public java.util.Map<UUID, HitNotifySetting> hitNotifySettingsMap() { return plugin.hitNotifySettings; }
    public java.util.Set<UUID> holographicViewersSet() { return plugin.holographicViewers; }
    public pulsar.pulsar.gui.GuiManager guiManager() { return plugin.guiManager; }
    /**
     * A null target, or a target with no registered sequence, does nothing. Otherwise the sequence
     * is finished with false, and any error it throws is swallowed; the map entry is not removed
     * here.
     */
    public void finishActivePunishSequenceQuietly(UUID target) {
        if (target == null) return;
        PulsarAC.PunishSequence ps = plugin.activePunishSequences.get(target);
        if (ps != null) {
            try { ps.finish(false); } catch (Throwable ignored) { /* ignore */ }
        }
    }
    /**
     * Returns the entries of the "models" array, using the same loose scan as parseArrayField.
     */
    List<String> parseModelsFromResponse(String response) {
        return parseArrayField(response, "models");
    }

    /**
     * Text scan, not a JSON parser: it finds the first quoted key, then the first '[' after it and
     * the first ']' after that, and splits the text between them at every comma. For
     * {"models":["a", "b"]} the slice is "a", "b" and the result is [a, b]. A missing key or
     * bracket, or a null response, gives an empty list.
     */
    List<String> parseArrayField(String response, String key) {
        List<String> out = new ArrayList<String>();
        if (response == null) return out;
        try {
            int k = response.indexOf("\"" + key + "\"");
            if (k < 0) return out;
            int lb = response.indexOf('[', k);
            int rb = lb < 0 ? -1 : response.indexOf(']', lb);
            if (lb < 0 || rb < 0) return out;
            String arr = response.substring(lb + 1, rb);
            for (String part : arr.split(",")) {
                String v = part.trim();
                // Strips one pair of surrounding quotes only when both are present; the length
                // check keeps a lone quote character from being cut to an invalid range.
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                v = v.trim();
                // Blank entries are dropped, so [] and [,] both give an empty list.
                if (!v.isEmpty()) out.add(v);
            }
        } catch (Exception ignored) { /* ignore */ }
        return out;
    }

    /**
     * Makes the plugin's class loader the thread's context loader while r runs, then puts the old
     * loader back in finally, even if r throws. Exceptions from r still propagate to the caller. A
     * null runnable is ignored.
     */
    void runWithPluginClassLoader(Runnable r) {
        if (r == null) return;
        Thread t = Thread.currentThread();
        ClassLoader pluginCl = plugin.getClass().getClassLoader();
        ClassLoader old = t.getContextClassLoader();
        // When the plugin loader is already in place, r runs directly with no swap and no restore.
        if (old == pluginCl) {
            r.run();
            return;
        }
        try {
            t.setContextClassLoader(pluginCl);
            r.run();
        } finally {
            try { t.setContextClassLoader(old); } catch (Throwable ignored) { /* ignore */ }
        }
    }

    /**
     * Does nothing once fullyStarted is true. The null checks register the listener and the timer
     * at most once, so repeated calls are harmless. The start time is recorded only while it is
     * still 0, so later calls do not push back the 60-second limit.
     */
    void startProtocolBootstrapIfNeeded() {
        if (plugin.fullyStarted) return;
        if (plugin.protocolBootstrapStartMs == 0L) plugin.protocolBootstrapStartMs = System.currentTimeMillis();
        if (plugin.protocolBootstrapListener == null) {
            plugin.protocolBootstrapListener = new Listener() {
                @EventHandler
                public void onPluginEnable(PluginEnableEvent e) {
                    if (e == null || e.getPlugin() == null) return;
                    if (!"ProtocolLib".equalsIgnoreCase(e.getPlugin().getName())) return;
                    // The attempt is deferred to a later main-thread tick instead of running
                    // inside the enable-event dispatch.
                    Bukkit.getScheduler().runTask(PulsarLifecycleModule.this.plugin, new Runnable() {
                        @Override
                        public void run() { tryStartNow(true); }
                    });
                }
            };
            Bukkit.getPluginManager().registerEvents(plugin.protocolBootstrapListener, plugin);
        }
        if (plugin.protocolBootstrapTask == null) {
            // Polls every 20 ticks, after a first delay of 20 ticks.
            plugin.protocolBootstrapTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
                @Override
                public void run() {
                    // Another path, such as the event listener, may already have finished startup;
                    // the timer then cancels itself and the listener.
                    if (plugin.fullyStarted) {
                        stopProtocolBootstrap();
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // If the start was recorded at 0 ms and now is 60001 ms, the elapsed time is
                    // over 60000, so the plugin is disabled. A start time still at 0 skips the
                    // limit check.
                    if (plugin.protocolBootstrapStartMs > 0 && (now - plugin.protocolBootstrapStartMs) > 60000L) {
                        plugin.getLogger().severe("ProtocolLib did not enable within " + (60000L / 1000L) + "s. Disabling PulsarAC.");
                        stopProtocolBootstrap();
                        Bukkit.getPluginManager().disablePlugin(plugin);
                        return;
                    }
                    tryStartNow(false);
                }
            }, 20L, 20L);
        }
    }

    /**
     * Safe to call repeatedly. Both fields are nulled even if cancel or unregister throws, so a
     * later startProtocolBootstrapIfNeeded builds fresh ones.
     */
    void stopProtocolBootstrap() {
        if (plugin.protocolBootstrapTask != null) {
            try { plugin.protocolBootstrapTask.cancel(); } catch (Throwable ignored) { /* ignore */ }
            plugin.protocolBootstrapTask = null;
        }
        if (plugin.protocolBootstrapListener != null) {
            try { HandlerList.unregisterAll(plugin.protocolBootstrapListener); } catch (Throwable ignored) { /* ignore */ }
            plugin.protocolBootstrapListener = null;
        }
    }

    /**
     * A failed protocol init disables the plugin at once rather than waiting for another poll. On
     * success, startFullPlugin sets fullyStarted before the bootstrap is stopped, so a poll tick
     * that is already queued returns early.
     */
    void tryStartNow(boolean fromEvent) {
        if (plugin.fullyStarted) return;
        // ProtocolLib is required; without it the plugin is disabled entirely.
        if (!initProtocolLib()) {
            plugin.getLogger().severe("PacketEvents init failed. Disabling PulsarAC layer.");
            stopProtocolBootstrap();
            Bukkit.getPluginManager().disablePlugin(plugin);
            return;
        }
        startFullPlugin();
        stopProtocolBootstrap();
    }

    /**
     * Initial call, initializes the PacketEvents shim.
     *
     * @return <code>true</code> if PacketEvents was successfully initialized
     */
    boolean initProtocolLib() {
        // protocolReady becomes true only after the manager is non-null and both packet listener
        // and hologram filter registrations return. Any throwable resets the manager to null and
        // protocolReady to false and returns false.
        try {
            plugin.protocolManager = ProtocolLibrary.getProtocolManager();
            if (plugin.protocolManager == null) return false;
            plugin.combatModule.registerPacketListeners();
            plugin.displayModule.registerHologramPacketFilter();
            plugin.protocolReady = true;
            return true;
        } catch (Throwable tt) {
            plugin.protocolReady = false;
            plugin.protocolManager = null;
            plugin.getLogger().severe("PacketEvents shim init error: " + tt.getClass().getSimpleName() + ": " + tt.getMessage());
            return false;
        }
    }

    /**
     * The flag is set before the remaining steps, so a repeated or re-entrant call returns at
     * once. It starts detection warmup with the configured delay, tagged "startup", and then
     * starts the remote model handshake.
     */
    void startFullPlugin() {
        if (plugin.fullyStarted) return;
        plugin.fullyStarted = true;

        plugin.detectionModule.startDetectionWarmup(plugin.detectionWarmupAfterStartMs, "startup");

        plugin.configModule.startRemoteModelHandshake(true);
    }


    /**
     * Returns the trimmed configured name. A null or blank name falls back to the built-in
     * color-coded default.
     */
    public String brandName() {
        if (plugin.brandName == null || plugin.brandName.trim().isEmpty()) return "&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C";
        return plugin.brandName.trim();
    }

    /**
     * Builds one hex color tag per letter of the fixed text "PulsarAC" (n = 8), not of brandName.
     * Each call advances brandPhase by one, and center = (phase mod 16) / 2 moves half a letter
     * per call, so the pattern repeats every 16 calls. The distance wraps around the word. t = 1 -
     * d / 2.2 is clamped to 0..1, and t = 1 gives the dark color.
     */
    public String animatedBrand() {
        int n = "PulsarAC".length();
        double center = (plugin.brandPhase.getAndIncrement() % (n * 2)) / 2.0;
        int[] bright = new int[]{236, 221, 21};
        int[] dark = new int[]{110, 82, 6};
        StringBuilder sb = new StringBuilder(n * 10);
        for (int i = 0; i < n; i++) {
            double d = Math.abs(i - center);
            // With center 0, letter 7 has d = 7 and wraps to 8 - 7 = 1, the same as letter 1. For
            // d = 1, t is about 0.545, so r = round(236 - 126 * 0.545) = 167, g = 145 and b = 13,
            // giving A7910D.
            d = Math.min(d, n - d);
            double t = PulsarCombatModule.clamp(1.0 - (d / 2.2), 0.0, 1.0);
            int r = (int) Math.round(bright[0] + (dark[0] - bright[0]) * t);
            int g = (int) Math.round(bright[1] + (dark[1] - bright[1]) * t);
            int b = (int) Math.round(bright[2] + (dark[2] - bright[2]) * t);
            // Locale.US keeps the hex digits in plain ASCII whatever the default locale is.
            sb.append("&#").append(String.format(java.util.Locale.US, "%02X%02X%02X", r, g, b)).append("PulsarAC".charAt(i));
        }
        return sb.toString();
    }

    /**
     * The trailing &f resets the color, so text after the tag is white instead of taking on the
     * last letter's color.
     */
    public String animatedPrefixTag() {
        return animatedBrand() + "&f";
    }

    // --- Public API ---

    public Map<UUID, PlayerCombatState> statesMap() { return plugin.states; }

    public SpecManager specManager() { return plugin.specManager; }

    public WarnManager warnManager() { return plugin.warnManager; }

    public PacCommandHandler pacCommandHandler() { return plugin.pacCommandHandler; }

    public PunishmentManager punishmentManager() { return plugin.punishmentManager; }

    public java.util.Map<UUID, ViolationCounter> violationCounters() { return plugin.violationCounters; }

    /**
     * Stores the selector as given, null included, on the plugin.
     */
    public void setNextPunishAnimationSelectorOverride(String s) { plugin.nextPunishAnimationSelectorOverride = s; }

    /**
     * A null or blank config value uses the default prefix. If the result equals the default text
     * exactly, whether by fallback or by config, it is replaced with the animated brand, so each
     * call gives the next animation frame. A trailing space is added when missing.
     */
    String chatPrefix() {
        String p = plugin.chatPrefix == null || plugin.chatPrefix.trim().isEmpty() ? "&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8›&r " : plugin.chatPrefix;
        if ("&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8›&r ".equals(p)) p = animatedBrand() + " &8›&r ";
        return p.endsWith(" ") ? p : p + " ";
    }

    /**
     * Uses the static brandName rather than the animated one, and also ends with a single space
     * when none is present.
     */
    String consolePrefix() {
        String p = plugin.consolePrefix == null || plugin.consolePrefix.trim().isEmpty() ? (brandName() + " &8›&r ") : plugin.consolePrefix;
        return p.endsWith(" ") ? p : p + " ";
    }

    /**
     * Joins the server name and both version strings, lowercases them with the ROOT locale, and
     * checks for three substrings. String.valueOf turns a null into "null", and any exception
     * gives false.
     */
    boolean detectShieldLikeServer() {
        try {
            String bukkitName = String.valueOf(Bukkit.getName());
            String bukkitVersion = String.valueOf(Bukkit.getVersion());
            String serverVersion = String.valueOf(Bukkit.getServer().getVersion());
            String all = (bukkitName + " " + bukkitVersion + " " + serverVersion).toLowerCase(java.util.Locale.ROOT);
            return all.contains("shield") || all.contains("shielgame") || all.contains("shieldspigot");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A shield-like server always gets 4 ticks, whatever the player count. Otherwise 120 or more
     * players give 4, 80 to 119 give 3, and fewer give 2. If the player lookup throws, the count
     * stays 0.
     */
    long computeHolographicUpdatePeriodTicks() {
        int online = 0;
        try {
            online = Bukkit.getOnlinePlayers().size();
        } catch (Throwable ignored) {
        }
        if (plugin.shieldLikeServer) return 4L;
        if (online >= 120) return 4L;
        if (online >= 80) return 3L;
        return 2L;
    }

    /**
     * The base is 8 on shield-like servers and 18 otherwise. With 120 or more players the size is
     * max(4, base/2), which is 9 normally or 4 on shield-like servers. With 80 to 119 players it
     * is max(6, base-4), which is 14 or 6. Otherwise it is the base.
     */
    int holographicEnableBatchSize() {
        int online = 0;
        try {
            online = Bukkit.getOnlinePlayers().size();
        } catch (Throwable ignored) {
        }
        int base = plugin.shieldLikeServer ? 8 : 18;
        if (online >= 120) return Math.max(4, base / 2);
        if (online >= 80) return Math.max(6, base - 4);
        return base;
    }

    /**
     * A null body gives the prefix alone.
     */
    public String prefixed(String body) {
        return chatPrefix() + (body == null ? "" : body);
    }

    /**
     * Sends the prefixed, colored text to the console. If that throws, it logs the same text
     * through the plugin logger with color codes removed.
     */
    void consoleInfo(String msg) {
        String out = msg == null ? "" : msg;
        out = consolePrefix() + out;
        try {
            Bukkit.getConsoleSender().sendMessage(PulsarCombatModule.color(out));
        } catch (Throwable t) {
            plugin.getLogger().info(ChatColor.stripColor(PulsarCombatModule.color(out)));
        }
    }

    void printStartupBanner() {
        consoleInfo("");
        consoleInfo("&b     /\\      /\\      /\\      /\\      /\\      /\\      /\\ ");
        consoleInfo("&b    /  \\    /  \\    /  \\    /  \\    /  \\    /  \\    /  \\ ");
        consoleInfo("&b __/    \\__/    \\__/    \\__/    \\__/    \\__/    \\__/    \\__");
        consoleInfo("");
    }

    /**
     * Updates tagged telemetry, compared case-insensitively after trimming, are ignored while
     * remoteModelActive is false. All other sources are stored and logged.
     */
    public void acceptHostSubscriptionMeta(String expiresAtRaw, int maxOnline, String source) {
        String normalizedSource = source == null ? "" : source.trim();
        if ("telemetry".equalsIgnoreCase(normalizedSource) && !plugin.remoteModelActive) {
            return;
        }
        updateSubscriptionMeta(expiresAtRaw, maxOnline, normalizedSource, true);
    }

    /**
     * Negative maxOnline is clamped to 0, and unparseable expiry text gives 0 ms. All four fields
     * are stored before logging, so the log reads one consistent set of values.
     */
    void updateSubscriptionMeta(String expiresAtRaw, int maxOnline, String source, boolean logPretty) {
        String raw = expiresAtRaw == null ? "" : expiresAtRaw.trim();
        int normalizedMaxOnline = Math.max(0, maxOnline);

        long parsedMs = parseSubscriptionExpiresAtMs(raw);

        plugin.subscriptionExpiresAtRaw = raw;
        plugin.subscriptionExpiresAtMs = parsedMs;
        plugin.subscriptionMaxOnline = normalizedMaxOnline;
        plugin.subscriptionMetaSource = source == null ? "" : source.trim();

        if (logPretty) logSubscriptionMetaPretty();
    }

    /**
     * Empty text and "0" give 0, which every label here treats as unknown. The patterns are tried
     * in order with strict parsing, and the first that parses wins. Because DateFormat.parse
     * ignores trailing text, a value with hours and minutes but no seconds fails the earlier
     * patterns and matches the date-only one.
     */
    long parseSubscriptionExpiresAtMs(String raw) {
        if (raw == null) return 0L;
        String v = raw.trim();
        if (v.isEmpty() || "0".equals(v)) return 0L;

        java.util.List<String> patterns = java.util.Arrays.asList(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd"
        );

        for (String pattern : patterns) {
            try {
                java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(pattern, java.util.Locale.ROOT);
                fmt.setLenient(false);
                java.util.Date parsed = fmt.parse(v);
                if (parsed == null) continue;

                // Для коротко-формата считаем срок действующим до конца выбранного дня.
                if ("yyyy-MM-dd".equals(pattern)) {
                    // Calendar uses the JVM's default time zone, so end of day means 23:59:59.000
                    // server-local time.
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(parsed);
                    cal.set(java.util.Calendar.HOUR_OF_DAY, 23);
                    cal.set(java.util.Calendar.MINUTE, 59);
                    cal.set(java.util.Calendar.SECOND, 59);
                    cal.set(java.util.Calendar.MILLISECOND, 0);
                    return cal.getTimeInMillis();
                }

                return parsed.getTime();
            } catch (Exception ignored) {
                // Try next pattern.
            }
        }

        // No pattern matched; 0 marks the expiry as unknown.
        return 0L;
    }

    /**
     * Formats the stored expiry in the JVM's default time zone. A value of 0 or less gives the
     * fixed unknown text.
     */
    String subscriptionExpiryHumanLabel() {
        long expiresMs = plugin.subscriptionExpiresAtMs;
        if (expiresMs <= 0L) return "неизвестно";
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.ROOT);
        return fmt.format(new java.util.Date(expiresMs));
    }

    /**
     * A diff of 2 days 5 h 30 min gives days 2 and hours 5, shown as days and hours. A diff of
     * 90000 ms gives 1 minute. A positive diff under a minute gives 0 minutes, which max raises to
     * 1. Zero or negative means expired.
     */
    String subscriptionTimeLeftLabel() {
        long expiresMs = plugin.subscriptionExpiresAtMs;
        if (expiresMs <= 0L) return "не удалось определить";
        long now = System.currentTimeMillis();
        long diff = expiresMs - now;
        if (diff <= 0L) return "истекла";

        long days = diff / (24L * 60L * 60L * 1000L);
        long hours = (diff % (24L * 60L * 60L * 1000L)) / (60L * 60L * 1000L);
        long minutes = (diff % (60L * 60L * 1000L)) / (60L * 1000L);

        if (days > 0L) return days + " дн. " + hours + " ч.";
        if (hours > 0L) return hours + " ч. " + minutes + " мин.";
        return Math.max(1L, minutes) + " мин.";
    }

    /**
     * Only the raw expiry and max online go into the key. The same values arriving from another
     * source, or later with less time left, are not printed again.
     */
    String subscriptionMetaLogCacheKey() {
        return plugin.subscriptionExpiresAtRaw + "|" + plugin.subscriptionMaxOnline;
    }

    /**
     * Prints the subscription block only when the key differs from the last one printed, and
     * stores the new key before printing. A blank source is shown as host.
     */
    void logSubscriptionMetaPretty() {
        String cacheKey = subscriptionMetaLogCacheKey();
        if (cacheKey.equals(plugin.subscriptionMetaLastLoggedKey)) return;
        plugin.subscriptionMetaLastLoggedKey = cacheKey;

        String source = plugin.subscriptionMetaSource == null || plugin.subscriptionMetaSource.trim().isEmpty()
            ? "host"
            : plugin.subscriptionMetaSource.trim();
        String expiry = subscriptionExpiryHumanLabel();
        String left = subscriptionTimeLeftLabel();
        String maxOnline = plugin.subscriptionMaxOnline > 0
            ? String.valueOf(plugin.subscriptionMaxOnline)
            : "не указан";

        // Больше 3 суток → голубой, меньше 3 суток → жёлтый, уже истекла → красный
        String accent = "&b";
        long expiresMs = plugin.subscriptionExpiresAtMs;
        if (expiresMs > 0L) {
            long diff = expiresMs - System.currentTimeMillis();
            if (diff <= 0L) accent = "&c";
            else if (diff <= 3L * 24L * 60L * 60L * 1000L) accent = "&e";
        }

        consoleInfo("&8&m----------------------------------------");
        consoleInfo("&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &7| &fИнформация о подписке");
        consoleInfo("&7Источник: &f" + source);
        consoleInfo(accent + "&lПодписка до: &f" + expiry);
        consoleInfo("&b&lМакс. онлайн: &f" + maxOnline);
        consoleInfo("&7Осталось: &f" + left);
        consoleInfo("&8&m----------------------------------------");
    }

    /**
     * Runs on the main thread through runTask, so it can be called from any thread. The message is
     * printed before the plugin is disabled.
     */
    void disableWithConsoleMessage(String coloredMessage) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            consoleInfo(coloredMessage);
            Bukkit.getPluginManager().disablePlugin(plugin);
        });
    }

    /**
     * Clears the remote model and license flags and records the reason, or a default text when
     * blank, as the last error before scheduling the disable.
     */
    void disableForLicenseFailure(String reason) {
        String msg = reason == null || reason.trim().isEmpty() ? "license check failed" : reason.trim();
        plugin.remoteModelActive = false;
        plugin.licenseValidated = false;
        plugin.remoteModelFetchInFlight = false;
        plugin.remoteModelLastError = msg;
        disableWithConsoleMessage("&cЛицензия не прошла проверку: &f" + msg + "&c. " + brandName() + " выключен.");
    }

    /**
     * Хук после положительной проверки лицензии.
     * <p>
     * Default impl — ничего.
     */
    protected void onPulsarLicenseReady() {
    }

    /**
     * runtimeStartupDone is set before any work, so a second call returns at once even if a later
     * step throws. Without licenseValidated the plugin is disabled instead. Shield detection must
     * run before the period calculation, which reads it.
     */
    void continueRuntimeStartup() {
        if (plugin.runtimeStartupDone) return;
        if (!plugin.licenseValidated) {
            disableForLicenseFailure("license was not confirmed by server");
            return;
        }
        plugin.runtimeStartupDone = true;

        plugin.shieldLikeServer = detectShieldLikeServer();
        plugin.holographicUpdatePeriodTicks = computeHolographicUpdatePeriodTicks();
        if (plugin.shieldLikeServer) {
            consoleInfo("&eShield-like ядро обнаружено: holographic обновления переведены в щадящий режим.");
        }

        plugin.proxyModule.registerProxyMessagingChannels();
        plugin.pacModule.initHistorySubsystem();
        plugin.pacModule.startHistoryFlushTask();
        plugin.guiManager = new GuiManager(plugin);
        // The plugin itself and the GUI manager receive events only from this point, after license
        // confirmation.
        Bukkit.getPluginManager().registerEvents(plugin, plugin);
        Bukkit.getPluginManager().registerEvents(plugin.guiManager, plugin);
        // A failure to add the pig dismount listener is ignored so the rest of startup still runs.
        try { plugin.adminModule.registerPigDismountListenerReflective(); } catch (Throwable ignored) { /* ignore */ }

        new BukkitRunnable() {
            public void run() {
                // Every 20 ticks each player state drops its old entries.
                for (PlayerCombatState st : plugin.states.values()) st.trimOld();
            }
        }.runTaskTimer(plugin, 20L, 20L);

        // Track server-side slow item use state of online players for slowdown detection.
        new BukkitRunnable() {
            public void run() {
                long now = System.currentTimeMillis();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    try {
                        boolean usingNow = plugin.combatModule.isPlayerUsingSlowItem(p);
                        if (usingNow) {
                            // A state is created only when slow item use is seen. Ending slow use
                            // never creates a state, and an error for one player does not stop the
                            // loop.
                            PlayerCombatState st = plugin.states.computeIfAbsent(p.getUniqueId(), id -> new PlayerCombatState(id));
                            st.onSlowUseState(now, true);
                        } else {
                            PlayerCombatState st = plugin.states.get(p.getUniqueId());
                            if (st != null) st.onSlowUseState(now, false);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }.runTaskTimer(plugin, 2L, 2L);

        plugin.displayModule.startHolographicTask();
        plugin.adminModule.startPacAdminItemTask();
        consoleInfo("&a" + brandName() + " включен.");

        // Хук для наследников PulsarAC.
        try {
            // Errors from the plugin's hook are logged, and the seeding of online players below
            // still runs.
            plugin.onPulsarLicenseReady();
        } catch (Throwable t) {
            plugin.getLogger().severe("PulsarAC post-license startup error: " + t.getMessage());
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            // putIfAbsent keeps any state or counter already made, such as one from the slow-use
            // task or from restored data.
            plugin.states.putIfAbsent(p.getUniqueId(), new PlayerCombatState(p.getUniqueId()));
            plugin.violationCounters.putIfAbsent(p.getUniqueId(), new ViolationCounter());
            plugin.displayModule.initStatePosition(p);
            if (plugin.adminModule.playerHasTrackedPacAdminItems(p)) plugin.adminModule.markPacAdminPlayer(p);
            // The pending teleport is removed before it is scheduled, so each intent is finished
            // at most once.
            PendingTeleportIntent intent = plugin.pendingTeleports.remove(p.getUniqueId());
            if (intent != null) plugin.proxyModule.scheduleFinishProxyTeleport(p, intent);
        }
    }

    /**
     * All four substrings must appear, compared in lowercase, for a match. A null message never
     * matches.
     */
    boolean isProtocolLibVerifierWarningMessage(String msg) {
        if (msg == null) return false;
        String low = msg.toLowerCase(java.util.Locale.ROOT);
        // Example:
        // "Loaded class com.xxx.ProtocolEventsVerifier which is not a depend, softdepend, loadbefore or library."
        return low.contains("loaded class")
                && low.contains("not a depend")
                && low.contains("softdepend")
                && low.contains("loadbefore");
    }

    /**
     * Puts a filter on the "ProtocolLib" logger that drops matching records and passes all others
     * to the filter that was there before. If that earlier filter throws, the record is logged.
     * Only the raw record message is checked, not the formatted text.
     */
    void suppressProtocolLibVerifierWarningInConsole() {
        try {
            Logger plLogger = Logger.getLogger("ProtocolLib");
            Filter previous = plLogger.getFilter();
            plLogger.setFilter(new Filter() {
                @Override
                public boolean isLoggable(LogRecord record) {
                    try {
                        String msg = record == null ? null : record.getMessage();
                        if (isProtocolLibVerifierWarningMessage(msg)) return false;
                    } catch (Throwable ignored) {
                    }
                    if (previous != null) {
                        try {
                            return previous.isLoggable(record);
                        } catch (Throwable ignored) {
                            return true;
                        }
                    }
                    return true;
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets the runtime and license flags first, so an enable after a disable starts every stage
     * again. The config file is ensured before settings are loaded.
     */
    public void onEnable() {
        plugin.runtimeStartupDone = false;
        plugin.licenseValidated = false;
        suppressProtocolLibVerifierWarningInConsole();
        printStartupBanner();
        plugin.getDataFolder().mkdirs();
        plugin.configModule.ensureConfig();
        plugin.configModule.loadSettings();
        NativeShield.init(plugin);

        // PAC: при старте удаляем осиротевших зомби.
        try {
            // The sweep of leftover zombies runs 40 ticks after enable. Its errors are swallowed,
            // and it logs only when at least one is removed.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    int n = plugin.adminModule.sweepRemovePacZombies(null, false);
                    if (n > 0) plugin.getLogger().info("PAC: удалено осиротевших зомби при старте: " + n);
                } catch (Throwable ignored) {
                }
            }, 40L);
        } catch (Throwable ignored) {
        }

        // Сохранённые данные PAC читаются асинхронно, а применяются на main-thread.
        try {
            // The file is read off the main thread. If the plugin was disabled during the read,
            // the results are not applied.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    plugin.pacModule.loadPersistedPacData();
                } catch (Throwable ignored) {
                }
                if (!plugin.isEnabled()) return;
                // Apply on main-thread to avoid touching PlayerCombatState off-thread.
                try {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        try {
                            for (Player online : Bukkit.getOnlinePlayers()) {
                                if (online == null) continue;
                                UUID uuid = online.getUniqueId();
                                if (plugin.persistedPacData.get(uuid) == null) continue;
                                PlayerCombatState existing = plugin.states.get(uuid);
                                // A player whose state already has recorded hits keeps that live
                                // data instead of the saved snapshot.
                                if (existing != null && existing.lastHits != null && !existing.lastHits.isEmpty()) continue;
                                PlayerCombatState reloaded = existing != null ? existing : new PlayerCombatState(uuid);
                                if (existing == null) plugin.states.put(uuid, reloaded);
                                plugin.pacModule.restorePersistedPacData(reloaded, plugin.persistedPacData.get(uuid));
                                plugin.violationCounters.putIfAbsent(uuid, new ViolationCounter());
                            }
                        } catch (Throwable ignored) {
                        }
                        // Set even if applying threw, so the loaded flag means the attempt
                        // finished, not that every player was restored.
                        plugin.persistedPacDataLoaded = true;
                    });
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }

        // Periodic snapshot save.
        try {
            // Every 3600 ticks, 180 seconds at 20 ticks per second, snapshots and saves when
            // persistence is on and someone is online.
            Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                try {
                    if (!plugin.persistPacDataEnabled) return;
                    if (Bukkit.getOnlinePlayers().isEmpty()) return;
                    plugin.pacModule.snapshotAllOnlinePacData();
                    plugin.pacModule.requestPersistedPacDataSave();
                } catch (Throwable ignored) {
                }
            }, 3600L, 3600L);
        } catch (Throwable ignored) {
        }
        // Only the paths are set here; no directories are created.
        plugin.recordingsDir = new File(plugin.getDataFolder(), "recordings");
        plugin.datasetsDir = new File(plugin.getDataFolder(), "datasets");
        plugin.datasetFile = new File(plugin.datasetsDir, "train_multi.tsv");

        // requireNonNull throws if the pac command is not declared, which aborts the enable.
        Objects.requireNonNull(plugin.getCommand("pac")).setExecutor(plugin);
        Objects.requireNonNull(plugin.getCommand("pac")).setTabCompleter(plugin);
        plugin.specManager = new SpecManager(plugin);
        plugin.specManager.startTask();
        plugin.warnManager = new WarnManager(plugin);
        plugin.punishmentManager = new PunishmentManager(plugin);
        plugin.pacCommandHandler = new PacCommandHandler(plugin);

        // Фоновые задачи: батчи на ML-сервер, телеметрия, онлайн игроков.
        plugin.telemetryModule.startRemoteMlBatchTask();
        plugin.telemetryModule.startTelemetryClient();
        plugin.telemetryModule.startOnlinePlayersTask();
        try { plugin.warnManager.startTask(); } catch (Throwable ignored) {}

        // reload тоже обрабатывается плагином, если команда есть.
        try {
            // Takes over the reload command only when this plugin can resolve one.
            PluginCommand reload = plugin.getCommand("reload");
            if (reload != null) reload.setExecutor(plugin);
        } catch (Throwable ignored) {
        }

        // Tries the protocol start right away; failure disables the plugin.
        tryStartNow(false);
    }

    /**
     * Stops the bootstrap and clears every stage flag first. protocolManager is nulled in finally
     * even if removing the listeners throws.
     */
    public void onDisable() {
        stopProtocolBootstrap();
        plugin.fullyStarted = false;
        plugin.runtimeStartupDone = false;
        plugin.protocolReady = false;
        plugin.licenseValidated = false;
        try {
            if (plugin.protocolManager != null) plugin.protocolManager.removePacketListeners(plugin);
        } catch (Throwable ignored) {
        } finally {
            plugin.protocolManager = null;
        }
        try {
            if (!plugin.activePunishSequences.isEmpty()) {
                // Iterates over a copy because entries are removed inside the loop. Each sequence
                // is removed before it is aborted, and one failure does not stop the rest.
                for (PulsarAC.PunishSequence ps : new ArrayList<PulsarAC.PunishSequence>(plugin.activePunishSequences.values())) {
                    try { plugin.activePunishSequences.remove(ps.uuid); ps.abortRestoreOrDrop(); } catch (Throwable ignored) { }
                }
            }
        } catch (Throwable ignored) {
        }
        plugin.proxyModule.unregisterProxyMessagingChannels();
        try { if (plugin.warnManager != null) plugin.warnManager.stopTask(); } catch (Throwable ignored) {}
        plugin.displayModule.stopHolographicTask();
        plugin.telemetryModule.stopOnlinePlayersTask();
        plugin.telemetryModule.stopTelemetryClient();
        plugin.telemetryModule.stopRemoteMlBatchTask();
        plugin.displayModule.stopLegacyCombatHook();
        plugin.adminModule.stopPacAdminItemTask();
        // Iterates over a copy of the keys so the map can change during the loop.
        for (UUID id : new ArrayList<UUID>(plugin.activePigRideSessions.keySet())) plugin.adminModule.clearPigRide(id, true);

        // Чистим все admin-спавны PAC.
        plugin.adminModule.clearAllAdminZombies();
        plugin.activeMagnetSessions.clear();
        plugin.activeMagnetLaunches.clear();
        plugin.pacMagnetBowChargingUntilMs.clear();
        // Восстанавливаем состояние полёта после магнита
        for (UUID id : new ArrayList<UUID>(plugin.pacMagnetFlightStates.keySet())) {
            plugin.adminModule.restorePacMagnetFlight(id);
        }

        // Убираем все голограммы.
        plugin.displayModule.removeAllHolograms();

        // PAC: финальный снимок и сохранение.
        plugin.pacModule.snapshotAllOnlinePacData();
        // The final snapshot and synchronous save run before the history subsystem is stopped and
        // closed.
        plugin.pacModule.savePersistedPacDataNow();

        plugin.getLogger().info(brandName() + " disabled.");
        // Stop the history flush task and close the history subsystem.
        plugin.pacModule.stopHistoryFlushTask();
        plugin.pacModule.closeHistorySubsystem();
    }
}
