/*
 * Checks where high-level detections are stored and how they come back. Covered stores are
 * history.yml with trimming and staff clearing, a MySQL table on a local MariaDB, and the fallback
 * to history.yml when the table or server is missing. Also covered is the pac-cache.yml per-player
 * cache, written on quit and disable and read on enable and join. Detections are fed straight into
 * the combat module's hit result handler through detect, with no packets involved. Results are
 * read back from the files, through the sql helper, or from the plugin's caches. The MySQL test
 * runs only when PAC_MYSQL_TEST is 1.
 */
package pulsar.pulsar;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import pulsar.pulsar.combat.HitInfo;
import pulsar.pulsar.combat.TypeProbs;
import pulsar.pulsar.history.HistoryEvent;
import pulsar.pulsar.history.MySqlHistorySink;
import pulsar.pulsar.history.PlayerHistorySummary;
import pulsar.pulsar.history.YamlHistorySink;
import standin.Host;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** history.yml, MySQL history on MariaDB (PAC_MYSQL_TEST=1), pac-cache.yml. */
class PersistenceTest extends HostTest {
    /**
     * URL and table for the sql helper. setMysql writes the same host, port, database and table
     * into the plugin config, so the test and the plugin see one table.
     */
    static final String DB = "jdbc:mysql://127.0.0.1:3306/pulsar_test", TABLE = "pac_e2_history";

    /** A HIGH verdict for a hit of a on v, fed as the telemetry module feeds it, msAgo before now. */
    void detect(Player a, Player v, long msAgo) {
        // Defaults the verdict index to 0.9.
        detect(a, v, msAgo, 0.9);
    }

    void detect(Player a, Player v, long msAgo, double index) {
        // The hit and the probabilities are fixed. Only the timestamp, shifted back by msAgo, and
        // the index vary, so successive calls produce distinct, ordered events.
        HitInfo hit = new HitInfo(5.6, 4.0, true, true, 5.6, false, 0.0, 20, "test", true, true);
        plugin.combatModule.processHitDetectionResult(a, v, null, plugin.states.get(a.getUniqueId()), plugin.states.get(v.getUniqueId()),
                hit, System.currentTimeMillis() - msAgo, true, false, false, false, false,
                new TypeProbs(0.97, 0.1, 0.9, true, "reach", index, 0.9, 1, false));
    }

