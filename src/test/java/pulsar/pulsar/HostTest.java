/*
 * Gives each test a fresh server in its own temporary folder, enabled before the test and disabled
 * after it, plus the helpers every subclass uses: passGate sets licenseValidated and runs the rest
 * of startup, staff adds an op, tickUntil polls a condition and has searches message lines.
 */
package pulsar.pulsar;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the stand-in server with the plug-in enabled, as the start does; tests pass the licence gate by their own call. */
abstract class HostTest {
    @TempDir
    Path dir;
    Host host;
    PulsarAC plugin;

    @BeforeEach
    void startServer() throws Exception {
        host = new Host(dir.toFile());
        plugin = (PulsarAC) host.enable();
    }

    @AfterEach
    void stopServer() {
        host.disable();
    }

    /** The test's own step past the licence gate. */
    void passGate() {
        plugin.licenseValidated = true;
        plugin.lifecycleModule.continueRuntimeStartup();
    }

    Player staff(String name) {
        Player p = host.addPlayer(name);
        p.setOp(true);
        return p;
    }

    /** Ticks until the condition holds, at most about ten seconds. */
    void tickUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of one tick and a 20 ms sleep give about ten seconds; the sleep leaves
        // asynchronous work time between ticks.
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) return;
            host.tick(1);
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * Substring match, so a test can check part of a coloured or formatted message.
     */
    static boolean has(java.util.List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }
}
