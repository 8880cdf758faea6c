/*
 * Keeps the whole history in history.yml under the plugin data folder and serves reads from
 * in-memory caches. writeBatch, deleteUuid and clearAll each take the lock, build the full new
 * event list, rewrite the file through persistEvents and then replace both caches; reloadFromDisk
 * rebuilds the caches from the file. cachedEvents holds events in ascending timestamp order and
 * cachedSummaries holds players ordered by their latest event, newest first; both are unmodifiable
 * lists swapped as a whole, so readers work on a snapshot without locking.
 */
package pulsar.pulsar.history;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlHistorySink implements HistorySink {
    public final File file;
    /**
     * Serializes writers and reloadFromDisk so two read-modify-write rounds cannot interleave and
     * lose events; readers never take it.
     */
    public final Object lock = new Object();

    /**
     * volatile so a list published under the lock is seen by unlocked readers.
     */
    public volatile List<HistoryEvent> cachedEvents = Collections.emptyList();
    public volatile List<PlayerHistorySummary> cachedSummaries = Collections.emptyList();

    public YamlHistorySink(JavaPlugin plugin) throws IOException {
        this.file = new File(plugin.getDataFolder(), "history.yml");
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            file.createNewFile();
        }
        reloadFromDisk();
    }

    @Override
    public List<HistoryEvent> readRecent(int limit) {
        List<HistoryEvent> snapshot = cachedEvents;
        if (snapshot.isEmpty()) return Collections.emptyList();

        // The tail of the ascending list holds the newest events: with 10 events and limit 3,
        // indexes 7 to 9 are copied and sorted newest first. A limit of zero or less returns
        // everything.
        if (limit > 0 && snapshot.size() > limit) {
            snapshot = snapshot.subList(Math.max(0, snapshot.size() - limit), snapshot.size());
        }

        List<HistoryEvent> out = new ArrayList<HistoryEvent>(snapshot);
        out.sort((a, b) -> Long.compare(b.tsMs, a.tsMs));
        return out;
    }

    @Override
    public List<PlayerHistorySummary> readSummaries(int limit) {
        List<PlayerHistorySummary> snapshot = cachedSummaries;
        if (snapshot.isEmpty()) return Collections.emptyList();
        if (limit > 0 && snapshot.size() > limit) {
            // Returns a view of the cached unmodifiable list, not a copy.
            return snapshot.subList(0, limit);
        }
        return snapshot;
    }

    @Override
    public void deleteUuid(String uuid) throws Exception {
        // The uuid is not trimmed, and only exact matches are removed; the file is rewritten even
        // when nothing matched.
        if (uuid == null || uuid.isEmpty()) return;
        synchronized (lock) {
            List<HistoryEvent> filtered = new ArrayList<HistoryEvent>();
            for (HistoryEvent ev : cachedEvents) {
                if (ev == null) continue;
                if (!uuid.equals(ev.uuid)) filtered.add(ev);
            }
            persistEvents(filtered);
        }
    }

    @Override
    public void writeBatch(List<HistoryEvent> batch, int maxEntries) throws Exception {
        if (batch == null || batch.isEmpty()) return;

        synchronized (lock) {
            List<HistoryEvent> merged = new ArrayList<HistoryEvent>(cachedEvents.size() + batch.size());
            merged.addAll(cachedEvents);
            merged.addAll(batch);

            // Trimming goes by position, and the batch sits after the cached events. Example: 4
            // cached, 3 new and maxEntries 5 drop the two oldest cached events. Zero or less keeps
            // all.
            if (maxEntries > 0 && merged.size() > maxEntries) {
                merged = new ArrayList<HistoryEvent>(merged.subList(merged.size() - maxEntries, merged.size()));
            }

            persistEvents(merged);
        }
    }

    @Override
    public void clearAll() throws Exception {
        synchronized (lock) {
            persistEvents(new ArrayList<HistoryEvent>());
        }
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public String name() {
        return "yaml";
    }

    public void reloadFromDisk() {
        synchronized (lock) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            List<?> raw = yml.getList("events");
            List<HistoryEvent> events = new ArrayList<HistoryEvent>();
            if (raw != null) {
                for (Object o : raw) {
                    HistoryEvent ev = mapToEvent(o);
                    if (ev != null) events.add(ev);
                }
            }
            updateCaches(events);
        }
    }

    /**
     * Caches are updated only after save returns, so a failed save leaves them in their earlier
     * state; each caller in this class holds the lock.
     */
    public void persistEvents(List<HistoryEvent> events) throws Exception {
        YamlConfiguration yml = new YamlConfiguration();
        List<Map<String, Object>> raw = new ArrayList<Map<String, Object>>(events.size());
        for (HistoryEvent ev : events) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("ts_ms", ev.tsMs);
            m.put("time", ev.time);
            m.put("player", ev.player);
            m.put("uuid", ev.uuid);
            m.put("type", ev.type);
            m.put("level", ev.level);
            raw.add(m);
        }
        yml.set("events", raw);
        yml.save(file);
        updateCaches(events);
    }

    /**
     * The copy leaves the caller's list unsorted; ascending order is what readRecent's tail slice
     * and buildSummaries' backward walk rely on.
     */
    public void updateCaches(List<HistoryEvent> events) {
        List<HistoryEvent> normalized = new ArrayList<HistoryEvent>(events);
        normalized.sort((a, b) -> Long.compare(a.tsMs, b.tsMs));
        this.cachedEvents = Collections.unmodifiableList(normalized);
        this.cachedSummaries = Collections.unmodifiableList(buildSummaries(normalized));
    }

    /**
     * Walking backwards is newest first, so the first event per uuid sets name and lastTsMs, and
     * last3 and recentDetections take the newest three and five. Example: one uuid at 100, 200,
     * 300 gives count 3 and lastTsMs 300.
     */
    public List<PlayerHistorySummary> buildSummaries(List<HistoryEvent> eventsAsc) {
        Map<UUID, PlayerHistorySummary> map = new HashMap<UUID, PlayerHistorySummary>();
        for (int i = eventsAsc.size() - 1; i >= 0; i--) {
            HistoryEvent ev = eventsAsc.get(i);
            if (ev == null || ev.uuid == null || ev.uuid.isEmpty()) continue;
            UUID uid;
            try {
                uid = UUID.fromString(ev.uuid);
            } catch (Exception ignored) {
                continue;
            }

            PlayerHistorySummary s = map.get(uid);
            if (s == null) {
                s = new PlayerHistorySummary(uid);
                s.name = ev.player;
                s.lastTsMs = ev.tsMs;
                map.put(uid, s);
            }

            s.count++;
            // After the first event only a tied timestamp passes, and then a non-empty name from
            // the earlier-listed event replaces the current one.
            if (ev.tsMs >= s.lastTsMs) {
                s.lastTsMs = ev.tsMs;
                if (ev.player != null && !ev.player.isEmpty()) s.name = ev.player;
            }
            if (s.last3.size() < 3) s.last3.add(ev);
            if (s.recentDetections.size() < 5) s.recentDetections.add(ev);
        }

        List<PlayerHistorySummary> res = new ArrayList<PlayerHistorySummary>(map.values());
        res.sort((a, b) -> Long.compare(b.lastTsMs, a.lastTsMs));
        return res;
    }

    /**
     * Returns null, which makes reloadFromDisk drop the entry, for a non-map, a ts_ms that is
     * neither a number nor numeric text (a missing one becomes the text null), or uuid text that
     * does not parse.
     */
    public HistoryEvent mapToEvent(Object o) {
        if (!(o instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) o;

        Object tsObj = m.get("ts_ms");
        long ts;
        try {
            ts = tsObj instanceof Number ? ((Number) tsObj).longValue() : Long.parseLong(String.valueOf(tsObj));
        } catch (Exception ex) {
            return null;
        }

        String time = stringOrEmpty(m.get("time"));
        String player = stringOrEmpty(m.get("player"));
        String uuidStr = stringOrEmpty(m.get("uuid"));
        String type = stringOrEmpty(m.get("type"));
        String level = stringOrEmpty(m.get("level"));

        UUID uid;
        try {
            uid = UUID.fromString(uuidStr);
        } catch (Exception ex) {
            return null;
        }

        return new HistoryEvent(ts, time, player, uid, type, level);
    }

    public String stringOrEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Copies only name, count, lastTsMs, last3 and recentDetections; the new lists hold the same
     * event objects.
     */
    public PlayerHistorySummary copySummary(PlayerHistorySummary src) {
        PlayerHistorySummary copy = new PlayerHistorySummary(src.uuid);
        copy.name = src.name;
        copy.count = src.count;
        copy.lastTsMs = src.lastTsMs;
        copy.last3.addAll(src.last3);
        copy.recentDetections.addAll(src.recentDetections);
        return copy;
    }
}
