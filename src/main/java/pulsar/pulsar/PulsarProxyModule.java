/*
 * Relays cross-server player lookups and teleports through a BungeeCord or Velocity proxy using
 * plugin messages, and records each client's brand string. A lookup runs like this:
 * sendWhereQueryAll forwards a WHERE query to every server. The server holding the target queues
 * it in pendingGetServerReqs and asks the proxy for its own name. handleGetServerReply then
 * answers the requester with ForwardToPlayer. On the requester's server, handleWhereResponse
 * matches that answer against the pendingProxyLookup maps, forwards a teleport intent to the
 * target's server and sends Connect. The destination keeps the intent in pendingTeleports, and
 * scheduleFinishProxyTeleport later moves the viewer to the target. All shared state lives in maps
 * on the plugin instance.
 */
package pulsar.pulsar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitRunnable;

import pulsar.pulsar.net.IOSink;
import pulsar.pulsar.net.PendingGetServerReq;
import pulsar.pulsar.net.PendingTeleportIntent;

final class PulsarProxyModule {
    final PulsarAC plugin;

    PulsarProxyModule(PulsarAC plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the writer against an in-memory stream and returns the bytes. Any failure yields an
     * empty array rather than an exception, which is why every caller checks for length 0 before
     * sending.
     */
    byte[] buildMsg(IOSink sink) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            sink.write(out);
            out.flush();
            return baos.toByteArray();
        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    /**
     * Each channel is registered in its own try block, so a failure on one, such as a channel the
     * server rejects, does not stop the others from registering. The plugin itself is passed as
     * the incoming listener.
     */
    void registerProxyMessagingChannels() {
        // BungeeCord channel
        try {
            Messenger m = plugin.getServer().getMessenger();
            m.registerOutgoingPluginChannel(plugin, "BungeeCord");
            m.registerIncomingPluginChannel(plugin, "BungeeCord", plugin);
        } catch (Throwable ignored) {}

        // Velocity channel
        try {
            Messenger m = plugin.getServer().getMessenger();
            m.registerOutgoingPluginChannel(plugin, "velocity:main");
            m.registerIncomingPluginChannel(plugin, "velocity:main", plugin);
        } catch (Throwable ignored) {}

        // Client brand (Vanilla/Forge/Fabric hint).
        try {
            Messenger m = plugin.getServer().getMessenger();
            m.registerIncomingPluginChannel(plugin, "minecraft:brand", plugin);
        } catch (Throwable ignored) {}
    }

    /**
     * Each unregister call is wrapped separately, so one failing call does not leave later
     * channels registered.
     */
    void unregisterProxyMessagingChannels() {
        try {
            Messenger m = plugin.getServer().getMessenger();
            m.unregisterOutgoingPluginChannel(plugin, "BungeeCord");
        } catch (Throwable ignored) {}
        try {
            Messenger m = plugin.getServer().getMessenger();
            m.unregisterIncomingPluginChannel(plugin, "BungeeCord", plugin);
        } catch (Throwable ignored) {}

        try {
            Messenger m = plugin.getServer().getMessenger();
            m.unregisterOutgoingPluginChannel(plugin, "velocity:main");
        } catch (Throwable ignored) {}
        try {
            Messenger m = plugin.getServer().getMessenger();
            m.unregisterIncomingPluginChannel(plugin, "velocity:main", plugin);
        } catch (Throwable ignored) {}

        try {
            Messenger m = plugin.getServer().getMessenger();
            m.unregisterIncomingPluginChannel(plugin, "minecraft:brand", plugin);
        } catch (Throwable ignored) {}
    }

    // ===== Client brand detection =====
    // Clients send their brand string in the "minecraft:brand" plugin message.
    // The payload is typically a VarInt-prefixed UTF-8 string; otherwise the whole payload is treated as raw text.
    String parseClientBrand(byte[] message) {
        // For example, a payload of byte 0x07 followed by the seven bytes of "vanilla" gives idx=1
        // and len=7. Since 1+7 equals the length, the brand is read from offset 1. An unprefixed
        // "fabric" starts with 0x66, which decodes as len=102 and overflows the six-byte payload,
        // so the whole payload is read as raw text.
        if (message == null || message.length == 0) return null;

        // Try to parse VarInt prefix (Minecraft VarInt) at the beginning.
        int idx = 0;
        int len = 0;
        int shift = 0;
        // Each byte adds its low seven bits at the current shift, and a clear high bit ends the
        // number. If the bytes run out while the continuation bit is still set, len holds a
        // partial value, and the sanity check below catches it.
        while (idx < message.length) {
            byte b = message[idx++];
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
            if (shift > 35) { // too large
                idx = 0;
                len = message.length;
                break;
            }
        }

        // Sanity: if the declared length doesn't fit the payload, treat as raw.
        if (len <= 0 || idx + len > message.length) {
            idx = 0;
            len = message.length;
        }

        String raw;
        try {
            // The min/max clamp keeps the offset and length inside the array, so this constructor
            // is never asked to read past the end.
            raw = new String(message, idx, Math.max(0, Math.min(len, message.length - idx)), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        }
        return sanitizeClientBrand(raw);
    }

    /**
     * Control characters go first, then any two-character colour or format code starting with
     * section sign or ampersand, case-insensitive. After trimming, the text is cut to 32
     * characters. A brand that ends up empty is reported as null, so callers never store a blank
     * brand.
     */
    String sanitizeClientBrand(String raw) {
        if (raw == null) return null;
        String s = raw;
        // Remove control chars and Minecraft color/format codes.
        s = s.replaceAll("[\\x00-\\x1F\\x7F]", "");
        s = s.replaceAll("(?i)[§&][0-9A-FK-OR]", "").trim();
        // Keep brand short & user-friendly.
        if (s.length() > 32) s = s.substring(0, 32);
        return s.isEmpty() ? null : s;
    }

    /**
     * Returns a fixed fallback label when the UUID is null or no non-empty brand has been
     * recorded, so callers always get a displayable string.
     */
    public String clientBrandLabel(UUID uuid) {
        if (uuid == null) return "неизвестно";
        String b = plugin.clientBrands.get(uuid);
        return (b == null || b.isEmpty()) ? "неизвестно" : b;
    }

    public void onPluginMessageReceived(String channel, Player carrier, byte[] message) {
        if (message == null || message.length == 0) return;
        if (channel == null) return;

        // Brand packets are parsed and stored per player and then consumed here. They never fall
        // through to the proxy handling below.
        if (channel.equalsIgnoreCase("minecraft:brand")) {
            try {
                String brand = parseClientBrand(message);
                if (carrier != null && brand != null && !brand.isEmpty()) {
                    plugin.clientBrands.put(carrier.getUniqueId(), brand);
                }
            } catch (Throwable ignored) {}
            return;
        }


        // Only proxy channels carry our messages.
        if (!channel.equalsIgnoreCase("BungeeCord") && !channel.equalsIgnoreCase("velocity:main")) return;

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            String sub = safeReadUTF(in);
            if (sub == null) return;

            // Forwarded message format:
            // writeUTF(sub); writeShort(len); writeBytes(data)
            if ("PAC_WHERE".equals(sub) || "PAC_WHERE_RESP".equals(sub) || "PAC_PENDING_TP".equals(sub)) {
                // The length was written with writeShort, so values above 32767 arrive negative.
                // Adding 65536 restores the unsigned value, for example -1 becomes 65535, and
                // anything above 32000 or equal to zero is dropped before allocating.
                int len = in.readShort();
                if (len < 0) len += 65536;
                if (len <= 0 || len > 32000) return;
                byte[] b = new byte[len];
                in.readFully(b);
                DataInputStream msg = new DataInputStream(new ByteArrayInputStream(b));

                if ("PAC_WHERE".equals(sub)) {
                    handleWhereQuery(carrier, msg);
                    return;
                }
                if ("PAC_WHERE_RESP".equals(sub)) {
                    handleWhereResponse(carrier, msg);
                    return;
                }
                if ("PAC_PENDING_TP".equals(sub)) {
                    handlePendingTeleport(carrier, msg);
                    return;
                }
            }

            // GetServer response format: writeUTF("GetServer"); writeUTF(serverName)
            if ("GetServer".equals(sub)) {
                handleGetServerReply(carrier, in);
                return;
            }
        } catch (Throwable ignored) {
        }
    }

    // A full network query has arrived (PAC_WHERE). Find out where WE are, then answer back.
    void handleWhereQuery(Player carrier, DataInputStream msg) {
        // Fields must be read in the same order sendWhereQueryAll writes them: type, requester
        // name, target name, target UUID string.
        String type = safeReadUTF(msg);
        if (!"WHERE".equals(type)) return;
        String requesterName = safeReadUTF(msg);
        String targetName = safeReadUTF(msg);
        String targetUuidStr = safeReadUTF(msg);
        if (requesterName == null || targetName == null || targetUuidStr == null) return;

        // If target exists locally, we "own" this query. Ask proxy server name and reply.
        Player target = Bukkit.getPlayerExact(targetName);
        // Servers where the target is not online by exact name do nothing. Only the server
        // actually holding the target ever replies, even though the query went to ALL.
        if (target == null) return;

        UUID targetUuid;
        try {
            targetUuid = UUID.fromString(targetUuidStr);
        } catch (Exception ex) {
            // sendWhereQueryAll writes an empty string when it has no UUID, so a parse failure
            // falls back to the UUID of the local player found by name.
            targetUuid = target.getUniqueId();
        }
        final UUID targetUuidFinal = targetUuid;
        long now = System.currentTimeMillis();
        // Requests are keyed by the target's UUID because the target is used as the carrier for
        // GetServer, and the reply comes back on that same player. compute appends, so several
        // requesters waiting on the same target each get an answer from one reply.
        plugin.pendingGetServerReqs.compute(target.getUniqueId(), (k, v) -> {
            if (v == null) v = new ArrayList<PendingGetServerReq>();
            v.add(new PendingGetServerReq(requesterName, targetName, targetUuidFinal, now));
            return v;
        });
        sendGetServerRequest(target);
    }

    // GetServer reply arrived for the specific carrier that requested it.
    void handleGetServerReply(Player carrier, DataInputStream in) {
        String serverName = safeReadUTF(in);
        if (serverName == null || serverName.isEmpty()) return;
        UUID carrierId = carrier.getUniqueId();
        // Removing the whole list means each GetServer reply answers every request queued for this
        // carrier exactly once. A second reply finds nothing.
        List<PendingGetServerReq> reqs = plugin.pendingGetServerReqs.remove(carrierId);
        if (reqs == null || reqs.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (PendingGetServerReq r : reqs) {
            // Requests queued more than 8000 ms before the reply arrived are dropped without an
            // answer.
            if (now - r.createdAtMs > 8000) continue;
            sendWhereResponseToPlayer(carrier, r.requesterName, r.targetName, r.targetUuid, serverName);
        }
    }

    // Location response for a lookup. Only the originating requester should act.
    void handleWhereResponse(Player requester, DataInputStream msg) {
        String type = safeReadUTF(msg);
        if (!"HERE".equals(type)) return;
        String targetName = safeReadUTF(msg);
        String targetUuidStr = safeReadUTF(msg);
        String serverName = safeReadUTF(msg);
        if (targetName == null || targetUuidStr == null || serverName == null) return;

        UUID targetUuid;
        try { targetUuid = UUID.fromString(targetUuidStr); } catch (Exception ex) { return; }

        // The answer is accepted if either the pending UUID or, case-insensitively, the pending
        // name matches. Both entries are then cleared, so later duplicate answers from other
        // servers are ignored.
        UUID expected = plugin.pendingProxyLookup.get(requester.getUniqueId());
        boolean uuidMatch = expected != null && expected.equals(targetUuid);
        String expectedName = plugin.pendingProxyLookupByName.get(requester.getUniqueId());
        boolean nameMatch = expectedName != null && targetName != null && expectedName.equalsIgnoreCase(targetName);
        if (!uuidMatch && !nameMatch) return;
        plugin.pendingProxyLookup.remove(requester.getUniqueId());
        plugin.pendingProxyLookupByName.remove(requester.getUniqueId());

        // If they're local on this backend now, just spectate locally.
        Player localTarget = Bukkit.getPlayer(targetUuid);
        if (localTarget != null) {
            plugin.guiManager.spectateLocal(requester, localTarget);
            return;
        }

        // Send the intent to the server that holds the target,
        // then ask proxy to move the requester there.
        sendPendingTeleportToServer(requester, serverName, targetUuid, true);
        requester.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.animatedBrand() + " &8› &7Перемещаю на сервер &f" + serverName + "&7..."));
        sendConnect(requester, serverName);
    }

