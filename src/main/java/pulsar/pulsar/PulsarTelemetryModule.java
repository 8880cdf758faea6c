/*
 * Sends per-hit combat features to a remote model server and applies its verdicts, and streams
 * player events through the same telemetry client. Hits wait in a bounded concurrent queue. A
 * main-thread timer drains up to MAX_BATCH of them into one JSON request, sends it from an async
 * task, and hands the parsed verdicts back to the main thread, which passes each hit to the combat
 * module with its probabilities or with null. The batchInFlight flag allows only one outstanding
 * batch, so hits stay queued while a request is slow. Event sends read the shared client field,
 * tag players inside an external-motion window, and throttle movement per player through timestamp
 * maps that a quit event clears.
 */
package pulsar.pulsar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import com.comphenix.protocol.PacketType;

import pulsar.pulsar.combat.DecisionResult;
import pulsar.pulsar.combat.HitInfo;
import pulsar.pulsar.combat.PacketSnapshot;
import pulsar.pulsar.combat.PendingRemoteMlHit;
import pulsar.pulsar.combat.Severity;
import pulsar.pulsar.combat.TypeProbs;
import pulsar.pulsar.net.JsonMini;
import pulsar.pulsar.net.PulsarTelemetryClient;

/**
 * Telemetry events and remote verdicts. Queued hits go in batches to the model server:
 * request {"serverId":s,"model":m,"hits":[{"id":n,"player":uuid,"name":a,"victim":v,"t":ms,"f":{feature:number,...}},...]},
 * answer {"activeModel":m,"results":[{"id":n,"reach":p,"killaura":p,"heat":h,"index":i,"detect":b,"type":t,"fails":k,"punish":b},...]}.
 */
final class PulsarTelemetryModule {
    static final String DEFAULT_HOST = "telemetry-host.example";
    static final int DEFAULT_PORT = 25605;
    /**
     * Once the queue grows past this size, enqueueRemoteMlHit evicts hits oldest first and decides
     * them with no remote answer.
     */
    static final int MAX_QUEUE = 1024;
    /**
     * Upper bound on hits per request; each flush takes at most this many, and the rest wait for
     * later flushes.
     */
    static final int MAX_BATCH = 64;
    /**
     * Matches brace-free objects only, so it finds each flat result object; parseBatchAnswer
     * applies it from the "results" key onward.
     */
    static final Pattern RESULT_OBJ = Pattern.compile("\\{[^{}]*\\}");
    /**
     * Compared against PacketType.name() so that movement packets are kept out of
     * sendTelemetryPacket.
     */
    static final List<String> MOVE_PACKETS = List.of("FLYING", "GROUND", "POSITION", "LOOK", "POSITION_LOOK");

    final PulsarAC plugin;
    /**
     * Readers copy this into a local once, so a concurrent stop that sets it to null cannot change
     * the client partway through a send or batch.
     */
    volatile PulsarTelemetryClient client;
    /**
     * Filled lazily by currentRemoteMlServerId with double-checked locking; volatile makes the
     * unlocked fast-path read see the finished value.
     */
    volatile String localServerId;
    BukkitTask batchTask;
    BukkitTask onlineTask;
    final ConcurrentLinkedQueue<PendingRemoteMlHit> queue = new ConcurrentLinkedQueue<>();
    /**
     * Set when a flush takes a batch; cleared after its results are applied on the main thread, or
     * when a scheduling step throws.
     */
    final AtomicBoolean batchInFlight = new AtomicBoolean(false);
    /**
     * Epoch milliseconds until which the player's events carry the externalMotion tag; entries are
     * removed only on quit.
     */
    final Map<UUID, Long> externalMotionUntil = new ConcurrentHashMap<>();
    final Map<UUID, String> externalMotionReason = new ConcurrentHashMap<>();
    /**
     * Per-player times of the last accepted send, used by due() for throttling; both maps are
     * cleared on quit.
     */
    final Map<UUID, Long> lastMoveSent = new ConcurrentHashMap<>();
    final Map<UUID, Long> lastMovePacketSent = new ConcurrentHashMap<>();

    PulsarTelemetryModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /* Client */
    synchronized void startTelemetryClient() {
        String host = plugin.getConfig().getString("telemetry.host", DEFAULT_HOST);
        String fallback = plugin.getConfig().getString("telemetry.fallbackHost", "");
        int port = plugin.getConfig().getInt("telemetry.port", DEFAULT_PORT);
        host = host == null ? "" : host.trim();
        fallback = fallback == null ? "" : fallback.trim();
        PulsarTelemetryClient c = client;
        // Running with the same settings: keep it. Changed settings replace the client.
        if (c != null && c.running.get() && c.primaryHost.equals(host) && c.fallbackHost.equals(fallback) && c.port == port) {
            // Refreshes the id hint even when the running client is reused.
            c.serverIdHint = currentRemoteMlServerId();
            return;
        }
        // Closes the old client before the new one starts, so two clients never run at the same
        // time.
        stopTelemetryClient();
        c = new PulsarTelemetryClient(plugin, host, fallback, port);
        c.serverIdHint = currentRemoteMlServerId();
        c.start();
        client = c;
    }

    synchronized void stopTelemetryClient() {
        PulsarTelemetryClient c = client;
        client = null;
        if (c != null) {
            // A failing close is swallowed so that a restart can still create the new client.
            try { c.close(); } catch (Throwable ignored) {}
        }
    }

    /** Stable id of this installation (same data folder → same id); thread-safe. */
    String currentRemoteMlServerId() {
        String id = localServerId;
        if (id != null) return id;
        synchronized (this) {
            // Checked again under the lock because another thread may have set the id after the
            // unlocked read.
            if (localServerId == null) {
                String seed;
                // The absolute data-folder path seeds a name-based UUID, so the same path always
                // gives the same id; if reading the path fails, the fixed seed makes every such
                // installation share one id.
                try { seed = plugin.getDataFolder().getAbsoluteFile().toString(); } catch (Throwable t) { seed = "pulsar"; }
                localServerId = "srv-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
            }
            return localServerId;
        }
    }

    /* Remote verdicts */
    void enqueueRemoteMlHit(PendingRemoteMlHit hit) {
        if (hit == null) return;
        queue.add(hit);
        // Overflow: the oldest hit is processed without an answer.
        while (queue.size() > MAX_QUEUE) {
            PendingRemoteMlHit old = queue.poll();
            if (old != null) processHit(old, null);
        }
    }

    synchronized void startRemoteMlBatchTask() {
        if (batchTask != null) return;
        // First run after 2 ticks, then every 2 ticks, always on the main thread.
        batchTask = Bukkit.getScheduler().runTaskTimer(plugin, this::flushRemoteMlBatch, 2L, 2L);
    }

    synchronized void stopRemoteMlBatchTask() {
        if (batchTask != null) {
            try { batchTask.cancel(); } catch (Throwable ignored) {}
            batchTask = null;
        }
        // Queued hits are dropped here without processing, unlike overflow eviction, and the flag
        // is reset so a later restart can flush again.
        queue.clear();
        batchInFlight.set(false);
    }

