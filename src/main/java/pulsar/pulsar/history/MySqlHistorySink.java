/*
 * Stores history events in a MySQL table over one JDBC connection. The constructor reads settings
 * from the plugin config, creates the table if it is absent and prepares a reusable insert
 * statement. writeBatch queues each event on that shared statement, sends them as one batch and
 * trims old rows; readRecent returns the newest rows by timestamp, and readSummaries groups those
 * rows per player. writeBatch, readRecent, deleteUuid and clearAll first check the connection;
 * after close nulls it, they throw.
 */
package pulsar.pulsar.history;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MySqlHistorySink implements HistorySink {

    public final String table;
    public Connection conn;
    public PreparedStatement insert;

    public MySqlHistorySink(JavaPlugin plugin) throws Exception {
        FileConfiguration cfg = plugin.getConfig();
        String host = cfg.getString("mysql.host", "localhost");
        int port = cfg.getInt("mysql.port", 3306);
        String db = cfg.getString("mysql.database", "pulsarac");
        String user = cfg.getString("mysql.username", "root");
        String pass = cfg.getString("mysql.password", "");
        boolean useSSL = cfg.getBoolean("mysql.useSSL", false);
        String tbl = cfg.getString("mysql.table", "pulsarac_history");
        // The table name is pasted into SQL inside backticks, so only letters, digits and
        // underscores are accepted; anything else, or a missing value, falls back to
        // pulsarac_history.
        this.table = tbl != null && tbl.matches("[A-Za-z0-9_]+") ? tbl : "pulsarac_history";

        // The newer driver class name is tried first, then the older one; if neither loads, no
        // connection is attempted.
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException ex) {
                throw new ClassNotFoundException("MySQL JDBC driver not found");
            }
        }

        String url = "jdbc:mysql://" + host + ":" + port + "/" + db
                + "?useSSL=" + useSSL + "&autoReconnect=true&characterEncoding=utf8";
        this.conn = DriverManager.getConnection(url, user, pass);
        // A failure from here on closes the connection before it is thrown on.
        try {
            this.conn.setAutoCommit(true);

            try (Statement st = conn.createStatement()) {
                // id grows with each insert, which the trim in writeBatch uses to tell newest from
                // oldest; a uuid in canonical text form is exactly 36 characters.
                String sql = "CREATE TABLE IF NOT EXISTS `" + table + "` ("
                        + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                        + "ts_ms BIGINT NOT NULL,"
                        + "time_str VARCHAR(19) NOT NULL,"
                        + "player VARCHAR(16) NOT NULL,"
                        + "uuid VARCHAR(36) NOT NULL,"
                        + "type VARCHAR(16) NOT NULL,"
                        + "level VARCHAR(8) NOT NULL)";
                st.execute(sql);
            }

            this.insert = conn.prepareStatement("INSERT INTO `" + table + "` (ts_ms, time_str, player, uuid, type, level) VALUES (?,?,?,?,?,?)");
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    @Override
    public void writeBatch(List<HistoryEvent> batch, int maxEntries) throws Exception {
        // After close, conn is null, so this check throws instead of failing on the null insert
        // statement.
        if (conn == null || conn.isClosed()) {
            throw new SQLException("MySQL connection is closed");
        }

        for (HistoryEvent ev : batch) {
            insert.setLong(1, ev.tsMs);
            insert.setString(2, ev.time);
            insert.setString(3, ev.player);
            insert.setString(4, ev.uuid);
            insert.setString(5, ev.type);
            insert.setString(6, ev.level);
            insert.addBatch();
        }
        // The rows go to the server as one batch. clearBatch leaves the statement empty for the
        // next call. Then all but the newest maxEntries rows are deleted; zero or less keeps all.
        insert.executeBatch();
        insert.clearBatch();
        if (maxEntries > 0) {
            // The inner query picks the id at position maxEntries in newest-first order, and that
            // row and everything older are deleted. Example: ids 1 to 5 with maxEntries 3 picks id
            // 2, leaving 3, 4 and 5. With maxEntries or fewer rows, the subquery yields NULL and
            // nothing is deleted. The derived table t is needed because MySQL will not let a
            // DELETE read its own table directly in a subquery.
            try (PreparedStatement trim = conn.prepareStatement("DELETE FROM `" + table + "` WHERE id <= "
                    + "(SELECT id FROM (SELECT id FROM `" + table + "` ORDER BY id DESC LIMIT 1 OFFSET ?) t)")) {
                trim.setInt(1, maxEntries);
                trim.executeUpdate();
            }
        }
    }

    @Override
    public List<HistoryEvent> readRecent(int limit) throws Exception {
        if (conn == null || conn.isClosed()) {
            throw new SQLException("MySQL connection is closed");
        }

        // A zero or negative limit becomes 1000, so readRecent(0) returns up to 1000 rows, newest
        // ts_ms first.
        int capped = limit > 0 ? limit : 1000;
        String sql = "SELECT ts_ms, time_str, player, uuid, type, level FROM `" + table + "` ORDER BY ts_ms DESC LIMIT ?";

        List<HistoryEvent> out = new ArrayList<HistoryEvent>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, capped);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    UUID uid;
                    // A row whose uuid text does not parse, including an empty string, is dropped
                    // rather than failing the read, so fewer than limit events can come back.
                    try {
                        uid = UUID.fromString(uuidStr);
                    } catch (Exception ignored) {
                        continue;
                    }

                    out.add(new HistoryEvent(
                            rs.getLong("ts_ms"),
                            rs.getString("time_str"),
                            rs.getString("player"),
                            uid,
                            rs.getString("type"),
                            rs.getString("level")
                    ));
                }
            }
        }

        return out;
    }

    @Override
    public List<PlayerHistorySummary> readSummaries(int limit) throws Exception {
        // Counts and last3 cover only the newest limit rows, not the whole table.
        return buildSummariesFromEvents(readRecent(limit));
    }

    @Override
    public void deleteUuid(String uuid) throws Exception {
        if (conn == null || conn.isClosed()) {
            throw new SQLException("MySQL connection is closed");
        }
        // The closed check comes first, so a closed sink throws even for blank input; blank input
        // then deletes nothing, and other input is trimmed before an exact match.
        if (uuid == null || uuid.trim().isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM `" + table + "` WHERE uuid = ?")) {
            ps.setString(1, uuid.trim());
            ps.executeUpdate();
        }
    }

    @Override
    public void clearAll() throws Exception {
        if (conn == null || conn.isClosed()) {
            throw new SQLException("MySQL connection is closed");
        }
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("TRUNCATE TABLE `" + table + "`");
        }
    }

    /**
     * Expects events newest first, as readRecent returns them. The first event for a uuid sets its
     * name and lastTsMs; older ones change them only on a tied timestamp, and last3 takes the
     * first three seen. Example: one uuid at 300, 200, 100 gives count 3, lastTsMs 300 and last3
     * in that order. Null or empty input returns an immutable empty list.
     */
    public List<PlayerHistorySummary> buildSummariesFromEvents(List<HistoryEvent> eventsDesc) {
        if (eventsDesc == null || eventsDesc.isEmpty()) return Collections.emptyList();

        Map<UUID, PlayerHistorySummary> map = new HashMap<UUID, PlayerHistorySummary>();
        for (HistoryEvent ev : eventsDesc) {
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
            if (ev.tsMs >= s.lastTsMs) {
                s.lastTsMs = ev.tsMs;
                if (ev.player != null && !ev.player.isEmpty()) s.name = ev.player;
            }
            if (s.last3.size() < 3) s.last3.add(ev);
        }

        List<PlayerHistorySummary> res = new ArrayList<PlayerHistorySummary>(map.values());
        res.sort((a, b) -> Long.compare(b.lastTsMs, a.lastTsMs));
        return res;
    }

    @Override
    public void close() throws Exception {
        // Each resource is closed on its own with errors swallowed and then nulled, so a second
        // close does nothing; the constructor also calls this on failure, when insert may still be
        // null.
        if (insert != null) {
            try { insert.close(); } catch (Exception ignored) {}
            insert = null;
        }
        if (conn != null) {
            try { conn.close(); } catch (Exception ignored) {}
            conn = null;
        }
    }

    @Override
    public String name() {
        return "mysql";
    }
}