    // A pending teleport intent for a viewer UUID, stored for when they join this backend.
    void handlePendingTeleport(Player carrier, DataInputStream msg) {
        String viewerUuidStr = safeReadUTF(msg);
        String targetUuidStr = safeReadUTF(msg);
        String spectatorStr = safeReadUTF(msg);
        if (viewerUuidStr == null || targetUuidStr == null) return;
        UUID viewerUuid;
        try { viewerUuid = UUID.fromString(viewerUuidStr); } catch (Exception ex) { return; }
        UUID targetUuid;
        try { targetUuid = UUID.fromString(targetUuidStr); } catch (Exception ex) { return; }
        // Only "1" or "true" mean spectator. A missing or other value gives false. A newer intent
        // for the same viewer replaces any earlier one in the map.
        boolean spectator = "1".equals(spectatorStr) || "true".equalsIgnoreCase(spectatorStr);
        plugin.pendingTeleports.put(viewerUuid, new PendingTeleportIntent(targetUuid, spectator, System.currentTimeMillis()));
    }

    // ===== Proxy sending helpers =====
    void sendGetServerRequest(Player carrier) {
        if (carrier == null || !carrier.isOnline()) return;
        byte[] payload = buildMsg(out -> out.writeUTF("GetServer"));
        sendProxy(carrier, payload);
    }

