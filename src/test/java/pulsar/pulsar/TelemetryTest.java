/*
 * Drives the plugin end to end against a local ModelServer. fight() points telemetry at that
 * server, passes the gate, starts the client and places three players. hit() makes Att attack Vic
 * and waits for the new line in Att's lastHits. Each test then checks what the verdict leads to:
 * staff warnings and click tokens, history entries, per-hit lines, the model list, and events and
 * alerts in both directions. fight() must run first in every test, because hit() and the
 * assertions read the fields it sets.
 */
package pulsar.pulsar;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import pulsar.pulsar.combat.PlayerCombatState.HitHistoryLine;
import standin.ModelServer;

import static org.junit.jupiter.api.Assertions.*;

/** Hits judged by the model server stand-in, telemetry, staff output. */
class TelemetryTest extends HostTest {
    ModelServer ms;
    Player staff, att, vic;

    @AfterEach
    void closeModelServer() {
        // ms is still null when a test fails before fight() assigns it, so this check keeps the
        // cleanup from throwing.
        if (ms != null) ms.close();
    }

    /** Telemetry pointed at the stand-in, past the gate; staff 20 blocks off, Att faces Vic 5 blocks away. */
    void fight() throws Exception {
        // Later tests expect these three values: rank "pro" in accountRank, alpha and beta in the
        // model list, and "srv-42" in remoteAssignedServerId.
        ms = new ModelServer("pro", List.of("alpha", "beta"), "srv-42");
        plugin.getConfig().set("telemetry.host", "127.0.0.1");
        plugin.getConfig().set("telemetry.port", ms.getPort());
        // A one-hour flush period leaves queued history in plugin.historyQueue during a test, so
        // the size checks can read it there.
        plugin.getConfig().set("history.flushSeconds", 3600);
        plugin.saveConfig();
        passGate();
        plugin.telemetryModule.startTelemetryClient(); // as the bind approval does
        // Staff stands 20 blocks from Att and about 20.6 blocks from Vic. The notification radius
        // checks rely on these distances.
        staff = host.addPlayer("Staff", new Location(host.world(), 0, 64, 20));
        staff.setOp(true);
        // Yaw -90 turns Att toward positive x, where Vic stands 5 blocks away.
        att = host.addPlayer("Att", new Location(host.world(), 0, 64, 0, -90f, 0f));
        vic = host.addPlayer("Vic", new Location(host.world(), 5, 64, 0));
        // Both warmup deadlines are cleared so that the first hit is judged right away.
        plugin.detectionWarmupUntilMs = 0;
        plugin.detectionWarmupUntilByPlayer.clear();
    }

    ArrayDeque<HitHistoryLine> hits() {
        return plugin.states.get(att.getUniqueId()).lastHits;
    }

    /** Att hits Vic; waits until the verdict (or its absence) has been processed. */
    HitHistoryLine hit() throws Exception {
        // Att may have no state until this hit creates it, so the baseline is then 0.
        int n = plugin.states.containsKey(att.getUniqueId()) ? hits().size() : 0;
        host.attack(att, vic);
        // containsKey guards hits(), which reads Att's state. The wait ends once lastHits grows
        // past the baseline, and peekLast then returns the newest line.
        tickUntil(() -> plugin.states.containsKey(att.getUniqueId()) && hits().size() > n);
        return hits().peekLast();
    }

    @Test
    void farHitGetsHighVerdictClickableWarningAndHistoryCloseHitLow() throws Exception {
        fight();
        HitHistoryLine far = hit();
        assertTrue(far.detect);
        assertTrue(far.r01 > 0.8);
        tickUntil(() -> has(staff.getReceivedMessages(), "Att провалил проверку Reach 1x"));
        assertTrue(has(host.consoleLog(), "Att провалил проверку Reach 1x"));
        assertEquals(1, plugin.historyQueue.size());
        assertEquals("reach", plugin.historyQueue.peek().type);

        BaseComponent[] line = staff.getReceivedComponents().get(0);
        ClickEvent click = line[0].getClickEvent();
        assertEquals(ClickEvent.Action.RUN_COMMAND, click.getAction());
        // The text after the command prefix is the key into plugin.warnClicks, so it must map back
        // to the suspect Att.
        String token = click.getValue().substring("/pac punish ".length());
        assertTrue(click.getValue().startsWith("/pac punish "));
        assertEquals("Att", plugin.warnClicks.get(token).suspectName);
        // Colour codes are stripped from the hover text so that they cannot split the phrase being
        // searched for.
        assertTrue(ChatColor.stripColor(BaseComponent.toPlainText(line[0].getHoverEvent().getValue())).contains("забанить Att"));

        // At 2.5 blocks r01 stays low and there is no detection, so no second click token is
        // stored.
        vic.teleport(new Location(host.world(), 2.5, 64, 0));
        HitHistoryLine close = hit();
        assertFalse(close.detect);
        assertTrue(close.r01 < 0.3);
        assertEquals(1, plugin.warnClicks.size());
    }

    @Test
    void warningWithoutClickWhenWarnClickIsOff() throws Exception {
        fight();
        // With warnClick off, the warning arrives as a plain message, with no components and no
        // stored tokens.
        plugin.warnClickEnabled = false;
        hit();
        tickUntil(() -> has(staff.getReceivedMessages(), "провалил проверку"));
        assertTrue(staff.getReceivedComponents().isEmpty());
        assertTrue(plugin.warnClicks.isEmpty());
    }

