/*
 * Loads, checks and repairs config.yml, copies its values into fields of the plugin object passed
 * to the constructor, and runs the account key and server binding handshake. ensureConfig writes
 * the bundled file, replaces it when display.probabilityFormat holds an unusable value while
 * carrying over its key, registers defaults and strips retired keys. loadSettings then reads the
 * file into clamped plugin fields, applying hard-coded anti-KillAura values before the detection
 * module's own reload. The handshake either polls config.yml every 100 ticks until a key appears,
 * or posts to the bind endpoint on an async task and handles the reply on the main thread. Pending
 * and error replies retry; rejected, limit and invalid disable the plugin. Small helpers
 * normalize, hash, preview and parse text.
 */
package pulsar.pulsar;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Holds no state of its own beyond the plugin reference; every setting it computes is written
 * straight into fields of that shared plugin object.
 */
final class PulsarConfigModule {
    final PulsarAC plugin;

    PulsarConfigModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /**
     * Writes fixed tuning values that never come from config.yml. loadSettings calls this before
     * the detection module reloads and before the antiAfk keys are read, so those later steps can
     * overwrite some of these fields. Durations are in milliseconds and the scales are
     * multipliers.
     */
    void applyBuiltInAntiKillAuraSettings() {
        plugin.antiKillAuraEnabled = true;
        plugin.antiKillAuraKillauraOnlyPlayers = true;
        plugin.countMobHits = true;
        plugin.mlIgnoreAfkVictimHitsEnabled = true;
        // loadSettings later replaces this value and the enable flag above with antiAfk.idleMs
        // (minimum 500) and antiAfk.enabled.
        plugin.mlIgnoreAfkVictimIdleMs = 2500L;
        // Reach
        plugin.antiKaReachBaseMed = 3.28;
        plugin.antiKaReachBaseHigh = 3.68;
        plugin.antiKaReachSingleMargin = 0.14;
        // Hitbox
        plugin.antiKaReachCloseIgnore = 2.55;
        plugin.antiKaHitboxMinReach = 3.08;
        plugin.antiKaHitboxNoLosMinReach = 3.22;
        plugin.antiKaHitboxRepeatMinReach = 2.96;
        plugin.antiKaHitboxNearMissExpand = 0.10;
        plugin.antiKaHitboxMaxAimAngle = 27.0;
        plugin.antiKaHitboxRepeatAimAngle = 27.5;
        // ML start thresholds
        plugin.antiKaMlReachStart = 0.76;
        plugin.antiKaMlHitboxStart = 0.79;
        plugin.antiKaMlKillauraStart = 0.675;
        // ML memory
        plugin.antiKaMlMemoryEnabled = true;
        // Long arithmetic gives 60000 ms, a one-minute window.
        plugin.antiKaMlMemoryWindowMs = 60L * 1000L;
        plugin.antiKaMlMemoryMinHits = 3;
        plugin.antiKaMlMemoryThreshold = 0.35;
        plugin.antiKaMlMemoryStrongThreshold = 0.72;
        plugin.antiKaMlMemoryBoostPerHit = 0.09;
        plugin.antiKaMlMemoryStrongBoostPerHit = 0.05;
        plugin.antiKaMlMemoryMaxBoost = 1.65;
        // Repeat-hit memory
        plugin.antiKaMlRepeatMemoryEnabled = true;
        plugin.antiKaMlRepeatWindowMs = 60L * 1000L;
        plugin.antiKaMlRepeatSharedStartReduction = 0.0266666667;
        plugin.antiKaMlRepeatTypeStartReduction = 0.02;
        plugin.antiKaMlRepeatPointScale = 0.10;
        plugin.antiKaMlRepeatEvidenceBonus = 0.06;
        // Suppressors
        plugin.antiKaCloseRangeKaScale = 0.38;
        plugin.antiKaCloseRangeMlScale = 0.48;
        plugin.antiKaComboKaScale = 0.55;
        plugin.antiKaComboMlScale = 0.48;
        plugin.antiKaHeavyArmorKaScale = 0.48;
        plugin.antiKaHeavyArmorMlScale = 0.50;
        plugin.antiKaRotationBiasMlStart = 0.76;
        plugin.antiKaRotationBiasPts = 0.72;
        plugin.antiKaRotationBiasStrongPts = 0.92;
        plugin.antiKaNoStrafeDelayMs = 1000L;
        plugin.antiKaNoStrafeMaxStrafeFrac = 0.18;
        plugin.antiKaNoStrafeMaxDistance = 3.25;
        plugin.antiKaNoStrafeKaScale = 0.28;
        plugin.antiKaNoStrafeMlScale = 0.34;
        // Confidence
        plugin.antiKaMediumConfidence = 0.68;
        plugin.antiKaMediumEvidence = 0.8;
        plugin.antiKaHighConfidence = 0.8;
        plugin.antiKaHighEvidence = 1.1;
        plugin.antiKaFastHighScore = 5.1;
        plugin.antiKaFastHighConfidence = 0.8;
        plugin.antiKaEvidenceDecay = 0.012;
        // The three detect-speed fields are reset to 1.0 again in loadSettings right after this
        // method returns.
        plugin.antiKaDetectSpeedReach = 1.0;
        plugin.antiKaDetectSpeedHitbox = 1.0;
        plugin.antiKaDetectSpeedKillaura = 1.0;
        plugin.antiKaElytraWindowMs = 3500L;
        plugin.antiKaElytraReachScale = 0.18;
        plugin.antiKaElytraMlReachScale = 0.12;
        plugin.antiKaElytraKaScale = 0.12;
    }

