/*
 * Streams per-player telemetry events from a Bukkit server to a remote service over a framed TCP
 * protocol, and separately runs blocking prediction requests over a second socket. Callers queue
 * events through send into a bounded queue; a daemon worker drains it, writing EVENT frames, or
 * HEARTBEAT frames when idle. Each new event socket gets its own reader thread that passes ALERT
 * and STATE_UPDATE frames to the plugin on the main server thread. Prediction calls are serialized
 * by predictLock and rotate between hosts with a 30-second backoff per host. Every frame is MAGIC,
 * version, type, length and payload; with secure on, frames travel over TLS and end in a timestamp
 * and an HMAC-SHA256 signature. start must run before send has any effect, and close stops both
 * threads and both sockets.
 */
package pulsar.pulsar.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import pulsar.pulsar.PulsarAC;

/**
 * Telemetry transport for PulsarAC.
 *
 * The client keeps one outbound event socket for telemetry plus one separate
 * request/response socket for TCP prediction.
 */
public final class PulsarTelemetryClient implements Closeable {

    /**
     * Four-byte prefix of every frame; both readers reject a frame whose first four bytes differ.
     */
    public static final byte[] MAGIC = new byte[]{'P', 'T', 'C', 'P'};
    /**
     * Plaintext protocol version; secure frames carry SECURE_VERSION instead, and each reader
     * rejects the other's version.
     */
    public static final int VERSION = 1;

    /**
     * Frame types this client writes.
     */
    public static final int TYPE_HELLO = 1;
    public static final int TYPE_EVENT = 2;
    public static final int TYPE_HEARTBEAT = 4;
    public static final int TYPE_PREDICT_BATCH = 5;

    /**
     * Frame types this client reads and acts on; any other inbound type is ignored.
     */
    public static final int TYPE_ALERT = 101;
    public static final int TYPE_PREDICT_RESPONSE = 102;
    public static final int TYPE_STATE_UPDATE = 103;

    /**
     * Queue capacity; when the queue is full, send discards the oldest event to make room.
     */
    public static final int MAX_QUEUE = 512;
    /**
     * Checked only when a one-second poll comes back empty, so the actual idle gap before a
     * heartbeat can reach about sixteen seconds.
     */
    public static final long HEARTBEAT_INTERVAL_MS = 15_000L;
    public static final byte[] EMPTY = new byte[0];

    public final PulsarAC plugin;
    public final String primaryHost;
    public final String fallbackHost;
    public final int port;
    /**
     * Sent as the HELLO payload on every new event or prediction connection.
     */
    public volatile String serverIdHint = "";

    /**
     * Written by caller threads in send and drained by the worker in runLoop.
     */
    public final LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<>(MAX_QUEUE);
    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Replaced by ensureConnected and nulled by closeSocket, which both the worker and the reader
     * thread call; volatile so each thread sees the other's changes.
     */
    public volatile Socket socket;
    public volatile DataOutputStream out;
    public Thread worker;
    public Thread reader;

    // Prediction has its own TCP socket, separate from the telemetry event stream.
    public final Object predictLock = new Object();
    /**
     * Written by ensurePredictConnected and cleared by closePredictSocket.
     */
    public volatile Socket predictSocket;
    public volatile DataOutputStream predictOut;
    public volatile DataInputStream predictIn;
    /**
     * Host of the open prediction socket; predictBatchJson tries it first on the next call.
     */
    public volatile String predictHost;
    /**
     * Epoch milliseconds until which each configured host is skipped; 0 means no backoff.
     */
    public volatile long primaryPredictBackoffUntilMs = 0L;
    public volatile long fallbackPredictBackoffUntilMs = 0L;

    public PulsarTelemetryClient(PulsarAC plugin, String primaryHost, String fallbackHost, int port) {
        this.plugin = plugin;
        this.primaryHost = primaryHost;
        this.fallbackHost = fallbackHost;
        this.port = port;
    }

