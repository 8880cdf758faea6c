/*
 * Drives simulated client packets through the host harness and checks that the plugin's packet
 * listeners update each player's combat state: position, rotation deltas, swing rate, and attack
 * attempts with their reach. Packets are sent either through the Packets helper or through host
 * movement calls. Tests that need tracked players call passGate first, so the plugin holds state
 * for players who join afterwards. Other tests cover cancellation by foreign listeners on the
 * PacketEvents path and the ProtocolLib-style path, listener removal on disable, the console log
 * filters, and the enable step that drops a same-named listener left by another class loader.
 */
package pulsar.pulsar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import pulsar.pulsar.combat.AttemptReachStamp;
import pulsar.pulsar.combat.PlayerCombatState;
import standin.Packets;

import static org.junit.jupiter.api.Assertions.*;

/** Packet capture through PacketEvents and the shim; console filters; stale listener cleaner. */
class PacketCaptureTest extends HostTest {
    /** Held so the enable's filter stays on this logger (the logging API keeps named loggers weakly). */
    static final Logger PROTOCOL_LIB = Logger.getLogger("ProtocolLib");

    /**
     * Looks up the combat state the plugin keeps per player UUID. It gives null for players the
     * plugin never started tracking, such as one added before passGate.
     */
    PlayerCombatState st(Player p) {
        return plugin.states.get(p.getUniqueId());
    }

    /**
     * Places the player at x 0, y 64 and the given z, with the given yaw and pitch 0. Two players
     * at z 0 and z 3 therefore stand three blocks apart on one axis.
     */
    Player at(String name, double z, float yaw) {
        return host.addPlayer(name, new Location(host.world(), 0, 64, z, yaw, 0));
    }

    @Test
    void movementAndRotationPacketsChangeTheState() {
        passGate();
        Player a = at("Alice", 0, 0);
        // The first move sets the baseline position. The second moves 1.5 blocks along x, so lastX
        // and a nonzero horizontal speed can be checked.
        host.move(a, new Location(host.world(), 0, 64, 0, 0, 0));
        host.move(a, new Location(host.world(), 1.5, 64, 0, 0, 0));
        assertEquals(1.5, st(a).lastX, 1e-9);
        assertTrue(st(a).speedXZ > 0);
        // Turning from yaw 0, pitch 0 to yaw 30, pitch 10 must give deltas of exactly those
        // amounts and put a sample into the one-second rotation window.
        host.look(a, 30f, 10f);
        assertEquals(30f, st(a).deltaYaw, 1e-4);
        assertEquals(10f, st(a).deltaPitch, 1e-4);
        assertFalse(st(a).rot1s.isEmpty());
    }

    @Test
    void swingsRaiseCpsAndAnAttackOnAPlayerRecordsTheAttemptWithItsReach() {
        passGate();
        Player a = at("Alice", 0, 0);
        // Yaw 180 turns the second player toward the first, three blocks away along z.
        Player b = at("Bob", 3, 180);
        // Three swing packets inside one second must count as a CPS of 3.
        for (int i = 0; i < 3; i++) Packets.swing(a);
        assertEquals(3, st(a).getCps1s());

        // A non-null result means the attack went out. It must add one attempt and queue a pending
        // attack aimed at the target's UUID.
        assertNotNull(host.attack(a, b));
        assertEquals(1, st(a).getAttackAttempts1s());
        assertEquals(b.getUniqueId(), st(a).pendingAttacks.peekLast().targetUuid);
        // Searches for a reach stamp on the target within the last 1000 ms. With centers three
        // blocks apart, the measured reach must lie within 0.2 of 2.7.
        AttemptReachStamp r = st(a).getRecentAttemptReachStamp(b.getUniqueId(), System.currentTimeMillis(), 1000);
        assertNotNull(r);
        assertEquals(2.7, r.reach, 0.2);

        // An id no entity has and an entity that is not a player record nothing.
        Entity pig = host.world().spawnEntity(b.getLocation(), EntityType.PIG);
        Packets.attack(a, 987654);
        Packets.attack(a, pig.getEntityId());
        // Both counters stay at 1, so neither the unknown id nor the pig added an attempt or a
        // reach sample.
        assertEquals(1, st(a).getAttackAttempts1s());
        assertEquals(1, st(a).attemptReach1s.size());
    }

    @Test
    void cancelledPacketsStayCancelled() {
        passGate();
        Player a = at("Alice", 0, 0);
        // LOWEST priority makes this listener run before the plugin's own, and it cancels every
        // packet it receives.
        PacketListenerAbstract early = new PacketListenerAbstract(PacketListenerPriority.LOWEST) {
            @Override
            public void onPacketReceive(PacketReceiveEvent e) {
                e.setCancelled(true);
            }
        };
        PacketEvents.getAPI().getEventManager().registerListener(early);
        try {
            // A cancel made before the plugin's handler must survive that handler, so the swing
            // comes back reported as cancelled.
            assertTrue(Packets.swing(a));
        } finally {
            // Unregistered in finally so the cancelling listener cannot stay active for later
            // steps, even if the assertion fails.
            PacketEvents.getAPI().getEventManager().unregisterListener(early);
        }
        // A listener on the plugin's protocolManager, filtered to LOOK, receives the look packet
        // through the shim and can cancel it.
        plugin.protocolManager.addPacketListener(new PacketAdapter(PacketAdapter.params(plugin, PacketType.Play.Client.LOOK)) {
            @Override
            public void onPacketReceiving(PacketEvent e) {
                e.setCancelled(true);
            }
        });
        // The cancelled look is reported as not going through. The swing is a different packet
        // type, so this listener leaves it uncancelled.
        assertFalse(host.look(a, 45f, 0f));
        assertFalse(Packets.swing(a));
    }