    /**
     * Returns true for a null config, or when display.probabilityFormat is present but is neither
     * DECIMAL nor PERCENT, compared case-insensitively. A missing key counts as valid. The value
     * is not trimmed here, so " PERCENT" is rejected, even though loadSettings trims before
     * comparing.
     */
    boolean isConfigShapeInvalid(FileConfiguration cfg) {
        if (cfg == null) return true;

        // Invalid if display.probabilityFormat is neither DECIMAL nor PERCENT.
        if (cfg.contains("display.probabilityFormat")) {
            // The DECIMAL fallback applies only when the key exists but getString finds no string
            // value. In that case the check passes.
            String v = cfg.getString("display.probabilityFormat", "DECIMAL");
            if (!"DECIMAL".equalsIgnoreCase(v) && !"PERCENT".equalsIgnoreCase(v)) return true;
        }
        return false;
    }

    /**
     * The broken file is renamed with a millisecond timestamp. If the rename fails, it is deleted
     * so that saveDefaultConfig can write a fresh copy. Every failure is swallowed.
     * A non-blank key from the old file is written into the fresh copy.
     */
    void resetConfigPreservingKey(FileConfiguration cfg) {
        // The key is read before the file is touched, because saveDefaultConfig and reloadConfig
        // below replace the configuration object that cfg came from.
        String key = cfg == null ? null : cfg.getString("key");
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (configFile.isFile()) {
            // The backup name carries the current epoch milliseconds, e.g.
            // config-broken-1700000000000.yml, so repeated resets do not overwrite earlier
            // backups.
            File backup = new File(plugin.getDataFolder(), "config-broken-" + System.currentTimeMillis() + ".yml");
            try {
                // renameTo reports failure by returning false rather than throwing. The file is
                // then deleted, because saveDefaultConfig only writes the bundled copy when no
                // config.yml exists.
                if (!configFile.renameTo(backup)) {
                    plugin.getLogger().warning("Invalid config.yml detected, but backup rename failed. Recreating anyway.");
                    configFile.delete();
                } else {
                    plugin.getLogger().warning("Invalid config.yml detected. Old config moved to " + backup.getName());
                }
            } catch (Throwable ignored) {
                try { configFile.delete(); } catch (Throwable ignored2) {}
            }
        }
        // Each step is wrapped on its own, so a failed save still lets reload run, and a failed
        // reload still lets the key be written back.
        try { plugin.saveDefaultConfig(); } catch (Throwable ignored) {}
        try { plugin.reloadConfig(); } catch (Throwable ignored) {}
        // Only a non-blank key is restored. An absent or whitespace-only key leaves the fresh
        // copy's value unchanged.
        if (key != null && !key.isBlank()) {
            try { plugin.getConfig().set("key", key); plugin.saveConfig(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Order matters: write the bundled file if missing, reload, validate and possibly reset,
     * reload again, register defaults, copy them in, prune retired keys, then save. Pruning runs
     * after copyDefaults, so a default can never bring a retired key back.
     */
    void ensureConfig() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        FileConfiguration cfg = plugin.getConfig();

        if (isConfigShapeInvalid(cfg)) {
            resetConfigPreservingKey(cfg);
            plugin.reloadConfig();
            cfg = plugin.getConfig();
        }

        // addDefault only registers in-memory defaults. With copyDefaults(true) below, saveConfig
        // writes the missing ones into the file, and values already present stay as they are.
        cfg.addDefault("key", "");
        cfg.addDefault("punishments.enabled", true);
        cfg.addDefault("punishments.window-seconds", 900);
        cfg.addDefault("punishments.cooldown-seconds", 5);
        cfg.addDefault("punishments.dropInventory", true);
        cfg.addDefault("punishments.warnText",
                "{prefix} &8\u00BB &f{player} &c\u043F\u0440\u043E\u0432\u0430\u043B\u0438\u043B \u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0443 &f{type} &e{count}x");
        cfg.addDefault("punishments.commandDelaySeconds", 1);
        cfg.addDefault("punishments.failTtlMs", 120000L);
        cfg.addDefault("punishments.animation", "1");
        cfg.addDefault("punishments.checks.killaura", true);
        cfg.addDefault("punishments.checks.reach", true);
        cfg.addDefault("punishments.checks.throughblocks", true);
        // Registers the same five keys under each of the three check types, 15 defaults in all,
        // each with threshold 5 and an empty command list.
        for (String checkType : new String[]{"killaura", "reach", "throughblocks"}) {
            cfg.addDefault("punishments.perType." + checkType + ".textEnabled", true);
            cfg.addDefault("punishments.perType." + checkType + ".text",
                    "{prefix} &f{player} &c\u043D\u0430\u043A\u0430\u0437\u0430\u043D \u0437\u0430 \u0447\u0438\u0442 &f{type}&c.");
            cfg.addDefault("punishments.perType." + checkType + ".threshold", 5);
            cfg.addDefault("punishments.perType." + checkType + ".commands", new ArrayList<String>());
            cfg.addDefault("punishments.perType." + checkType + ".animation", "");
        }
        cfg.addDefault("display.mediumThresholdPct", 35);
        cfg.addDefault("display.highThresholdPct", 70);
        cfg.addDefault("display.hitSmoothingAlpha", 0.15);
        cfg.addDefault("display.probabilityFormat", "DECIMAL");

        cfg.addDefault("pacHistory.maxHitsShown", 20);
        cfg.addDefault("pacHistory.includePacListSummary", true);

        cfg.addDefault("pacList.maxHitsShown", 30);
        cfg.addDefault("pacList.hitsPerRow", 10);

        cfg.addDefault("pacPersistence.enabled", true);
        cfg.addDefault("pacPersistence.maxHitsPerPlayer", 30);
        cfg.addDefault("pacPersistence.file", "pac-cache.yml");

        cfg.options().copyDefaults(true);
        pruneRemovedConfigKeys(cfg);
        plugin.saveConfig();
    }

    /**
     * Bukkit removes a path when it is set to null. Removing a parent such as antiKillAura also
     * removes its children, so the listed child paths are then no-ops. Each removal has its own
     * try, so one failure does not stop the rest. A null config is ignored.
     */
    void pruneRemovedConfigKeys(FileConfiguration cfg) {
        if (cfg == null) return;
        String[] removed = new String[]{
                "velocity",
                "text-overrides",
                "punishments.med",
                "punishments.med.windowSeconds",
                "punishments.med.count",
                "punishments.high.windowSeconds",
                "punishments.high.count",
                "mysql",
                "dupeIp",
                "botProtection",
                "detections",
                "antiKillAura",
                "antiKillAura.detect-speed",
                "max-transaction-time",
                "exempt-elytra",
                "max-ping-firework-boost",
                "disable-pong-cancelling",
                "disable-default-resync-handler",
                "remoteModel",
                "antiAfk",
                "prefix",
                "ipInfo",
                "ipInfo.vpn.displayNames"
        };
        for (String path : removed) {
            try { cfg.set(path, null); } catch (Throwable ignored) {}
        }
    }

    /**
     * A null sender skips the permission check, and notifySenderSafe handles the null when
     * messages are sent. The reload, settings and animation steps are each guarded so a failure in
     * one still lets the detection warmup start.
     */
    public void handlePluginReload(CommandSender sender) {
        if (sender != null && !PulsarDetectionModule.hasPacPermissionNode(sender, "pulsarac.ac.reload")) {
            sender.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.animatedBrand() + " &8\u203A &c\u041D\u0435\u0442 \u043F\u0440\u0430\u0432."));
            return;
        }

        try { plugin.reloadConfig(); } catch (Throwable ignored) {}
        try { loadSettings(); } catch (Throwable ignored) {}
        try { plugin.punishModule.reloadPunishmentAnimationSettings(); } catch (Throwable ignored) {}
        // loadSettings has just set detectionWarmupAfterReloadMs to 30000, so the warmup lasts 30
        // s unless loadSettings threw before reaching that line.
        plugin.detectionModule.startDetectionWarmup(plugin.detectionWarmupAfterReloadMs, "reload");

        // Before full startup, the config is reloaded but no binding check is started, so
        // startup's own handshake is not duplicated.
        if (!plugin.fullyStarted) {
            plugin.combatModule.notifySenderSafe(sender, plugin.lifecycleModule.prefixed("&aConfig \u043F\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043D. &7(\u041F\u043B\u0430\u0433\u0438\u043D \u0435\u0449\u0451 \u043D\u0435 \u0437\u0430\u043F\u0443\u0449\u0435\u043D \u043F\u043E\u043B\u043D\u043E\u0441\u0442\u044C\u044E.)"));
            return;
        }

        startRemoteModelHandshake(false, sender);
        plugin.combatModule.notifySenderSafe(sender, plugin.lifecycleModule.prefixed("&a" + plugin.lifecycleModule.brandName() + " \u043F\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442 \u0430\u043D\u0442\u0438\u0447\u0438\u0442."));
    }

    static final String BIND_URL = "https://license-host.example/api/plugin/bind";

    /** Starts the account key and server binding check. */
    void startRemoteModelHandshake(boolean requiredForStartup) {
        startRemoteModelHandshake(requiredForStartup, null);
    }

    /**
     * True only when a dataset file is set and exists on disk.
     */
    boolean hasDatasetFallback() {
        return plugin.datasetFile != null && plugin.datasetFile.exists();
    }

    /**
     * Case-insensitive substring match against three fixed phrases, e.g. "License Inactive for
     * key" matches. Null returns false.
     */
    boolean isInactiveLicenseError(String message) {
        if (message == null) return false;
        String low = message.toLowerCase(Locale.ROOT);
        return low.contains("host returned no") || low.contains("license inactive") || low.contains("inactive key");
    }

    /**
     * Resets the model fields to their empty remote-only state. It then either waits for a key or
     * starts the bind loop at attempt 0. Either path ends in handleBindStatus or keeps polling;
     * nothing here runs the startup directly.
     */
    void startLocalModelOnlyStartup(boolean requiredForStartup, CommandSender notifySender) {
        plugin.remoteModelFetchInFlight = false;
        plugin.remoteModelLastError = "";
        plugin.activeModelSource = "remote-only";
        plugin.activeModelSha256 = "";
        plugin.activeModelYamlBytes = 0;
        // A null key is treated as empty, and surrounding whitespace is ignored when checking for
        // emptiness.
        String key = plugin.accountKey == null ? "" : plugin.accountKey.trim();
        if (key.isEmpty()) {
            plugin.licenseValidated = false;
            plugin.remoteModelActive = false;
            plugin.bindApproved = false;
            plugin.bindStatus = "waiting_key";
            if (notifySender != null) {
                plugin.combatModule.notifySenderSafe(notifySender,
                        "[PulsarAC] key \u043F\u0443\u0441\u0442\u043E\u0439: \u043E\u0436\u0438\u0434\u0430\u043D\u0438\u0435 \u043A\u043B\u044E\u0447\u0430 \u0432 config.yml...");
            }
            plugin.lifecycleModule.consoleInfo("&eKey \u043D\u0435 \u0443\u043A\u0430\u0437\u0430\u043D \u0432 config.yml. PulsarAC \u0436\u0434\u0451\u0442 \u043A\u043B\u044E\u0447 \u0438 \u0430\u0432\u0442\u043E\u043C\u0430\u0442\u0438\u0447\u0435\u0441\u043A\u0438 \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442 \u043F\u0440\u0438\u0432\u044F\u0437\u043A\u0443 \u043F\u043E\u0441\u043B\u0435 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u044F \u043A\u043E\u043D\u0444\u0438\u0433\u0430.");
            waitForAccountKey(requiredForStartup, 0);
            return;
        }
        if (notifySender != null) {
            plugin.combatModule.notifySenderSafe(notifySender,
                    "[PulsarAC] \u041F\u0440\u043E\u0432\u0435\u0440\u043A\u0430 \u043F\u0440\u0438\u0432\u044F\u0437\u043A\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043A \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u0443...");
        }
        checkBindLoop(requiredForStartup, 0);
    }

    /** Re-reads config.yml every 100 ticks until a key appears, then starts the bind check. */
    void waitForAccountKey(boolean requiredForStartup, int attempt) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                plugin.reloadConfig();
                String key = plugin.getConfig().getString("key", "");
                if (key == null || key.trim().isEmpty()) key = plugin.getConfig().getString("account.key", "");
                if (key != null && !key.trim().isEmpty()) {
                    plugin.accountKey = key.trim();
                    plugin.bindStatus = "checking";
                    plugin.lifecycleModule.consoleInfo("&aKey \u043D\u0430\u0439\u0434\u0435\u043D \u0432 config.yml. \u041E\u0442\u043F\u0440\u0430\u0432\u043B\u044F\u044E \u0437\u0430\u043F\u0440\u043E\u0441 \u043D\u0430 \u043F\u0440\u0438\u0432\u044F\u0437\u043A\u0443 \u0441\u0435\u0440\u0432\u0435\u0440\u0430...");
                    checkBindLoop(requiredForStartup, 0);
                    return;
                }
                // Attempt 0 is skipped, so the reminder appears on attempts 12, 24 and so on:
                // about once a minute at 5 s per attempt.
                if (attempt > 0 && attempt % 12 == 0) {
                    plugin.lifecycleModule.consoleInfo("&ePulsarAC \u0432\u0441\u0451 \u0435\u0449\u0451 \u0436\u0434\u0451\u0442 key \u0432 config.yml...");
                }
            } catch (Throwable ignored) {}
            // Sits outside the try, so an exception during reload still schedules the next
            // attempt.
            waitForAccountKey(requiredForStartup, attempt + 1);
        }, 100L);
    }

    // Checks the binding status for the key and this server (approved/pending/rejected/limit/invalid).
    void checkBindLoop(boolean requiredForStartup, int attempt) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String[] res = requestBindStatus();
            Bukkit.getScheduler().runTask(plugin, () ->
                    handleBindStatus(res[0], res[1], requiredForStartup, attempt));
        });
    }

    // HTTP POST to the bind endpoint. Returns {status, serverName}.
    String[] requestBindStatus() {
        try {
            String sid = plugin.telemetryModule.currentRemoteMlServerId();
            String hint = plugin.getServer().getName() + " " + sid;
            String body = "{\"key\":\"" + PulsarAC.jsonEscape(plugin.accountKey.trim()) + "\","
                    + "\"sid\":\"" + PulsarAC.jsonEscape(sid) + "\","
                    + "\"hint\":\"" + PulsarAC.jsonEscape(hint) + "\"," 
                    + "\"launch\":\"" + PulsarAC.jsonEscape(plugin.launchNonce) + "\"}";
            java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(BIND_URL).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(6000); con.setReadTimeout(6000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream os = con.getOutputStream()) { os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
            int code = con.getResponseCode();
            // Non-2xx replies are read from the error stream, so a status field in an error body
            // is still parsed. getErrorStream may return null, which leaves the response empty.
            InputStream is = (code >= 200 && code < 300) ? con.getInputStream() : con.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                // Lines are appended without separators, so the reply is parsed as one joined
                // string.
                Scanner sc = new Scanner(is, "UTF-8");
                while (sc.hasNextLine()) sb.append(sc.nextLine());
                sc.close();
            }
            String resp = sb.toString();
            String status = PulsarAC.jsonField(resp, "status");
            String name = PulsarAC.jsonField(resp, "name");
            try {
                String tcpSecret = PulsarAC.jsonField(resp, "tcpSecret");
                // Saves only when the reply carries a non-empty tcpSecret that differs from the
                // stored one, so repeated polls do not rewrite config.yml with the same value.
                if (tcpSecret != null && !tcpSecret.isEmpty() && !tcpSecret.equals(plugin.getConfig().getString("tcpSecret", ""))) {
                    plugin.getConfig().set("tcpSecret", tcpSecret);
                    plugin.saveConfig();
                }
            } catch (Throwable ignored) {}
            // Missing fields become empty strings, so callers never see null entries in the array.
            return new String[]{status == null ? "" : status, name == null ? "" : name};
        } catch (Throwable t) {
            return new String[]{"error", ""};
        }
    }

    /**
     * Stores the raw status, then dispatches on exact lowercase matches. approved activates and
     * returns; pending polls again after 100 ticks; rejected, limit and invalid disable the plugin
     * with a message. Any other value, including "error" and "", retries after 160 ticks. The
     * first-attempt console messages are logged only when attempt is 0, so retries stay quiet.
     */
    void handleBindStatus(String status, String name, boolean requiredForStartup, int attempt) {
        plugin.bindStatus = status == null ? "" : status;
        if ("approved".equals(status)) {
            plugin.licenseValidated = true;
            plugin.remoteModelActive = true;
            plugin.bindApproved = true;
            // A blank name keeps whatever boundServerName already holds instead of clearing it.
            if (name != null && !name.isEmpty()) plugin.boundServerName = name;
            plugin.lifecycleModule.consoleInfo("&a\u0421\u0435\u0440\u0432\u0435\u0440 \u043F\u0440\u0438\u0432\u044F\u0437\u0430\u043D \u0438 \u043E\u0434\u043E\u0431\u0440\u0435\u043D"
                    + (plugin.boundServerName.isEmpty() ? "" : " (&f" + plugin.boundServerName + "&a)")
                    + ". " + plugin.lifecycleModule.brandName() + " \u0430\u043A\u0442\u0438\u0432\u0435\u043D.");
            // Continues startup when the caller required it, or when runtime startup has not yet
            // finished, e.g. an approval that arrives after a reload issued during a pending bind.
            if (requiredForStartup || !plugin.runtimeStartupDone) plugin.lifecycleModule.continueRuntimeStartup();

            plugin.telemetryModule.startTelemetryClient();
            return;
        }
        if ("pending".equals(status)) {
            if (attempt == 0) plugin.lifecycleModule.consoleInfo("&e\u0417\u0430\u043F\u0440\u043E\u0441 \u043D\u0430 \u043F\u0440\u0438\u0432\u044F\u0437\u043A\u0443 \u043E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D. \u041E\u0436\u0438\u0434\u0430\u043D\u0438\u0435 \u043E\u0434\u043E\u0431\u0440\u0435\u043D\u0438\u044F \u0432 \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u0435 \u043D\u0430 \u0441\u0430\u0439\u0442\u0435... &7(\u0430\u043D\u0442\u0438\u0447\u0438\u0442 \u043D\u0430 \u043F\u0430\u0443\u0437\u0435)");
            // Incrementing attempt keeps the pending message from being logged again on each 5 s
            // poll.
            Bukkit.getScheduler().runTaskLater(plugin, () -> checkBindLoop(requiredForStartup, attempt + 1), 100L);
            return;
        }
        if ("rejected".equals(status)) {
            plugin.lifecycleModule.disableForLicenseFailure("\u043F\u0440\u0438\u0432\u044F\u0437\u043A\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043E\u0442\u043A\u043B\u043E\u043D\u0435\u043D\u0430 \u0432 \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u0435. \u041F\u0440\u0438 \u0441\u043B\u0435\u0434\u0443\u044E\u0449\u0435\u043C \u0437\u0430\u043F\u0443\u0441\u043A\u0435 \u0437\u0430\u043F\u0440\u043E\u0441 \u043F\u0440\u0438\u0434\u0451\u0442 \u0441\u043D\u043E\u0432\u0430.");
            return;
        }
        if ("limit".equals(status)) {
            plugin.lifecycleModule.disableForLicenseFailure("\u043A \u044D\u0442\u043E\u043C\u0443 \u043A\u043B\u044E\u0447\u0443 \u0443\u0436\u0435 \u043F\u0440\u0438\u0432\u044F\u0437\u0430\u043D\u043E \u043C\u0430\u043A\u0441\u0438\u043C\u0443\u043C \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u0432.");
            return;
        }
        if ("invalid".equals(status)) {
            plugin.lifecycleModule.disableForLicenseFailure("\u043D\u0435\u0432\u0435\u0440\u043D\u044B\u0439 \u043A\u043B\u044E\u0447 \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u0430 (\u043F\u0440\u043E\u0432\u0435\u0440\u044C\u0442\u0435 \u043F\u043E\u043B\u0435 key \u0432 config.yml).");
            return;
        }
        // Server errors or network issues: retry after a short delay.
        if (attempt == 0) plugin.lifecycleModule.consoleInfo("&e\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0441\u0432\u044F\u0437\u0430\u0442\u044C\u0441\u044F \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u043C \u043F\u0440\u0438\u0432\u044F\u0437\u043A\u0438, \u043F\u043E\u0432\u0442\u043E\u0440...");
        // 160 ticks is 8 s at 20 ticks per second, a slightly longer interval than pending polls
        // use.
        Bukkit.getScheduler().runTaskLater(plugin, () -> checkBindLoop(requiredForStartup, attempt + 1), 160L);
    }

    /**
     * Both handshake overloads end here and go straight to startLocalModelOnlyStartup.
     */
    void startRemoteModelHandshake(boolean requiredForStartup, CommandSender notifySender) {
        startLocalModelOnlyStartup(requiredForStartup, notifySender);
    }

    /**
     * Joins config paths with a dot, e.g. ("punishments", "enabled") gives "punishments.enabled".
     * A null or empty root returns child unchanged.
     */
    String pathJoin(String root, String child) {
        return (root == null || root.isEmpty()) ? child : root + "." + child;
    }

    /**
     * Overwrites the array in place with zeros. A null array is ignored.
     */
    static void wipeBytes(byte[] data) {
        if (data == null) return;
        try { java.util.Arrays.fill(data, (byte) 0); } catch (Throwable ignored) {}
    }

    /**
     * Trims and lowercases, then checks for HTML, XML or script prefixes and markers. A JSON
     * object containing an "error" or "ok" key also counts. For example, "  <HTML>" is true, while
     * an empty or null text is false.
     */
    static boolean looksLikeFrontendResponse(String text) {
        String t = safeTrim(text).toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return false;
        return t.startsWith("<!doctype html")
            || t.startsWith("<html")
            || t.startsWith("<script")
            || t.startsWith("<?xml")
            || t.startsWith("/*!")
            || t.startsWith("(()=>{")
            || t.startsWith("(function(")
            || t.startsWith("window.__")
            || t.startsWith("import ")
            || t.contains("<head>")
            || t.contains("<body>")
            || t.contains("__webpack_require__")
            || (t.startsWith("{") && (t.contains("\"error\"") || t.contains("\"ok\"")));
    }

    /**
     * Collapses whitespace first, then cuts to 120 characters and appends "...", so a preview is
     * at most 123 characters long.
     */
    static String remoteBodyPreview(String text) {
        String cleaned = normalizePreviewWhitespace(text);
        if (cleaned.length() > 120) {
            cleaned = cleaned.substring(0, 120) + "...";
        }
        return cleaned;
    }

    /**
     * Each run of whitespace becomes a single newline rather than a space, and the result is
     * trimmed. For example, "a  \t b " gives "a\nb". Null gives "".
     */
    static String normalizePreviewWhitespace(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        boolean prevSpace = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!prevSpace) sb.append('\n');
                prevSpace = true;
            } else {
                sb.append(c);
                prevSpace = false;
            }
        }
        return sb.toString().trim();
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Null, blank, "4.2" or out-of-range input all
     * return def.
     */
    static int parseIntSafe(String raw, int def) {
        try {
            if (raw == null) return def;
            String v = raw.trim();
            if (v.isEmpty()) return def;
            return Integer.parseInt(v);
        } catch (Throwable ignored) {
            return def;
        }
    }

    static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * CRLF is replaced before lone CR, so "\r\n" becomes one "\n" rather than two. A leading
     * byte-order mark is dropped before the final trim.
     */
    String normalizeRemoteYaml(String yamlText) {
        if (yamlText == null) return "";
        String out = yamlText.replace("\r\n", "\n").replace('\r', '\n');
        if (!out.isEmpty() && out.charAt(0) == '\uFEFF') out = out.substring(1);
        return out.trim();
    }

    /**
     * Null text hashes as the empty byte array, and the text is encoded as UTF-8 before hashing.
     */
    String sha256Hex(String text) {
        return sha256Hex(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 64 lowercase hex characters, or "" if the SHA-256 digest cannot be obtained.
     */
    String sha256Hex(byte[] data) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(data == null ? new byte[0] : data);
            StringBuilder sb = new StringBuilder(dig.length * 2);
            // Masking with 0xFF formats negative bytes as two hex digits, e.g. byte -1 becomes
            // "ff".
            for (byte b : dig) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads only the direct children of text-overrides.replace. Blank keys are skipped, and null
     * values are stored as "". LinkedHashMap keeps the file's order, and the result is published
     * as an unmodifiable map in static fields along with the enable flag, which defaults to true.
     */
    void loadTextOverrides(FileConfiguration cfg) {
        boolean enabled = cfg.getBoolean("text-overrides.enabled", true);
        Map<String, String> map = new java.util.LinkedHashMap<>();
        ConfigurationSection section = cfg.getConfigurationSection("text-overrides.replace");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (key == null || key.trim().isEmpty()) continue;
                String value = section.getString(key, "");
                map.put(key, value == null ? "" : value);
            }
        }
        PulsarAC.runtimeTextOverridesEnabled = enabled;
        PulsarAC.runtimeTextOverrides = Collections.unmodifiableMap(map);
    }

    /**
     * Trims each entry and drops blank ones, e.g. ["  a ", ""] gives ["a"]. When the path is empty
     * or only blanks remain, a fresh copy of fallback is returned, or an immutable empty list if
     * fallback is null.
     */
    List<String> readStringListOrDefault(FileConfiguration cfg, String path, List<String> fallback) {
        List<String> values = cfg.getStringList(path);
        if (values == null || values.isEmpty()) return fallback == null ? Collections.emptyList() : new ArrayList<>(fallback);
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            out.add(value.trim());
        }
        return out.isEmpty() ? (fallback == null ? Collections.emptyList() : new ArrayList<>(fallback)) : out;
    }

    /**
     * Prunes and saves first, then sets branding, reads settings with clamps, and applies the
     * built-in anti-KillAura values. The detection module reloads after those values are applied,
     * and the antiAfk keys are read last. Changing this order changes which source wins for the
     * shared fields.
     */
    void loadSettings() {
        FileConfiguration cfg = plugin.getConfig();
        pruneRemovedConfigKeys(cfg);
        try { plugin.saveConfig(); } catch (Throwable ignored) {}

        // Brand and prefix strings are fixed here and not read from config.yml.
        plugin.brandName = "&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C";
        plugin.chatPrefix = "&#ECDD15P&#E9D414u&#E6CC14l&#E3C313s&#E0BB12a&#DDB211r&#DAAA11A&#D7A110C &8\u203A&r ";
        // Must follow the brandName assignment, since the console prefix is built from
        // lifecycleModule.brandName().
        plugin.consolePrefix = plugin.lifecycleModule.brandName() + " &8\u203A&r ";
        PulsarAC.runtimeBrandName = plugin.lifecycleModule.brandName();
        PulsarAC.runtimeChatPrefix = plugin.lifecycleModule.chatPrefix();
        loadTextOverrides(cfg);

        plugin.accountKey = cfg.getString("key", "").trim();

        boolean bungeeMode = false;
        // A failed read of the Spigot settings leaves bungeeMode false instead of aborting the
        // load.
        try { bungeeMode = Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false); } catch (Throwable ignored) {}
        plugin.velocityEnabled = cfg.getBoolean("velocity.enabled", false) || bungeeMode;

        plugin.punishEnabled = cfg.getBoolean("punishments.enabled", true);
        plugin.detectionWarmupAfterStartMs = 0L;
        plugin.detectionWarmupAfterReloadMs = 30_000L;
        plugin.detectionWarmupAfterJoinMs  = 8_000L;

        plugin.warnClickEnabled = cfg.getBoolean("warnClickPunish.enabled", true);
        plugin.warnClickCommand = cfg.getString("warnClickPunish.command", "ban {player} Cheating (by {admin})");
        plugin.warnClickHover = cfg.getString("warnClickPunish.hover", "&e\u041D\u0430\u0436\u043C\u0438\u0442\u0435 \u0447\u0442\u043E\u0431\u044B \u0437\u0430\u0431\u0430\u043D\u0438\u0442\u044C &f{player}&e \u0437\u0430 \u0447\u0438\u0442");
        plugin.warnClickAlready = cfg.getString("warnClickPunish.already", "&c\u041D\u0430\u043A\u0430\u0437\u0430\u043D\u0438\u0435 \u0443\u0436\u0435 \u0432\u044B\u0434\u0430\u043D\u043E.");
        plugin.warnClickNoLonger = cfg.getString("warnClickPunish.noLonger", "&c\u042D\u0442\u043E\u0442 warn \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u0440\u0435\u043B.");
        plugin.warnClickDone = cfg.getString("warnClickPunish.done", "&a\u041D\u0430\u043A\u0430\u0437\u0430\u043D\u0438\u0435 \u0432\u044B\u0434\u0430\u043D\u043E: &f{player}&a.");
        // Any configured TTL below 10 s is raised to 10.
        plugin.warnClickTtlSeconds = Math.max(10, cfg.getInt("warnClickPunish.ttlSeconds", 120));
        // Medium is clamped to 1..99. High is then forced to at least medium+1 and at most 100,
        // e.g. medium 80 with high 50 gives high 81, and medium 99 gives high 100.
        plugin.displayMediumPct = Math.max(1, Math.min(99, cfg.getInt("display.mediumThresholdPct", 35)));
        plugin.displayHighPct   = Math.max(plugin.displayMediumPct + 1, Math.min(100, cfg.getInt("display.highThresholdPct", 70)));
        plugin.hitDisplaySmoothingAlpha = PulsarCombatModule.clamp(cfg.getDouble("display.hitSmoothingAlpha", 0.15), 0.0, 1.0);
        String probabilityFormat = cfg.getString("display.probabilityFormat", "DECIMAL");
        // Only PERCENT, after trimming and ignoring case, selects percent output. Any other value
        // falls back to decimal.
        plugin.displayProbabilityAsPercent = probabilityFormat != null && probabilityFormat.trim().equalsIgnoreCase("PERCENT");
        plugin.pacHistoryMaxShown = Math.max(1, Math.min(100, cfg.getInt("pacHistory.maxHitsShown", 20)));
        plugin.pacHistoryIncludePacListSummary = cfg.getBoolean("pacHistory.includePacListSummary", true);
        plugin.pacListMaxShown = Math.max(1, Math.min(100, cfg.getInt("pacList.maxHitsShown", 30)));
        plugin.pacListHitsPerRow = Math.max(1, Math.min(20, cfg.getInt("pacList.hitsPerRow", 10)));
        plugin.persistPacDataEnabled = cfg.getBoolean("pacPersistence.enabled", true);
        // Clamped to 0..1000, so 0 is allowed. The in-code default of 1000 applies only when the
        // key is absent, since ensureConfig normally writes 30.
        plugin.persistPacMaxHits = Math.max(0, Math.min(1000, cfg.getInt("pacPersistence.maxHitsPerPlayer", 1000)));
        String persistedFileName = cfg.getString("pacPersistence.file", "pac-cache.yml");
        // A blank or missing file name falls back to pac-cache.yml inside the plugin data folder.
        if (persistedFileName == null || persistedFileName.trim().isEmpty()) persistedFileName = "pac-cache.yml";
        plugin.persistedPacDataFile = new File(plugin.getDataFolder(), persistedFileName);

        // Built-in values go in before reloadUnifiedDetectionSettings, so anything that call sets
        // from cfg takes precedence. The speed scales below are then fixed at 1.0.
        applyBuiltInAntiKillAuraSettings();
        plugin.antiKaDetectSpeedReach     = 1.0;
        plugin.antiKaDetectSpeedHitbox    = 1.0;
        plugin.antiKaDetectSpeedKillaura  = 1.0;
        plugin.antiKaMlDetectSpeedScale    = 1.0;
        plugin.antiKaMlCombatDurationSpeedScale = 1.0;

        plugin.detectionModule.reloadUnifiedDetectionSettings(cfg);

        // Read after the built-ins, so these keys replace the fixed true and 2500 ms. The idle
        // time cannot go below 500 ms.
        plugin.mlIgnoreAfkVictimHitsEnabled = cfg.getBoolean("antiAfk.enabled", true);
        plugin.mlIgnoreAfkVictimIdleMs = Math.max(500L, cfg.getLong("antiAfk.idleMs", 2500L));

        // The medium punishment tier is always zeroed, with no commands and no drops.
        plugin.medWindowSec = 0;
        plugin.medCount = 0;
        plugin.medCommands = Collections.emptyList();
        plugin.punishMedDropsEnabled = false;

        // Window is at least 5 s. The in-code default of 60 applies only when the key is absent;
        // ensureConfig writes 900.
        plugin.highWindowSec = Math.max(5, cfg.getInt("punishments.window-seconds", 60));
        plugin.highCount = 0;
        plugin.highCommands = Collections.emptyList();

        plugin.punishHighDropsEnabled = cfg.getBoolean("punishments.dropInventory", true);

        long failTtlMs = cfg.getLong("punishments.failTtlMs", 120_000L);
        // A stored value of exactly 60000 is read as 120000, and any other value is kept. The
        // result is then raised to at least 1000 ms.
        if (failTtlMs == 60_000L) failTtlMs = 120_000L;
        plugin.failTtlMs = Math.max(1000L, failTtlMs);

        // Converts seconds to ticks at 20 per second, with a 1 s minimum, e.g. 3 gives 60 ticks
        // and 0 gives 20.
        plugin.punishCommandDelayTicks = Math.max(1, cfg.getInt("punishments.commandDelaySeconds", 1)) * 20;

        plugin.punishKillauraEnabled = cfg.getBoolean("punishments.checks.killaura", true);
        plugin.punishReachEnabled    = cfg.getBoolean("punishments.checks.reach", true);
        plugin.punishThroughBlocksEnabled = cfg.getBoolean("punishments.checks.throughblocks", true);

        plugin.banBroadcastEnabled = cfg.getBoolean("punishments.banBroadcast.enabled", false);
        plugin.banBroadcastMessage = cfg.getString("punishments.banBroadcast.ban", "&c{player} &7\u0437\u0430\u0431\u0430\u043D\u0435\u043D \u043C\u043E\u0434\u0435\u0440\u0430\u0442\u043E\u0440\u043E\u043C &f{admin}&7. \u041F\u0440\u0438\u0447\u0438\u043D\u0430: &f{reason}");
        plugin.banipBroadcastMessage = cfg.getString("punishments.banBroadcast.banip", "&c{player} &7\u0437\u0430\u0431\u0430\u043D\u0435\u043D \u043F\u043E IP \u043C\u043E\u0434\u0435\u0440\u0430\u0442\u043E\u0440\u043E\u043C &f{admin}&7. \u041F\u0440\u0438\u0447\u0438\u043D\u0430: &f{reason}");

        Object punishAnimationRaw = cfg.get("punishments.animation");
        // YAML may store the selector as a number, so the raw value goes through String.valueOf; a
        // missing value is treated as "1".
        plugin.punishAnimationSelector = plugin.punishModule.normalizePunishAnimationSelector(punishAnimationRaw == null ? "1" : String.valueOf(punishAnimationRaw));
        plugin.punishModule.reloadPunishmentAnimationSettings();

        // Network mode follows the velocity flag computed above. The group id and server list are
        // reset to empty on every load.
        plugin.networkEnabled = plugin.velocityEnabled;
        plugin.networkGroupId = "";
        plugin.networkServers = new ArrayList<>();
    }
}