    /**
     * The inner HERE body is built first and then wrapped in a ForwardToPlayer envelope addressed
     * by username. The envelope's length prefix matches what onPluginMessageReceived expects for
     * PAC_WHERE_RESP.
     */
    void sendWhereResponseToPlayer(Player anyCarrier, String requesterName, String targetName, UUID targetUuid, String serverName) {
        if (anyCarrier == null || !anyCarrier.isOnline()) return;
        if (requesterName == null || requesterName.isEmpty()) return;
        if (serverName == null || serverName.isEmpty()) return;

        // Inner message
        byte[] payload = buildMsg(out -> {
            out.writeUTF("HERE");
            out.writeUTF(targetName == null ? "" : targetName);
            out.writeUTF(targetUuid == null ? "" : targetUuid.toString());
            out.writeUTF(serverName);
        });
        if (payload.length == 0) return;

        // Forward to requester (by username)
        byte[] envelope = buildMsg(out -> {
            out.writeUTF("ForwardToPlayer");
            out.writeUTF(requesterName);
            out.writeUTF("PAC_WHERE_RESP");
            out.writeShort(payload.length);
            out.write(payload);
        });
        sendProxy(anyCarrier, envelope);
    }

    /**
     * The requester is the carrier for the Forward, so they must be online on this server. A null
     * UUID is sent as an empty string, and receivers then fall back to the local player's UUID.
     */
    public void sendWhereQueryAll(Player requester, String targetName, UUID targetUuid) {
        if (requester == null || !requester.isOnline()) return;
        if (targetName == null || targetName.isEmpty()) return;
        // Request everywhere ("ALL")
        byte[] payload = buildMsg(out -> {
            out.writeUTF("WHERE");
            out.writeUTF(requester.getName());
            out.writeUTF(targetName);
            out.writeUTF(targetUuid == null ? "" : targetUuid.toString());
        });
        if (payload.length == 0) return;
        byte[] envelope = buildMsg(out -> {
            out.writeUTF("Forward");
            out.writeUTF("ALL");
            out.writeUTF("PAC_WHERE");
            out.writeShort(payload.length);
            out.write(payload);
        });
        sendProxy(requester, envelope);
    }