    @Test
    void hitWhileModelServerIsDownIsProcessedWithoutProbabilities() throws Exception {
        fight();
        // With the server closed, the hit is still recorded, but detect is false, r01 is exactly
        // 0.0 and no request is logged.
        ms.close();
        HitHistoryLine h = hit();
        assertFalse(h.detect);
        assertEquals(0.0, h.r01);
        assertTrue(ms.requests.isEmpty());
        assertEquals(1, hits().size());
        // Forty extra ticks give a late warning time to appear before the test asserts that there
        // is none.
        host.tick(40);
        assertFalse(has(staff.getReceivedMessages(), "провалил"));
    }

    @Test
    void telemetryEventsAndAlertsReachBothSides() throws Exception {
        fight();
        // Three join events arrive, one each for Staff, Att and Vic. The first carries the server
        // id from the first hello.
        tickUntil(() -> ms.events("join").size() == 3);
        assertEquals(ms.hellos.get(0), ms.events("join").get(0).serverId());
        // Moving to x 0.3 yields both a move and a move_packet event. The packet event reports
        // packetX as the string "0.3".
        host.move(att, new Location(host.world(), 0.3, 64, 0.1, -90f, 0f));
        tickUntil(() -> !ms.events("move").isEmpty() && !ms.events("move_packet").isEmpty());
        ModelServer.Event mp = ms.events("move_packet").get(0);
        assertEquals("Att", mp.player());
        assertEquals(0.3, mp.x(), 1e-9);
        assertEquals("0.3", mp.extra().get("packetX"));

        // The alert is pushed only after the plugin holds "srv-42" as its assigned id.
        tickUntil(() -> "srv-42".equals(plugin.remoteAssignedServerId));
        ms.pushAlert("reach", "Att", 0.93, "alert text", Map.of());
        tickUntil(() -> has(staff.getReceivedMessages(), "reach » Att 0.93 alert text"));
        assertFalse(has(att.getReceivedMessages(), "alert text"));

        host.quit(vic);
        tickUntil(() -> ms.events("quit").size() == 1);
        assertEquals("Vic", ms.events("quit").get(0).player());
    }

    @Test
    void stateUpdateFillsModelListAndSwitchReachesTheServer() throws Exception {
        fight();
        host.command(staff, "pac model list");
        // Right after fight(), before any state update, the list is empty. accountRank becoming
        // "pro" marks the update's arrival.
        assertTrue(has(staff.getReceivedMessages(), "Модели ещё не получены"));
        tickUntil(() -> "pro".equals(plugin.accountRank));
        host.command(staff, "pac model list");
        assertTrue(has(staff.getReceivedMessages(), "модели (pro): alpha · beta"));
        host.command(staff, "pac model gamma");
        assertTrue(has(staff.getReceivedMessages(), "Модель gamma не найдена"));
        host.command(staff, "pac model beta");
        assertTrue(has(staff.getReceivedMessages(), "Модель переключается на beta."));
        // ModelServer sees the switch to beta once a hit follows it. The switch is then saved to
        // remoteActiveModel.
        hit();
        assertEquals("beta", ms.activeModel);
        tickUntil(() -> "beta".equals(plugin.getConfig().getString("remoteActiveModel")));
    }

    @Test
    void notificationsOnRadiusOffAndPerHitLine() throws Exception {
        fight();
        host.command(staff, "pac notifications on");
        assertTrue(has(staff.getReceivedMessages(), "Уведомления о ударах: ВКЛ (весь сервер)."));
        hit();
        assertTrue(has(staff.getReceivedMessages(), "Att » Vic | Index=0.990 | Нагрев: 0.990"));

        // At radius 10, Staff (20 blocks away) gets no line. At radius 30, Staff gets one.
        host.command(staff, "pac notifications 10");
        assertTrue(has(staff.getReceivedMessages(), "Уведомления о ударах: ВКЛ (радиус: 10 блоков)."));
        long before = count(staff, "Att » Vic");
        hit();
        assertEquals(before, count(staff, "Att » Vic"));
        host.command(staff, "pac notifications 30");
        hit();
        assertEquals(before + 1, count(staff, "Att » Vic"));

        host.command(staff, "pac notifications off");
        assertTrue(has(staff.getReceivedMessages(), "Уведомления о ударах: ВЫКЛ."));
        hit();
        assertEquals(before + 1, count(staff, "Att » Vic"));
    }

    @Test
    void warmupAfterReloadSuppressesTheWarning() throws Exception {
        fight();
        // After the reload, a hit with r01 above 0.8 is still not a detection. No warning, history
        // entry or token follows.
        host.command(staff, "pac reload");
        HitHistoryLine h = hit();
        assertTrue(h.r01 > 0.8);
        assertFalse(h.detect);
        host.tick(40);
        assertFalse(has(staff.getReceivedMessages(), "провалил"));
        assertTrue(plugin.historyQueue.isEmpty());
        assertTrue(plugin.warnClicks.isEmpty());
    }

    /**
     * Counts messages rather than occurrences, so a message that contains part twice adds only
     * one.
     */
    static long count(Player p, String part) {
        return p.getReceivedMessages().stream().filter(l -> l.contains(part)).count();
    }
}