    @Test
    void packetsFromPlayersWithoutStateAndUnmappedTypesAreIgnored() {
        // A player added before passGate gets no combat state, and its swing and move packets must
        // not create one.
        Player early = at("Early", 0, 0);
        Packets.swing(early);
        host.move(early, new Location(host.world(), 2, 64, 0));
        assertFalse(plugin.states.containsKey(early.getUniqueId()));

        passGate();
        Player a = at("Alice", 0, 0);
        List<PacketType> seen = new ArrayList<>();
        // Giving no packet types to params makes this listener record every packet the shim
        // forwards.
        plugin.protocolManager.addPacketListener(new PacketAdapter(PacketAdapter.params(plugin)) {
            @Override
            public void onPacketReceiving(PacketEvent e) {
                seen.add(e.getPacketType());
            }
        });
        // KEEP_ALIVE is not mapped to a ProtocolLib type here, so it never reaches the listener
        // and comes back uncancelled. Only the swing's ARM_ANIMATION is recorded.
        assertFalse(Packets.receive(a, com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client.KEEP_ALIVE, List.of(7L)));
        Packets.swing(a);
        assertEquals(List.of(PacketType.Play.Client.ARM_ANIMATION), seen);
    }

    @Test
    void disableRemovesThePluginsListeners() throws Exception {
        passGate();
        Player a = at("Alice", 0, 0);
        Packets.swing(a);
        assertEquals(1, st(a).getCps1s());
        // Disable must tear down the shim, which shows as protocolManager becoming null.
        host.disable();
        assertNull(plugin.protocolManager);

        host.enable();
        passGate();
        // The player's state survives the restart, so the count is measured relative to its
        // earlier value. Exactly one more after one swing proves a single bridge is registered,
        // not a leftover plus a new one.
        int before = st(a).getCps1s();
        Packets.swing(a);
        assertEquals(before + 1, st(a).getCps1s(), "one bridge after disable and enable");
    }

    @Test
    void consoleFiltersDropTheirNoiseAndPassOtherLines() {
        // Captures every record that reaches the root logger, which is where lines let through by
        // the filters end up.
        Logger root = Logger.getLogger("");
        List<String> out = new ArrayList<>();
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                out.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        root.addHandler(h);
        try {
            // Of these four lines, the packetevents startup line and the duplicate-handler warning
            // naming the plugin's own pe-decoder handler must be dropped. The duplicate warning
            // for another handler name must pass.
            for (String m : List.of("[packetevents] Registering packets...", "Duplicate handler name: pe-decoder-PulsarAC",
                    "Duplicate handler name: my-decoder", "Server started")) {
                LogRecord r = new LogRecord(Level.WARNING, m);
                r.setLoggerName("com.github.retrooper.packetevents.PacketEventsAPI");
                root.log(r);
            }
            // The full not-a-depend warning from the ProtocolLib logger is dropped, while the
            // shorter line without that suffix passes.
            PROTOCOL_LIB.warning("Loaded class com.x.Verifier which is not a depend, softdepend, loadbefore or library.");
            PROTOCOL_LIB.warning("Loaded class com.x.Verifier");
        } finally {
            // Removed in finally so the capturing handler does not stay on the shared root logger.
            root.removeHandler(h);
        }
        assertEquals(List.of("Duplicate handler name: my-decoder", "Server started", "Loaded class com.x.Verifier"), out);
    }

    /** A listener class of an earlier load of the plug-in: same name, another class loader. */
    public static class StaleListener extends PacketListenerAbstract {
        /**
         * LOWEST priority plus cancelling every packet makes its presence observable: while it is
         * registered, swings come back cancelled.
         */
        public StaleListener() {
            super(PacketListenerPriority.LOWEST);
        }

        @Override
        public void onPacketReceive(PacketReceiveEvent e) {
            e.setCancelled(true);
        }
    }

    @Test
    void enableRemovesAStaleListenerOfAnEarlierLoad() throws Exception {
        String name = StaleListener.class.getName();
        // Loads only StaleListener child-first by redefining it from the parent's class bytes. The
        // result has the same name as the test's own class but is a distinct class.
        ClassLoader earlier = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String n) throws ClassNotFoundException {
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(n, e);
                }
            }

            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Every other name is delegated to the parent, so PacketListenerAbstract stays
                // shared and the cast on creation succeeds.
                if (!n.equals(name)) return super.loadClass(n, resolve);
                // Takes the same lock as the default loadClass and reuses an earlier definition,
                // because defining one name twice in a loader throws LinkageError.
                synchronized (getClassLoadingLock(n)) {
                    Class<?> c = findLoadedClass(n);
                    return c != null ? c : findClass(n);
                }
            }
        };
        PacketListenerAbstract stale = (PacketListenerAbstract) earlier.loadClass(name).getConstructor().newInstance();
        Player a = at("Alice", 0, 0);
        // Disabled first so the foreign listener is registered while the plugin is off, as an
        // earlier load would have left it.
        host.disable();
        PacketEvents.getAPI().getEventManager().registerListener(stale);
        try {
            // While registered, the foreign listener cancels the swing. After enable the swing is
            // no longer cancelled, so enable must have removed the same-named listener from the
            // other loader.
            assertTrue(Packets.swing(a));
            host.enable();
            assertFalse(Packets.swing(a));
        } finally {
            PacketEvents.getAPI().getEventManager().unregisterListener(stale);
        }
    }
}