    /**
     * The inner body is viewer UUID, target UUID and a "1" or "0" spectator flag, the same order
     * handlePendingTeleport reads them in.
     */
    void sendPendingTeleportToServer(Player requester, String serverName, UUID targetUuid, boolean spectator) {
        if (requester == null || !requester.isOnline()) return;
        if (serverName == null || serverName.isEmpty()) return;
        if (targetUuid == null) return;

        byte[] payload = buildMsg(out -> {
            out.writeUTF(requester.getUniqueId().toString());
            out.writeUTF(targetUuid.toString());
            out.writeUTF(spectator ? "1" : "0");
        });
        if (payload.length == 0) return;
        byte[] envelope = buildMsg(out -> {
            out.writeUTF("Forward");
            out.writeUTF(serverName);
            out.writeUTF("PAC_PENDING_TP");
            out.writeShort(payload.length);
            out.write(payload);
        });
        sendProxy(requester, envelope);
    }

    void sendConnect(Player requester, String serverName) {
        if (requester == null || !requester.isOnline()) return;
        if (serverName == null || serverName.isEmpty()) return;
        byte[] payload = buildMsg(out -> {
            out.writeUTF("Connect");
            out.writeUTF(serverName);
        });
        sendProxy(requester, payload);
    }

    /**
     * The same bytes go out on both proxy channels. A send on a channel that is not available
     * throws and is swallowed, so whichever proxy is in use gets the message.
     */
    void sendProxy(Player carrier, byte[] payload) {
        if (carrier == null || !carrier.isOnline()) return;
        if (payload == null || payload.length == 0) return;
        // Try both common channels.
        try { carrier.sendPluginMessage(plugin, "BungeeCord", payload); } catch (Throwable ignored) {}
        try { carrier.sendPluginMessage(plugin, "velocity:main", payload); } catch (Throwable ignored) {}
    }