    public void start() {
        // compareAndSet stops a second call from starting a second worker while running; after
        // close, start creates a new worker.
        if (!running.compareAndSet(false, true)) return;
        worker = new Thread(this::runLoop, "PulsarAC-TCP-Telemetry");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void close() {
        // running is cleared first so both loops exit at their next check; closing the sockets
        // makes blocked reads fail, and the interrupts wake the worker's poll or sleep.
        running.set(false);
        closeSocket();
        closePredictSocket();
        if (worker != null) worker.interrupt();
        if (reader != null) reader.interrupt();
    }

    public void send(Player player, String type, Map<String, String> extra, String serverId) {
        // Events are dropped without error before start, after close, or when player or type is
        // null.
        if (!running.get() || player == null || type == null) return;
        // The snapshot is built on the calling thread, and Event.from copies extra, so later
        // changes to the caller's map are not sent.
        Event event = Event.from(player, type, extra == null ? Collections.emptyMap() : extra, serverId);
        if (!queue.offer(event)) {
            queue.poll();
            queue.offer(event);
        }
    }


    /**
     * Sends a prediction batch over TCP and returns the server response JSON string.
     */
    public String predictBatchJson(String requestJson, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // A null request is sent as the two-byte body {}.
        byte[] payload = requestJson == null ? "{}".getBytes(StandardCharsets.UTF_8) : requestJson.getBytes(StandardCharsets.UTF_8);
        // Holding the lock over the whole send-and-receive exchange keeps one caller on the
        // prediction socket at a time, so each response is matched to its request by order.
        synchronized (predictLock) {
            IOException last = null;
            String preferred = predictHost;
            for (String host : predictHosts(preferred)) {
                if (host == null || host.trim().isEmpty()) continue;
                // Two attempts per host: the first failure may be a stale cached socket, so it is
                // closed and rebuilt, and only a second failure puts the host into backoff.
                // Example: primary fails twice, primary is skipped for 30 s, and fallback is tried
                // next.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        ensurePredictConnected(host, connectTimeoutMs, readTimeoutMs);
                        sendFrame(predictOut, TYPE_PREDICT_BATCH, payload);
                        Frame response = recvFrame(predictIn);
                        // Each recvFrame is bounded by the socket read timeout; frames other than
                        // ALERT, STATE_UPDATE and PREDICT_RESPONSE are read and discarded.
                        while (response.type != TYPE_PREDICT_RESPONSE) {
                            // Alert and state pushes may arrive on the same socket. Handle them,
                            // but only PREDICT_RESPONSE is consumed by this caller.
                            if (response.type == TYPE_ALERT) {
                                try { decodeAlert(response.payload); } catch (Throwable ignored) {}
                            }
                            if (response.type == TYPE_STATE_UPDATE) {
                                try { decodeStateUpdate(response.payload); } catch (Throwable ignored) {}
                            }
                            response = recvFrame(predictIn);
                        }
                        // Remembered so the next call tries this host first.
                        predictHost = host;
                        return new String(response.payload, StandardCharsets.UTF_8);
                    } catch (IOException ex) {
                        last = ex;
                        closePredictSocket();
                        if (attempt != 0) markPredictHostFailed(host);
                    }
                }
            }
            // The last connection or I/O error is rethrown; the generic message appears only when
            // every candidate host was null or blank.
            if (last != null) throw last;
            throw new IOException("no tcp prediction host");
        }
    }

    /**
     * Candidate order is preferred, then primary, then fallback, with hosts in backoff left out;
     * LinkedHashSet drops repeats and keeps the first position. Example: preferred equals fallback
     * and primary is healthy, giving [fallback, primary]. A null configured host can be added
     * here, and predictBatchJson skips it.
     */
    public Iterable<String> predictHosts(String preferred) {
        long now = System.currentTimeMillis();
        Set<String> hosts = new LinkedHashSet<>();
        if (preferred != null && !preferred.trim().isEmpty() && !isPredictHostInBackoff(preferred, now)) hosts.add(preferred);
        if (!isPredictHostInBackoff(primaryHost, now)) hosts.add(primaryHost);
        if (!isPredictHostInBackoff(fallbackHost, now)) hosts.add(fallbackHost);
        // When every host is backed off, fallback and then primary are tried anyway, so the list
        // is empty only if both are null or blank.
        if (hosts.isEmpty()) {
            if (fallbackHost != null && !fallbackHost.trim().isEmpty()) hosts.add(fallbackHost);
            if (primaryHost != null && !primaryHost.trim().isEmpty()) hosts.add(primaryHost);
        }
        return hosts;
    }

    /**
     * Only the configured primary and fallback hosts have backoff; any other name is never in
     * backoff. If both names are equal, the primary timestamp decides.
     */
    public boolean isPredictHostInBackoff(String host, long nowMs) {
        if (host == null) return false;
        if (host.equals(primaryHost)) return nowMs < primaryPredictBackoffUntilMs;
        if (host.equals(fallbackHost)) return nowMs < fallbackPredictBackoffUntilMs;
        return false;
    }

    /**
     * Sets a 30-second window from now; if primary and fallback are equal, both timestamps are
     * set.
     */
    public void markPredictHostFailed(String host) {
        long until = System.currentTimeMillis() + 30_000L;
        if (host != null && host.equals(primaryHost)) primaryPredictBackoffUntilMs = until;
        if (host != null && host.equals(fallbackHost)) fallbackPredictBackoffUntilMs = until;
    }

    /**
     * The cached socket is reused only when it is open, was made for the same host and both
     * streams exist; its read timeout is reset because each caller may pass a different value.
     */
    public void ensurePredictConnected(String host, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        Socket current = predictSocket;
        if (current != null && current.isConnected() && !current.isClosed() && host != null && host.equals(predictHost) && predictOut != null && predictIn != null) {
            try { current.setSoTimeout(Math.max(750, readTimeoutMs)); } catch (Throwable ignored) {}
            return;
        }
        closePredictSocket();
        // In secure mode secureConnect has already connected to secureHost and securePort,
        // ignoring host; plaintext connects here. Timeouts are floored, for example 1000 ms
        // connect becomes 4000 ms and 200 ms read becomes 750 ms.
        Socket s = secure ? secureConnect(connectTimeoutMs) : new Socket();
        s.setTcpNoDelay(true);
        s.setKeepAlive(true);
        if (!secure) s.connect(new InetSocketAddress(host, port), Math.max(4000, connectTimeoutMs));
        s.setSoTimeout(Math.max(750, readTimeoutMs));
        predictSocket = s;
        predictOut = new DataOutputStream(s.getOutputStream());
        predictIn = new DataInputStream(s.getInputStream());
        predictHost = host;
        // HELLO is the first frame on every new prediction connection; a failure here reaches
        // predictBatchJson's retry as an IOException.
        sendFrame(predictOut, TYPE_HELLO, helloPayload());
    }

    /**
     * UTF-8 bytes of serverIdHint; an unset hint gives a zero-length HELLO payload.
     */
    public byte[] helloPayload() {
        String sid = this.serverIdHint;
        if (sid == null) sid = "";
        return sid.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Worker body: each pass makes sure a socket exists, then waits up to one second for an event.
     * If connecting throws, the outer catch sleeps one second before the next try, and queued
     * events wait.
     */
    public void runLoop() {
        long lastWriteMs = System.currentTimeMillis();
        while (running.get()) {
            try {
                ensureConnected();
                Event event = queue.poll(1, TimeUnit.SECONDS);
                // The volatile field is read once because the reader thread may null it at any
                // moment through closeSocket.
                DataOutputStream current = out;
                if (current == null) {
                    // With no stream, the event goes back at the tail of the queue, so it is sent
                    // after events queued meanwhile.
                    if (event != null) queue.offer(event);
                    sleep(300L);
                    continue;
                }
                if (event == null) {
                    // Heartbeats go out only after 15 s with no successful write; sending an event
                    // also resets lastWriteMs.
                    if (System.currentTimeMillis() - lastWriteMs >= HEARTBEAT_INTERVAL_MS) {
                        sendFrame(current, TYPE_HEARTBEAT, EMPTY);
                        lastWriteMs = System.currentTimeMillis();
                    }
                    continue;
                }
                try {
                    sendFrame(current, TYPE_EVENT, encodeEvent(event));
                    lastWriteMs = System.currentTimeMillis();
                } catch (IOException writeEx) {
                    closeSocket();
                    ensureConnected();
                    DataOutputStream retry = out;
                    if (retry != null) {
                        sendFrame(retry, TYPE_EVENT, encodeEvent(event));
                        lastWriteMs = System.currentTimeMillis();
                    } else {
                        queue.offer(event);
                        throw writeEx;
                    }
                }
            } catch (Throwable ex) {
                // Any error, checked or not, drops the event connection, and the one-second sleep
                // limits reconnects to about one per second.
                closeSocket();
                sleep(1000L);
            }
        }
    }

    /**
     * Socket.isConnected stays true after the peer goes away and isClosed reflects only a local
     * close, so a dead link is noticed only by a failed write or by the reader closing it.
     */
    public void ensureConnected() throws IOException {
        Socket current = socket;
        if (current != null && current.isConnected() && !current.isClosed()) {
            return;
        }
        IOException last = null;
        // Primary is always tried before fallback here; unlike prediction, the event path keeps no
        // backoff.
        String[] hosts = new String[]{primaryHost, fallbackHost};
        for (String host : hosts) {
            if (host == null || host.trim().isEmpty()) continue;
            try {
                // In secure mode both passes connect to the same secureHost, and the 2500 ms
                // timeout is raised to 4000 ms; plaintext uses 2500 ms and sets no read timeout,
                // so the reader can block indefinitely.
                Socket s = secure ? secureConnect(2500) : new Socket();
                s.setTcpNoDelay(true);
                s.setKeepAlive(true);
                if (!secure) s.connect(new InetSocketAddress(host, port), 2500);
                DataOutputStream dos = new DataOutputStream(s.getOutputStream());
                // Fields are published before HELLO so that closeSocket in the catch clears them
                // if the HELLO write fails.
                socket = s;
                out = dos;
                sendFrame(dos, TYPE_HELLO, helloPayload());
                // The reader starts only after HELLO was written.
                startReader(s);
                return;
            } catch (IOException ex) {
                last = ex;
                closeSocket();
            }
        }
        if (last != null) throw last;
        throw new IOException("no telemetry host");
    }

    /**
     * Interrupting the previous reader does not break its blocking socket read; that thread ends
     * when its own socket read fails.
     */
    public void startReader(Socket s) {
        if (reader != null) reader.interrupt();
        reader = new Thread(() -> readLoop(s), "PulsarAC-TCP-Telemetry-Reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * One reader per event socket; ALERT and STATE_UPDATE frames are decoded and other types
     * ignored. End of stream, a bad frame or a decode error closes the event socket, and the
     * worker reconnects on its next pass.
     */
    public void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (running.get() && !s.isClosed()) {
                Frame frame = recvFrame(in);
                if (frame.type == TYPE_ALERT) {
                    decodeAlert(frame.payload);
                } else if (frame.type == TYPE_STATE_UPDATE) {
                    decodeStateUpdate(frame.payload);
                }
            }
        } catch (Throwable ignored) {
            closeSocket();
        }
    }

    /**
     * Header is four magic bytes, unsigned version, unsigned type and a big-endian int length,
     * checked against 0..1,048,576 before the buffer is allocated. Example: PTCP 01 02 00 00 00 05
     * followed by five bytes gives an EVENT frame with a five-byte payload.
     */
    public static Frame readFrame(DataInputStream in) throws IOException {
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2] || magic[3] != MAGIC[3]) {
            throw new IOException("bad telemetry magic");
        }
        int version = in.readUnsignedByte();
        int type = in.readUnsignedByte();
        int length = in.readInt();
        if (version != VERSION || length < 0 || length > 1_048_576) {
            throw new IOException("bad telemetry frame");
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Frame(type, payload);
    }

    @SuppressWarnings("deprecation")
    public void decodeAlert(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        String kind = readString(in);
        String player = readString(in);
        double score = in.readDouble();
        String message = readString(in);
        int count = Math.max(0, Math.min(64, in.readInt()));
        Map<String, String> details = new HashMap<>();
        for (int i = 0; i < count; i++) {
            details.put(readString(in), readString(in));
        }
        Bukkit.getScheduler().runTask(plugin, () -> plugin.handleTelemetryAlert(kind, player, score, message, details));
    }

    /**
     * Fields are parsed on the network thread, and the plugin fields are assigned on the main
     * server thread. Each field is written only when non-blank, so a partial update keeps the
     * other values. availableModels is read first and models only if that list is empty, and the
     * one list is stored in both plugin fields.
     */
    public void decodeStateUpdate(byte[] payload) {
        String json = new String(payload == null ? EMPTY : payload, StandardCharsets.UTF_8);
        String rank = PulsarAC.jsonField(json, "rank");
        List<String> allowed = jsonArrayField(json, "availableModels");
        if (allowed.isEmpty()) allowed = jsonArrayField(json, "models");
        final List<String> allowedFinal = allowed;
        String serverId = PulsarAC.jsonField(json, "serverId");
        String bindStatus = PulsarAC.jsonField(json, "bindStatus");
        String serverName = PulsarAC.jsonField(json, "serverName");
        String activeModel = PulsarAC.jsonField(json, "activeModel");
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (rank != null && !rank.trim().isEmpty()) plugin.accountRank = rank.trim();
            if (!allowedFinal.isEmpty()) {
                plugin.availableModels = allowedFinal;
                plugin.rankModels = allowedFinal;
            }
            if (serverId != null && !serverId.trim().isEmpty()) plugin.remoteAssignedServerId = serverId.trim();
            if (serverName != null && !serverName.trim().isEmpty()) plugin.boundServerName = serverName.trim();
            if (activeModel != null && !activeModel.trim().isEmpty()) {
                try { plugin.getConfig().set("remoteActiveModel", activeModel.trim()); } catch (Throwable ignored) {}
            }
            // Any case of approved is stored as lowercase approved and sets bindApproved; other
            // non-blank statuses are stored trimmed and leave bindApproved unchanged.
            if ("approved".equalsIgnoreCase(bindStatus)) {
                plugin.bindStatus = "approved";
                plugin.bindApproved = true;
            } else if (bindStatus != null && !bindStatus.trim().isEmpty()) {
                plugin.bindStatus = bindStatus.trim();
            }
        });
    }

    /**
     * A plain text scan rather than a JSON parser: it takes the first occurrence of the quoted
     * key, the next colon, the next '[' and the first ']' after it, then collects the quoted
     * strings between them. Unquoted values are ignored, values are trimmed and blank ones
     * skipped. Example: {"models":["a", " b c ",""]} gives [a, b c].
     */
    public static List<String> jsonArrayField(String json, String key) {
        List<String> out = new ArrayList<>();
        if (json == null || key == null) return out;
        String needle = "\"" + key + "\"";
        int p = json.indexOf(needle);
        if (p < 0) return out;
        int colon = json.indexOf(':', p + needle.length());
        if (colon < 0) return out;
        int start = json.indexOf('[', colon + 1);
        if (start < 0) return out;
        int end = json.indexOf(']', start + 1);
        if (end < 0) return out;
        String body = json.substring(start + 1, end);
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean escape = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // A backslash makes the next character literal, so \" keeps a quote inside a value and
            // \n becomes n.
            if (escape) {
                cur.append(c);
                escape = false;
                continue;
            }
            if (c == '\\') {
                escape = true;
                continue;
            }
            if (c == '"') {
                if (quoted) {
                    String v = cur.toString().trim();
                    if (!v.isEmpty()) out.add(v);
                    cur.setLength(0);
                }
                quoted = !quoted;
                continue;
            }
            if (quoted) cur.append(c);
        }
        return out;
    }

    /**
     * Layout: long time, six strings (serverId, type, uuid, player, ip, world), six doubles, ping
     * and online ints, then a count and key/value string pairs.
     */
    public static byte[] encodeEvent(Event event) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(baos);
        out.writeLong(event.timeMs);
        writeString(out, event.serverId);
        writeString(out, event.type);
        writeString(out, event.uuid);
        writeString(out, event.player);
        writeString(out, event.ip);
        writeString(out, event.world);
        out.writeDouble(event.x);
        out.writeDouble(event.y);
        out.writeDouble(event.z);
        out.writeDouble(event.yaw);
        out.writeDouble(event.pitch);
        out.writeDouble(event.bodyYaw);
        out.writeInt(event.ping);
        out.writeInt(event.online);
        // The count is capped at 32 here and in the loop below so the header matches the pairs
        // written; with more than 32 entries, HashMap iteration order decides which are sent.
        out.writeInt(Math.min(32, event.extra.size()));
        int written = 0;
        for (Map.Entry<String, String> entry : event.extra.entrySet()) {
            if (written++ >= 32) break;
            writeString(out, entry.getKey());
            writeString(out, entry.getValue());
        }
        out.flush();
        return baos.toByteArray();
    }

    /**
     * Locking on the stream stops two threads from interleaving frame bytes; a null payload is
     * sent as length 0, and every frame is flushed.
     */
    public static void writeFrame(DataOutputStream out, int type, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(MAGIC);
            out.writeByte(VERSION);
            out.writeByte(type);
            out.writeInt(payload == null ? 0 : payload.length);
            if (payload != null && payload.length > 0) out.write(payload);
            out.flush();
        }
    }

    // ============================================================
    // Secure (TLS) framing, off by default.
    //
    // Layout (inside TLS): MAGIC, version=2, type, length, payload[length],
    // ts(int64, ms), sig(32) where sig = HMAC_SHA256(secret, MAGIC, version,
    // type, length, ts, payload).
    //
    // When `secure` is false, everything uses writeFrame/readFrame.
    // ============================================================
    public static final int SECURE_VERSION = 2;
    /**
     * Read on every frame and every connect, so both ends must use the same framing.
     */
    public volatile boolean secure = false;
    /**
     * HMAC key, used as its UTF-8 bytes.
     */
    public volatile String secret = "";
    /**
     * In secure mode every event and prediction connection goes to this host and port instead of
     * primaryHost, fallbackHost and port.
     */
    public volatile String secureHost = "telemetry-host.example";
    public volatile int securePort = 25605;

    /** HMAC_SHA256 over the frame header, ts and payload, keyed by the shared secret. */
    private byte[] sign(int type, byte[] payload, long ts) {
        // The signed bytes put ts before the payload while the wire puts it after, so recvFrame
        // rebuilds this exact order to verify. A new Mac per call keeps threads from sharing
        // state, and crypto errors are rethrown unchecked.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            byte[] pl = payload == null ? EMPTY : payload;
            d.write(MAGIC); d.writeByte(SECURE_VERSION); d.writeByte(type); d.writeInt(pl.length);
            d.writeLong(ts); if (pl.length > 0) d.write(pl); d.flush();
            return mac.doFinal(b.toByteArray());
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Open a TLS socket to the secure host (system trust store). */
    private Socket secureConnect(int connectTimeoutMs) throws IOException {
        // The connect timeout is floored at 4000 ms; the HTTPS identification algorithm makes the
        // certificate match secureHost, SNI carries that name, and the explicit handshake makes
        // TLS errors surface here as connect errors.
        try {
            SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket s = (SSLSocket) f.createSocket();
            s.setTcpNoDelay(true); s.setKeepAlive(true);
            s.connect(new InetSocketAddress(secureHost, securePort), Math.max(4000, connectTimeoutMs));
            SSLParameters p = s.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS");
            p.setServerNames(Collections.singletonList(new SNIHostName(secureHost)));
            s.setSSLParameters(p);
            s.startHandshake();
            return s;
        } catch (IOException io) { throw io; }
        catch (Exception e) { throw new IOException("secure connect failed: " + e.getMessage(), e); }
    }

    /** Write a frame: signed iff secure, otherwise the plaintext writeFrame. */
    public void sendFrame(DataOutputStream out, int type, byte[] payload) throws IOException {
        // Secure layout: header with version 2, payload, an 8-byte ts, then the 32-byte signature,
        // written under the stream lock so header, body and signature stay together.
        if (!secure) { writeFrame(out, type, payload); return; }
        synchronized (out) {
            long ts = System.currentTimeMillis();
            byte[] pl = payload == null ? EMPTY : payload;
            out.write(MAGIC); out.writeByte(SECURE_VERSION); out.writeByte(type); out.writeInt(pl.length);
            if (pl.length > 0) out.write(pl);
            out.writeLong(ts);
            out.write(sign(type, pl, ts));
            out.flush();
        }
    }

    /** Read a frame: verified iff secure, otherwise the plaintext readFrame. */
    public Frame recvFrame(DataInputStream in) throws IOException {
        // Mirrors sendFrame: the signature is recomputed from the received fields with the local
        // secret and compared with MessageDigest.isEqual, whose time does not depend on where the
        // bytes differ.
        if (!secure) { return readFrame(in); }
        byte[] magic = new byte[4]; in.readFully(magic);
        if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2] || magic[3] != MAGIC[3])
            throw new IOException("bad telemetry magic");
        int version = in.readUnsignedByte();
        int type = in.readUnsignedByte();
        int length = in.readInt();
        if (version != SECURE_VERSION || length < 0 || length > 1_048_576) throw new IOException("bad secure frame");
        byte[] payload = new byte[length]; in.readFully(payload);
        long ts = in.readLong();
        byte[] rsig = new byte[32]; in.readFully(rsig);
        if (!MessageDigest.isEqual(sign(type, payload, ts), rsig)) throw new IOException("bad response signature");
        return new Frame(type, payload);
    }

    /**
     * Int length prefix, then at most 512 bytes; the cut counts bytes, so a multibyte UTF-8
     * character at the limit can be split. Null is sent as an empty string.
     */
    public static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] data = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        int len = Math.min(data.length, 512);
        out.writeInt(len);
        out.write(data, 0, len);
    }

    /**
     * Accepts lengths 0..262,144 and throws on anything else before allocating.
     */
    public static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 262_144) throw new IOException("bad string length");
        byte[] data = new byte[len];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Fields are cleared before the close so other threads see null and reconnect; closing also
     * ends any blocked reader, and a second call finds nothing to close.
     */
    public void closeSocket() {
        out = null;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Clearing predictHost also stops ensurePredictConnected from reusing the closed socket.
     */
    public void closePredictSocket() {
        predictOut = null;
        predictIn = null;
        predictHost = null;
        Socket s = predictSocket;
        predictSocket = null;
        if (s != null) {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    public static void sleep(long ms) {
        // The interrupt status is restored instead of thrown, so callers keep looping until
        // running is cleared.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    public static final class Frame {
        final int type;
        final byte[] payload;
        /**
         * payload is never null, so handlers can decode it without a null check.
         */
        Frame(int type, byte[] payload) { this.type = type; this.payload = payload == null ? new byte[0] : payload; }
    }

    /**
     * Immutable snapshot of one player's state, built by from and serialized by encodeEvent.
     */
    public static final class Event {
        final long timeMs;
        final String serverId;
        final String type;
        final String uuid;
        final String player;
        final String ip;
        final String world;
        final double x;
        final double y;
        final double z;
        final double yaw;
        final double pitch;
        final double bodyYaw;
        final int ping;
        final int online;
        final Map<String, String> extra;

        private Event(long timeMs, String serverId, String type, String uuid, String player, String ip, String world,
                      double x, double y, double z, double yaw, double pitch, double bodyYaw, int ping, int online,
                      Map<String, String> extra) {
            this.timeMs = timeMs;
            this.serverId = serverId;
            this.type = type;
            this.uuid = uuid;
            this.player = player;
            this.ip = ip;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.bodyYaw = bodyYaw;
            this.ping = ping;
            this.online = online;
            this.extra = extra;
        }

        /**
         * Parseable packetX, packetY, packetZ, packetYaw and packetPitch entries override the
         * location values; bodyYaw uses the same packetYaw key and location yaw as yaw. ip, ping
         * and online fall back to empty or 0 when their calls throw.
         */
        static Event from(Player player, String type, Map<String, String> extra, String serverId) {
            Location loc = player.getLocation();
            Map<String, String> eventExtra = new HashMap<>(extra);
            String ip = "";
            try {
                if (player.getAddress() != null && player.getAddress().getAddress() != null)
                    ip = player.getAddress().getAddress().getHostAddress();
            } catch (Throwable ignored) {}
            int ping = 0;
            try { ping = player.getPing(); } catch (Throwable ignored) {}
            int online = 0;
            try { online = Bukkit.getOnlinePlayers().size(); } catch (Throwable ignored) {}
            UUID id = player.getUniqueId();
            double baseX = loc == null ? 0.0 : loc.getX();
            double baseY = loc == null ? 0.0 : loc.getY();
            double baseZ = loc == null ? 0.0 : loc.getZ();
            double baseYaw = loc == null ? 0.0 : loc.getYaw();
            double basePitch = loc == null ? 0.0 : loc.getPitch();
            return new Event(System.currentTimeMillis(), serverId, type, id == null ? "" : id.toString(), player.getName(), ip,
                    loc == null || loc.getWorld() == null ? "" : loc.getWorld().getName(),
                    doubleExtra(eventExtra, "packetX", baseX),
                    doubleExtra(eventExtra, "packetY", baseY),
                    doubleExtra(eventExtra, "packetZ", baseZ),
                    doubleExtra(eventExtra, "packetYaw", baseYaw),
                    doubleExtra(eventExtra, "packetPitch", basePitch),
                    doubleExtra(eventExtra, "packetYaw", baseYaw), ping, online, eventExtra);
        }

        /**
         * Blank, unparseable, NaN or infinite values give the fallback. Example: "12.5" gives
         * 12.5, while "abc" or "NaN" gives the location value.
         */
        private static double doubleExtra(Map<String, String> extra, String key, double fallback) {
            try {
                if (extra == null || key == null) return fallback;
                String raw = extra.get(key);
                if (raw == null || raw.trim().isEmpty()) return fallback;
                double value = Double.parseDouble(raw.trim());
                return Double.isNaN(value) || Double.isInfinite(value) ? fallback : value;
            } catch (Throwable ignored) {
                return fallback;
            }
        }
    }
}
