/*
 * Checks the plugin's startup and shutdown: config creation and repair, the command binding, the
 * licence gate that holds back runtime startup, the cache and history saved on disable, reload,
 * and help filtered by permission. Most tests leave out passGate on purpose, so the gated state
 * can be observed.
 */
package pulsar.pulsar;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LifecycleTest extends HostTest {

    @Test
    void enableWritesConfigBindsPacAndRegistersTheBridge() {
        File cfg = new File(dir.toFile(), "config.yml");
        assertTrue(cfg.isFile());
        assertTrue(YamlConfiguration.loadConfiguration(cfg).contains("key"));
        assertTrue(host.console("pac"));
        assertTrue(has(host.consoleLog(), "/pac list"));
        assertNotNull(plugin.protocolManager);
        assertTrue(plugin.protocolReady);
        assertTrue(has(host.consoleLog(), "Key не указан"));
    }

    @Test
    void gateHoldsWithoutKeyAndWhenTheBindHostCannotBeReached() throws Exception {
        // Without a key, 120 ticks still leave the gate shut, runtime startup undone and no GUI
        // manager.
        host.tick(120);
        assertFalse(plugin.licenseValidated);
        assertFalse(plugin.runtimeStartupDone);
        assertNull(plugin.guiManager);

        // Once a key is saved, the plugin tries its bind host, cannot reach it, and stays enabled
        // but gated.
        plugin.getConfig().set("key", "some-key");
        plugin.saveConfig();
        tickUntil(() -> has(host.consoleLog(), "Не удалось связаться с сервером привязки"));
        assertFalse(plugin.licenseValidated);
        assertFalse(plugin.runtimeStartupDone);
        assertTrue(plugin.isEnabled());
    }

    @Test
    void invalidConfigIsMovedAsideAndItsKeyKept() throws Exception {
        host.disable();
        File cfg = new File(dir.toFile(), "config.yml");
        // A probabilityFormat of '%' makes the file invalid on the next enable: it is renamed to a
        // single config-broken- file, and the fresh config keeps the old key.
        java.nio.file.Files.writeString(cfg.toPath(), "key: 'keep-me-9'\ndisplay:\n  probabilityFormat: '%'\n");
        plugin = (PulsarAC) host.enable();
        assertEquals("keep-me-9", YamlConfiguration.loadConfiguration(cfg).getString("key"));
        assertTrue(has(host.consoleLog(), "Invalid config.yml detected"));
        assertEquals(1, dir.toFile().list((d, n) -> n.startsWith("config-broken-")).length);
    }

    @Test
    void disableSavesCacheAndClosesHistory() throws Exception {
        passGate();
        Player a = host.addPlayer("Alice");
        Player b = host.addPlayer("Bob");
        b.teleport(a.getLocation().clone().add(0, 0, 2));
        // One attack and two ticks give the plugin data to write, so disable must produce
        // pac-cache.yml and drop the history sink.
        host.attack(a, b);
        host.tick(2);
        host.disable();
        assertFalse(plugin.isEnabled());
        assertTrue(new File(dir.toFile(), "pac-cache.yml").isFile());
        assertNull(plugin.historySink);
    }

    @Test
    void reloadRereadsSettingsAndStartsWarmup() {
        Player admin = staff("Admin");
        assertTrue(plugin.punishEnabled);
        // The file is changed under the running plugin; only the reload command makes
        // punishEnabled false, and it starts a detection warmup for the online admin.
        plugin.getConfig().set("punishments.enabled", false);
        plugin.saveConfig();
        host.command(admin, "pac reload");
        assertTrue(has(admin.getReceivedMessages(), "перезагружа"));
        assertFalse(plugin.punishEnabled);
        assertTrue(plugin.detectionModule.isDetectionWarmupActive(admin, System.currentTimeMillis()));
    }

    @Test
    void helpAndTabCompletionFollowPermissions() {
        Player admin = staff("Admin");
        Player guest = host.addPlayer("Guest");
        // Help and tab completion list reload only for the op; the guest sees neither and is
        // refused when running it.
        host.command(admin, "pac");
        assertTrue(has(admin.getReceivedMessages(), "/pac reload"));
        List<String> adminTabs = host.server().getPluginManager().tabComplete(admin, "pac ");
        assertTrue(adminTabs.contains("reload"));

        host.command(guest, "pac");
        assertFalse(has(guest.getReceivedMessages(), "/pac reload"));
        assertFalse(host.server().getPluginManager().tabComplete(guest, "pac ").contains("reload"));

        host.command(admin, "pac nosuchthing");
        assertTrue(has(admin.getReceivedMessages(), "Неизвестная команда"));
        host.command(guest, "pac reload");
        assertTrue(has(guest.getReceivedMessages(), "Нет прав"));
    }
}