    /** Main thread: takes up to MAX_BATCH hits, asks the model server off the main thread, applies on the main thread. */
    void flushRemoteMlBatch() {
        // compareAndSet checks and claims the in-flight slot in one step, so an overlapping tick
        // returns at once.
        if (queue.isEmpty() || !batchInFlight.compareAndSet(false, true)) return;
        List<PendingRemoteMlHit> batch = new ArrayList<>();
        PendingRemoteMlHit h;
        while (batch.size() < MAX_BATCH && (h = queue.poll()) != null) batch.add(h);
        PulsarTelemetryClient c = client;
        if (c == null) {
            // With no client, the whole batch is decided without answers, and finally frees the
            // slot even if processing throws.
            try { for (PendingRemoteMlHit p : batch) processHit(p, null); } finally { batchInFlight.set(false); }
            return;
        }
        // The JSON is built on the main thread, before the hand-off, so the async task never reads
        // the hit objects.
        String request = buildBatchJson(batch);
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                TypeProbs[] probs = new TypeProbs[batch.size()];
                String answer = null;
                try {
                    answer = c.predictBatchJson(request, 1500, 2500);
                    // If this throws partway through, entries that are not yet filled stay null
                    // and those hits are decided without an answer.
                    parseBatchAnswer(answer, batch, probs);
                } catch (Throwable t) {
                    traceRemoteMl("batch failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
                }
                String stateJson = answer;
                try {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        try {
                            // The raw answer is also passed to the client as a state update, but
                            // only when it mentions activeModel or models.
                            if (stateJson != null && (stateJson.contains("\"activeModel\"") || stateJson.contains("\"models\""))) {
                                try { c.decodeStateUpdate(stateJson.getBytes(StandardCharsets.UTF_8)); } catch (Throwable ignored) {}
                            }
                            // probs[i] stays null for hits that the answer did not cover, so they
                            // take the no-answer path in the combat module.
                            for (int i = 0; i < batch.size(); i++) processHit(batch.get(i), probs[i]);
                        } finally {
                            batchInFlight.set(false);
                        }
                    });
                } catch (Throwable t) {
                    // If scheduling the main-thread step fails, the slot is freed but the hits of
                    // this batch are never processed.
                    batchInFlight.set(false);
                }
            });
        } catch (Throwable t) {
            batchInFlight.set(false);
        }
    }

    String buildBatchJson(List<PendingRemoteMlHit> batch) {
        // A pending model switch takes precedence over the configured remoteActiveModel.
        String model = plugin.pendingModelSwitch;
        if (model == null || model.trim().isEmpty()) model = plugin.getConfig().getString("remoteActiveModel", "");
        // Only a capacity estimate to reduce reallocations; the builder still grows as needed.
        StringBuilder sb = new StringBuilder(256 + batch.size() * 3200);
        sb.append("{\"serverId\":\"").append(PulsarAC.jsonEscape(currentRemoteMlServerId()))
                .append("\",\"model\":\"").append(PulsarAC.jsonEscape(model == null ? "" : model.trim()))
                .append("\",\"hits\":[");
        for (int i = 0; i < batch.size(); i++) {
            PendingRemoteMlHit p = batch.get(i);
            String victim = p.victimPlayer != null ? p.victimPlayer.getName()
                    : (p.victimEntity != null ? String.valueOf(p.victimEntity.getType()) : "");
            if (i > 0) sb.append(',');
            // The id is the hit's index in this batch, which parseBatchAnswer uses to map each
            // result back to its hit.
            sb.append("{\"id\":").append(i)
                    .append(",\"player\":\"").append(PulsarAC.jsonEscape(p.playerId))
                    .append("\",\"name\":\"").append(PulsarAC.jsonEscape(p.playerName))
                    .append("\",\"victim\":\"").append(PulsarAC.jsonEscape(victim))
                    .append("\",\"t\":").append(p.timeMs)
                    .append(",\"f\":{");
            boolean first = true;
            if (p.features != null) {
                for (Map.Entry<String, Double> e : p.features.asMap().entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    // num prints five decimals with a dot and turns null or non-finite values into
                    // 0, so the JSON stays valid.
                    sb.append('"').append(PulsarAC.jsonEscape(e.getKey())).append("\":").append(num(e.getValue()));
                }
            }
            sb.append("}}");
        }
        return sb.append("]}").toString();
    }

    /** Fills probs[i] for each result whose id (or position) names hit i; hits without a result stay null. */
    void parseBatchAnswer(String json, List<PendingRemoteMlHit> batch, TypeProbs[] probs) {
        if (json == null) return;
        // Matching starts at the results key, so objects that appear before it in the answer are
        // not taken as results.
        int at = json.indexOf("\"results\"");
        if (at < 0) return;
        Matcher m = RESULT_OBJ.matcher(json);
        m.region(at, json.length());
        int pos = 0;
        while (m.find()) {
            String obj = m.group();
            Map<String, Object> v = new HashMap<>();
            for (String k : new String[]{"id", "reach", "killaura", "heat", "index", "fails"}) JsonMini.extractNum(v, obj, k);
            JsonMini.extractBool(v, obj, "detect");
            JsonMini.extractBool(v, obj, "punish");
            // A result without an id maps by position: the first object goes to hit 0. A present
            // id is truncated (2.9 becomes 2), and an id such as 7 in a batch of 5 is skipped.
            // Either way, pos still advances.
            int idx = v.containsKey("id") ? (int) d(v, "id", -1) : pos;
            pos++;
            if (idx < 0 || idx >= probs.length) continue;
            double reach = clamp01(d(v, "reach", 0.0));
            double ka = clamp01(d(v, "killaura", 0.0));
            // A missing heat or index falls back to the stronger probability; for example, reach
            // 0.3 and killaura 0.8 give 0.8.
            double heat = d(v, "heat", Math.max(reach, ka));
            double index = d(v, "index", Math.max(reach, ka));
            boolean detect = Boolean.TRUE.equals(v.get("detect"));
            boolean punish = Boolean.TRUE.equals(v.get("punish"));
            int fails = (int) d(v, "fails", 0);
            String type = JsonMini.getString(obj, "type");
            // Detection warmup: the verdict is shown but never warns, counts or punishes.
            if (batch.get(idx).detectionWarmup) {
                detect = false;
                punish = false;
                fails = 0;
            }
            probs[idx] = new TypeProbs(reach, ka, heat, detect, type, index, heat, fails, punish);
        }
    }

    void processHit(PendingRemoteMlHit p, TypeProbs probs) {
        try {
            // Null probs are passed through unchanged; the combat module receives them as the
            // no-answer case.
            plugin.combatModule.processHitDetectionResult(p.attacker, p.victimPlayer, p.victimEntity, p.state, p.victimState,
                    p.hit, p.timeMs, p.damageApplied, p.suppressAfkVictim, p.suppressInsideHitbox, p.suppressMountedCombat,
                    p.detectionWarmup, probs);
            traceRemoteMl("hit " + p.playerName + " reach=" + (p.hit == null ? "-" : fmt(p.hit.reach))
                    + (probs == null ? " no answer" : " pR=" + fmt(probs.reach) + " pKA=" + fmt(probs.killaura) + " detect=" + probs.detect));
        } catch (Throwable t) {
            // Errors are logged, not rethrown, so one bad hit cannot stop the batch loop before
            // batchInFlight is reset.
            try { plugin.getLogger().warning("Remote verdict skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Throwable ignored) {}
        }
    }

    /** Never null: HIGH severity and a warning when the verdict detects. */
    DecisionResult remoteDisplayDecisionResult(TypeProbs probs, HitInfo hit) {
        // A null verdict gives the disabled result rather than null.
        if (probs == null) return DecisionResult.disabled();
        double pR = clamp01(probs.reach);
        double pK = clamp01(probs.killaura);
        // Confidence is the display index when it is finite and positive, clamped to 1; otherwise
        // the larger probability, so displayIndex 0 with pR 0.4 and pKA 0.7 gives 0.7.
        double conf = Double.isFinite(probs.displayIndex) && probs.displayIndex > 0.0 ? clamp01(probs.displayIndex) : Math.max(pR, pK);
        String type = effectiveRemoteDetectType(probs, null);
        String msg = (probs.detect ? "remote " + type : "remote clean")
                + " pR=" + fmt(pR) + " pKA=" + fmt(pK) + (hit == null ? "" : " reach=" + fmt(hit.reach) + " aim=" + fmt(hit.aimAngleDeg));
        // A verdict that does not detect still returns a result, with MED severity and a "remote
        // clean" message.
        return new DecisionResult(probs.detect, msg, conf, pR, pK, pR, pK, probs.detect ? Severity.HIGH : Severity.MED);
    }

    /** The server's type when it names a known one, otherwise the stronger of reach and killaura. */
    String effectiveRemoteDetectType(TypeProbs probs, DecisionResult dr) {
        if (probs != null && !probs.detectType.isEmpty()) {
            String t = plugin.detectionModule.normalizeHostDetectType(probs.detectType);
            if (!"unknown".equals(t)) return t;
        }
        // Without probs, the scores come from the decision result; without either, both are 0.
        double r = probs != null ? probs.reach : (dr != null ? dr.reachScore : 0.0);
        double k = probs != null ? probs.killaura : (dr != null ? dr.killauraScore : 0.0);
        return plugin.detectionModule.normalizeHostDetectType(PulsarCombatModule.topType(r, k));
    }

    void traceRemoteMl(String message) {
        try {
            if (plugin.getConfig().getBoolean("telemetry.trace", false)) plugin.getLogger().info("[remote-ml] " + message);
        } catch (Throwable ignored) {}
    }

    /* Telemetry events */
    synchronized void startOnlinePlayersTask() {
        if (onlineTask != null) return;
        // First run after 200 ticks, then every 200 ticks; it skips the round entirely while no
        // client exists.
        onlineTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (client == null) return;
            for (Player p : Bukkit.getOnlinePlayers()) sendTelemetry(p, "online");
        }, 200L, 200L);
    }

    synchronized void stopOnlinePlayersTask() {
        if (onlineTask != null) {
            try { onlineTask.cancel(); } catch (Throwable ignored) {}
            onlineTask = null;
        }
    }

    void sendTelemetry(Player p, String type) {
        sendTelemetry(p, type, null);
    }

    void sendTelemetry(Player p, String type, Map<String, String> extra) {
        if (p == null || type == null) return;
        PulsarTelemetryClient c = client;
        if (c != null) {
            // Works on a copy, so the caller's map is never modified by the added tags.
            Map<String, String> ex = extra == null ? new HashMap<>() : new HashMap<>(extra);
            UUID id = p.getUniqueId();
            Long until = externalMotionUntil.get(id);
            // An expired window is ignored here, not removed.
            if (until != null && until > System.currentTimeMillis()) {
                ex.put("externalMotion", "1");
                ex.put("externalMotionReason", externalMotionReason.getOrDefault(id, ""));
            }
            c.send(p, type, ex, currentRemoteMlServerId());
        }
        // Cleanup runs even when no client exists, so the per-player maps do not keep entries for
        // players who left.
        if ("quit".equals(type)) {
            UUID id = p.getUniqueId();
            externalMotionUntil.remove(id);
            externalMotionReason.remove(id);
            lastMoveSent.remove(id);
            lastMovePacketSent.remove(id);
        }
    }

    Map<String, String> telemetryMap(String... keyValues) {
        Map<String, String> m = new HashMap<>();
        // Reads pairs; a trailing key without a value is dropped, and a null array gives an empty
        // map.
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** Events of this player carry externalMotion=1 and the reason until the window ends. */
    void markTelemetryExternalMotion(Player p, long windowMs, String reason) {
        if (p == null || windowMs <= 0L) return;
        UUID id = p.getUniqueId();
        // merge keeps the later end time, so an open window ending 500 ms from now is not
        // shortened by a new 200 ms mark. The reason, however, is always overwritten.
        externalMotionUntil.merge(id, System.currentTimeMillis() + windowMs, Math::max);
        externalMotionReason.put(id, reason == null ? "" : reason);
    }

    void sendTelemetryMove(Player p) {
        // At most one move event per player every 250 ms; due() records the time only when it lets
        // the send through.
        if (p == null || client == null || !due(lastMoveSent, p.getUniqueId(), 250L)) return;
        sendTelemetry(p, "move");
    }

    /** Non-movement client packets (swing, use entity, ...); movement goes through sendTelemetryMovePacket. */
    void sendTelemetryPacket(Player p, PacketType type, PacketSnapshot snap) {
        if (p == null || type == null || client == null || MOVE_PACKETS.contains(type.name())) return;
        Map<String, String> ex = telemetryMap("packet", type.name());
        if (snap != null && snap.entityId >= 0) ex.put("entityId", String.valueOf(snap.entityId));
        if (snap != null && snap.useEntityAction != null) ex.put("action", String.valueOf(snap.useEntityAction));
        sendTelemetry(p, "packet", ex);
    }

    void sendTelemetryMovePacket(Player p, PacketSnapshot snap) {
        // Throttled to one every 100 ms per player. Snapshots without a position return before
        // due() is called, so they never use up the throttle slot.
        if (p == null || snap == null || !snap.hasPos || client == null || !due(lastMovePacketSent, p.getUniqueId(), 100L)) return;
        Map<String, String> ex = telemetryMap("packetX", String.valueOf(snap.x), "packetY", String.valueOf(snap.y),
                "packetZ", String.valueOf(snap.z), "onGround", snap.onGround ? "1" : "0");
        if (snap.hasRot) {
            ex.put("packetYaw", String.valueOf(snap.yaw));
            ex.put("packetPitch", String.valueOf(snap.pitch));
        }
        sendTelemetry(p, "move_packet", ex);
    }

    /* Helpers */
    static boolean due(Map<UUID, Long> last, UUID id, long minGapMs) {
        long now = System.currentTimeMillis();
        Long prev = last.get(id);
        // A rejected call leaves the stored time unchanged, so frequent calls cannot keep pushing
        // the window forward.
        if (prev != null && now - prev < minGapMs) return false;
        last.put(id, now);
        return true;
    }

    static double d(Map<String, Object> m, String k, double def) {
        Object o = m.get(k);
        // Anything stored under the key that is not a Double, including a missing key, yields the
        // default.
        return o instanceof Double ? (Double) o : def;
    }

    static double clamp01(double v) {
        // NaN and infinities become 0; other values are clamped to the range, so 1.3 becomes 1.0
        // and -0.2 becomes 0.0.
        return Double.isFinite(v) ? Math.max(0.0, Math.min(1.0, v)) : 0.0;
    }

    static String num(Double v) {
        if (v == null || !Double.isFinite(v)) return "0";
        // Locale.ROOT keeps the dot as the decimal separator whatever the server locale, so the
        // numbers are valid JSON.
        return String.format(Locale.ROOT, "%.5f", v);
    }

    static String fmt(double v) {
        // Two-decimal, locale-independent formatting, used only for trace lines and decision
        // messages.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