    /**
     * Returns null on end of stream or malformed data, and callers treat null as a missing field.
     */
    String safeReadUTF(DataInputStream in) {
        try { return in.readUTF(); } catch (Throwable ignored) { return null; }
    }

    /**
     * Polls every 2 ticks after a 10-tick delay, because the target may not be present the instant
     * the viewer joins. The task stops when the viewer leaves, when the target is found, or after
     * 20 misses, which is about 40 ticks of polling.
     */
    void scheduleFinishProxyTeleport(Player viewer, PendingTeleportIntent intent) {
        if (viewer == null || intent == null) return;
        final UUID viewerId = viewer.getUniqueId();
        final UUID targetId = intent.targetUuid;
        final boolean spectator = intent.spectator;
        new BukkitRunnable() {
            int tries = 0;
            @Override
            public void run() {
                Player v = Bukkit.getPlayer(viewerId);
                if (v == null || !v.isOnline()) {
                    cancel();
                    return;
                }
                Player t = Bukkit.getPlayer(targetId);
                if (t != null && t.isOnline()) {
                    // The game mode is switched before the spectator target is set.
                    if (spectator) {
                        v.setGameMode(GameMode.SPECTATOR);
                        v.setSpectatorTarget(t);
                    }
                    v.teleport(t.getLocation());
                    v.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.animatedBrand() + " &8› &aПеремещено к &f" + t.getName()));
                    cancel();
                    return;
                }
                tries++;
                if (tries >= 20) { // ~2s
                    v.sendMessage(PulsarCombatModule.color(plugin.lifecycleModule.animatedBrand() + " &8› &cИгрок офлайн или не найден на этом сервере."));
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 10L, 2L);
    }

}