    List<?> yamlEvents() {
        // Reloads the file on each call so polling in tickUntil sees every flush. A missing events
        // list counts as empty.
        List<?> l = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "history.yml")).getList("events");
        return l == null ? List.of() : l;
    }

    long yamlEventsOf(Player p) {
        // Compares against the UUID's string form, so entries must store uuid as that text.
        return yamlEvents().stream().filter(e -> p.getUniqueId().toString().equals(((Map<?, ?>) e).get("uuid"))).count();
    }

    Map<String, Integer> summaryCounts() {
        // toMap throws on a repeated name, so this also asserts one summary per player.
        return plugin.getPersistedSummariesCached().stream().collect(Collectors.toMap(s -> s.name, s -> s.count));
    }

    /** The history GUI's "Очистить" button (slot 50) as staff click it. */
    void clearInGui(Player target) throws Exception {
        Player admin = staff("Admin");
        host.command(admin, "pac history " + target.getName());
        // Waits until the GUI is open with slot 50 filled, since clicking an empty slot would do
        // nothing.
        tickUntil(() -> admin.getOpenInventory() != null && admin.getOpenInventory().getTopInventory().getItem(50) != null);
        host.click(admin, 50);
    }

    @Test
    void highDetectionsGoToHistoryYmlTrimmedReadBackAndCleared() throws Exception {
        // Caps the file at 100 entries and flushes every second.
        plugin.getConfig().set("history.maxEntries", 100);
        plugin.getConfig().set("history.flushSeconds", 1);
        passGate();
        Player alice = host.addPlayer("Alice"), bob = host.addPlayer("Bob"), v = host.addPlayer("Victim");
        // bob's 10 events are older, about 20 s back, than alice's 95, about 10 s back. The 105
        // events exceed the cap by 5, so the five oldest are trimmed, all of them bob's, leaving 5
        // of his and all 95 of hers.
        for (int i = 0; i < 10; i++) detect(bob, v, 20_000 - i);
        for (int i = 0; i < 95; i++) detect(alice, v, 10_000 - i);
        // 19 ticks is just under one second at 20 ticks per second, so no flush has happened yet.
        host.tick(19);
        assertTrue(yamlEvents().isEmpty());
        tickUntil(() -> yamlEvents().size() == 100);
        assertEquals(5, yamlEventsOf(bob));
        // Entries are stored with level high because detect always sends HIGH verdicts.
        assertEquals("high", ((Map<?, ?>) yamlEvents().get(0)).get("level"));

        // Re-initializing rebuilds the persisted summaries from the file, so the counts reflect
        // what was written after trimming.
        plugin.pacModule.initHistorySubsystem();
        assertEquals(Map.of("Alice", 95, "Bob", 5), summaryCounts());

        clearInGui(bob);
        // Clearing removes only bob's entries, taking the file from 100 to 95.
        tickUntil(() -> yamlEvents().size() == 95);
        assertEquals(0, yamlEventsOf(bob));
    }

    @Test
    void mysqlHistoryOnMariaDbAndFallbackWhenTheTableGoes() throws Exception {
        // assumeTrue marks the test as skipped rather than failed when the variable is not set.
        assumeTrue("1".equals(System.getenv("PAC_MYSQL_TEST")), "PAC_MYSQL_TEST=1 needs MariaDB on 127.0.0.1:3306");
        // Dropped first so the table the plugin creates starts empty, whatever earlier runs left.
        sql("DROP TABLE IF EXISTS " + TABLE);
        passGate();
        setMysql(3306);
        // With the mysql keys set, init must choose the MySQL sink and leave an empty table.
        plugin.pacModule.initHistorySubsystem();
        MySqlHistorySink sink = assertInstanceOf(MySqlHistorySink.class, plugin.historySink);
        assertEquals(0, sql("SELECT COUNT(*) FROM " + TABLE));

        Player alice = host.addPlayer("Alice"), bob = host.addPlayer("Bob"), v = host.addPlayer("Victim");
        // Offsets of 3, 2 and 1 seconds fix the order. readRecent lists newest first, so bob comes
        // before the two alice events, and summaries are ordered the same way with alice counting
        // 2.
        detect(alice, v, 3000);
        detect(alice, v, 2000);
        detect(bob, v, 1000);
        tickUntil(() -> sql("SELECT COUNT(*) FROM " + TABLE) == 3);
        List<HistoryEvent> recent = sink.readRecent(10);
        assertEquals(List.of("Bob", "Alice", "Alice"), recent.stream().map(e -> e.player).toList());
        List<PlayerHistorySummary> sums = plugin.getPersistedSummariesCached();
        assertEquals(List.of("Bob", "Alice"), sums.stream().map(s -> s.name).toList());
        assertEquals(2, sums.get(1).count);

        clearInGui(alice);
        // The delete follows the click asynchronously, so the test polls until alice's rows,
        // matched by uuid, are gone. bob's single row must remain.
        tickUntil(() -> sql("SELECT COUNT(*) FROM " + TABLE + " WHERE uuid = ?", alice.getUniqueId().toString()) == 0);
        assertEquals(1, sql("SELECT COUNT(*) FROM " + TABLE));

        // Dropping the table under the live sink makes the next write fail. The plugin must then
        // switch to history.yml, write the event there and log the switch.
        sql("DROP TABLE " + TABLE);
        detect(bob, v, 0);
        tickUntil(() -> yamlEventsOf(bob) == 1);
        assertInstanceOf(YamlHistorySink.class, plugin.historySink);
        assertTrue(has(host.consoleLog(), "History: switched to history.yml"));
    }

    @Test
    void mysqlThatCannotBeReachedFallsBackToHistoryYml() throws Exception {
        passGate();
        int port;
        // Port 0 yields a free port. Closing the socket right away leaves nothing listening there,
        // so the MySQL connection is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        setMysql(port);
        plugin.pacModule.initHistorySubsystem();
        assertInstanceOf(YamlHistorySink.class, plugin.historySink);
        assertTrue(has(host.consoleLog(), "MySQL init failed, falling back to history.yml"));
        Player alice = host.addPlayer("Alice"), v = host.addPlayer("Victim");
        detect(alice, v, 0);
        tickUntil(() -> yamlEventsOf(alice) == 1);
    }

    /**
     * Sets each mysql key in the live config without saving. initHistorySubsystem must run
     * afterwards for the keys to take effect.
     */
    void setMysql(int port) {
        Map.<String, Object>of("enabled", true, "host", "127.0.0.1", "port", port, "database", "pulsar_test",
                "username", "pulsar", "password", "pulsar", "table", TABLE).forEach((k, val) -> plugin.getConfig().set("mysql." + k, val));
    }

    /**
     * Opens a connection per call and binds args in order. For statements without a result set it
     * returns the update count; otherwise it returns the first column of the first row, which fits
     * COUNT queries. Errors are rethrown unchecked so the helper works inside tickUntil lambdas.
     */
    static int sql(String q, Object... args) {
        try (Connection c = DriverManager.getConnection(DB, "pulsar", "pulsar"); PreparedStatement st = c.prepareStatement(q)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            if (!st.execute()) return st.getUpdateCount();
            try (ResultSet rs = st.getResultSet()) { rs.next(); return rs.getInt(1); }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    List<String> hitsOf(Player p) {
        // Renders each stored hit as ms, target and cheat01, so hit lists can be compared for
        // equality across a restart.
        return plugin.states.get(p.getUniqueId()).lastHits.stream().map(h -> h.ms + " " + h.target + " " + h.cheat01).toList();
    }

    static int cachedHits(File cache, UUID u) {
        List<?> l = YamlConfiguration.loadConfiguration(cache).getList("players." + u + ".lastHits");
        // Returns -1 when the player has no lastHits key at all, which is distinct from a cached
        // empty list.
        return l == null ? -1 : l.size();
    }

    @Test
    void pacCacheSavedOnQuitAndDisableRestoredOnEnableAndJoin() throws Exception {
        passGate();
        Player alice = host.addPlayer("Alice"), bob = host.addPlayer("Bob");
        // Waits for the persisted cache load to finish before recording any hits.
        tickUntil(() -> plugin.persistedPacDataLoaded);
        // alice gets seven hits with indexes stepping from 0.3 to 0.9; bob gets two default ones.
        for (int i = 0; i < 7; i++) detect(alice, bob, 3000 - i, 0.3 + i / 10.0);
        for (int i = 0; i < 2; i++) detect(bob, alice, 2000 - i);
        List<String> aliceHits = hitsOf(alice), bobHits = hitsOf(bob);
        List<Double> aliceLast5 = plugin.states.get(alice.getUniqueId()).getLast5HitChances01();
        assertEquals(7, aliceHits.size());

        File cache = new File(dir.toFile(), "pac-cache.yml");
        UUID a = alice.getUniqueId(), b = bob.getUniqueId();
        host.quit(alice);
        // After the quit, alice's seven hits must reach the file. bob, still online, has no entry
        // until disable writes him.
        host.tick(400);
        tickUntil(() -> cachedHits(cache, a) == 7);
        assertEquals(-1, cachedHits(cache, b));
        host.disable();
        assertEquals(2, cachedHits(cache, b));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(cache);
        // Edits the saved file directly. An 80 percent confidence dated 15 minutes back must
        // reload as a suspicion memory near 0.4, half of 0.8, so the stored value decays with its
        // age.
        saved.set("players." + b + ".currentConfidencePct", 80);
        saved.set("players." + b + ".updatedAtMs", System.currentTimeMillis() - 15 * 60_000L);
        saved.save(cache);

        // A new Host over the same data folder acts as a restart. bob joins before enable and
        // alice after passGate, covering restore on enable and restore on join.
        host = new Host(dir.toFile());
        host.load();
        bob = host.addPlayer("Bob");
        plugin = (PulsarAC) host.enable();
        tickUntil(() -> plugin.persistedPacDataLoaded);
        assertEquals(bobHits, hitsOf(bob));
        assertEquals(0.4, plugin.states.get(b).getSuspicionMemory01(System.currentTimeMillis()), 0.01);
        passGate();
        alice = host.addPlayer("Alice");
        assertEquals(aliceHits, hitsOf(alice));
        assertEquals(aliceLast5, plugin.states.get(a).getLast5HitChances01());
    }

    @Test
    void pacPersistenceOffWritesNothing() throws Exception {
        // Saved to disk and applied through pac reload, so the switch goes through the normal
        // reload path.
        plugin.getConfig().set("pacPersistence.enabled", false);
        plugin.saveConfig();
        host.console("pac reload");
        passGate();
        Player alice = host.addPlayer("Alice"), bob = host.addPlayer("Bob");
        host.tick(5);
        detect(alice, bob, 0);
        host.quit(alice);
        // Ticks past the 400 that preceded the quit save in the cache test, and disable follows.
        // Even so, no cache file may be created.
        host.tick(401);
        host.disable();
        assertFalse(new File(dir.toFile(), "pac-cache.yml").exists());
    }
}
