// Stand-in for the remote model/telemetry server that PulsarTelemetryClient talks to over PTCP frames (test host).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModelServer implements Closeable {
    static final int HELLO = 1, EVENT = 2, PREDICT_BATCH = 5, ALERT = 101, PREDICT_RESPONSE = 102, STATE_UPDATE = 103;
    static final Pattern HIT = Pattern.compile("\\{\"id\":(\\d+),\"player\":\"([^\"]*)\".*?\"f\":\\{([^}]*)\\}");

    public record Event(String serverId, String type, String uuid, String player, String world,
                        double x, double y, double z, double yaw, double pitch, int ping, int online, Map<String, String> extra) {}

    final String rank;
    final List<String> models;
    final String serverId;
    final ServerSocket server;
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final Map<String, Integer> fails = new ConcurrentHashMap<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<String> hellos = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String activeModel;
    /** A player's verdict carries punish=true from this many detections on. */
    public volatile int punishAfter = 3;

    public ModelServer(String rank, List<String> models, String serverId) throws IOException {
        this.rank = rank;
        this.models = List.copyOf(models);
        this.serverId = serverId;
        this.activeModel = models.isEmpty() ? "" : models.get(0);
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "ModelServer-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public List<Event> events(String type) {
        List<Event> out = new ArrayList<>();
        for (Event e : events) if (e.type().equals(type)) out.add(e);
        return out;
    }

    /** Pushes an ALERT frame on every telemetry (non-prediction) connection. */
    public void pushAlert(String kind, String player, double score, String message, Map<String, String> details) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        str(d, kind);
        str(d, player);
        d.writeDouble(score);
        str(d, message);
        d.writeInt(details.size());
        for (Map.Entry<String, String> e : details.entrySet()) {
            str(d, e.getKey());
            str(d, e.getValue());
        }
        for (Conn c : conns) if (!c.predict) c.send(ALERT, b.toByteArray());
    }

    @Override
    public void close() {
        try { server.close(); } catch (IOException ignored) {}
        for (Conn c : conns) c.close();
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                Thread t = new Thread(c::run, "ModelServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    String stateJson() {
        String list = models.isEmpty() ? "" : "\"" + String.join("\",\"", models) + "\"";
        return "{\"rank\":\"" + rank + "\",\"models\":[" + list + "],\"serverId\":\"" + serverId + "\"}";
    }

    /** One result per hit: reach probability from `reach`, killaura from the aim features. */
    String predict(String req) {
        requests.add(req);
        Matcher mm = Pattern.compile("\"model\":\"([^\"]+)\"").matcher(req);
        if (mm.find() && models.contains(mm.group(1))) activeModel = mm.group(1);
        StringBuilder sb = new StringBuilder("{\"activeModel\":\"" + activeModel + "\",\"results\":[");
        Matcher m = HIT.matcher(req);
        for (int n = 0; m.find(); n++) {
            String f = m.group(3);
            double reach = num(f, "reach"), aim = num(f, "aimAngleDeg"), snaps = num(f, "aimSnaps1s");
            double pr = reach > 3.1 ? Math.min(0.99, 0.85 + (reach - 3.1) * 0.1) : Math.max(0.01, reach / 3.1 * 0.3);
            double pk = aim > 60.0 ? Math.min(0.99, 0.85 + (aim - 60.0) / 120.0 * 0.14) : Math.min(0.5, aim / 60.0 * 0.3 + snaps * 0.05);
            double heat = Math.max(pr, pk);
            boolean detect = heat >= 0.8 && num(f, "_warmup") < 0.5;
            int k = detect ? fails.merge(m.group(2), 1, Integer::sum) : fails.getOrDefault(m.group(2), 0);
            if (n > 0) sb.append(',');
            sb.append(String.format(Locale.ROOT,
                    "{\"id\":%s,\"reach\":%.4f,\"killaura\":%.4f,\"heat\":%.4f,\"index\":%.4f,\"detect\":%b,\"type\":\"%s\",\"fails\":%d,\"punish\":%b}",
                    m.group(1), pr, pk, heat, heat, detect, pr >= pk ? "reach" : "killaura", k, detect && k >= punishAfter));
        }
        return sb.append("]}").toString();
    }

    static double num(String flat, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":(-?[0-9.]+)").matcher(flat);
        return m.find() ? Double.parseDouble(m.group(1)) : 0.0;
    }

    static void str(DataOutputStream d, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        d.writeInt(b.length);
        d.write(b);
    }

    static String str(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static Event decodeEvent(byte[] p) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
        in.readLong();
        String sid = str(in), type = str(in), uuid = str(in), player = str(in);
        str(in);
        String world = str(in);
        double x = in.readDouble(), y = in.readDouble(), z = in.readDouble(), yaw = in.readDouble(), pitch = in.readDouble();
        in.readDouble();
        int ping = in.readInt(), online = in.readInt(), n = in.readInt();
        Map<String, String> extra = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) extra.put(str(in), str(in));
        return new Event(sid, type, uuid, player, world, x, y, z, yaw, pitch, ping, online, extra);
    }

    final class Conn {
        final Socket s;
        final DataOutputStream out;
        volatile boolean predict;

        Conn(Socket s) throws IOException {
            this.s = s;
            this.out = new DataOutputStream(s.getOutputStream());
        }

        void run() {
            try (DataInputStream in = new DataInputStream(s.getInputStream())) {
                while (true) {
                    byte[] magic = new byte[4];
                    in.readFully(magic);
                    if (!"PTCP".equals(new String(magic, StandardCharsets.US_ASCII)) || in.readUnsignedByte() != 1) break;
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    if (type == HELLO) {
                        hellos.add(new String(payload, StandardCharsets.UTF_8));
                        send(STATE_UPDATE, stateJson().getBytes(StandardCharsets.UTF_8));
                    } else if (type == EVENT) {
                        events.add(decodeEvent(payload));
                    } else if (type == PREDICT_BATCH) {
                        predict = true;
                        send(PREDICT_RESPONSE, predict(new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        void send(int type, byte[] payload) throws IOException {
            synchronized (out) {
                out.write(new byte[]{'P', 'T', 'C', 'P', 1, (byte) type});
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        }

        void close() {
            conns.remove(this);
            try { s.close(); } catch (IOException ignored) {}
        }
    }
}
