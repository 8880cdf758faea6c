/*
 * Drives the monitoring GUIs from made-up verdicts: suspects joins staff, a victim and three
 * suspects, and verdict lets each attack land in the telemetry queue, then hands the polled hit
 * straight to processHit with a fixed TypeProbs, so no model server takes part. The tests open the
 * list, history, hologram and spectator views by command or click and read back inventory slots,
 * item text, display entities and game modes. top and text read the viewer's open inventory and an
 * item's name plus lore, which is where the assertions look.
 */
package pulsar.pulsar;

import java.util.List;
import java.util.Map;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import pulsar.pulsar.combat.PendingRemoteMlHit;
import pulsar.pulsar.combat.TypeProbs;
import pulsar.pulsar.gui.HistoryGuiHolder;
import pulsar.pulsar.gui.ListGuiHolder;

import static org.junit.jupiter.api.Assertions.*;

/** The monitor and history GUIs, holograms and the spectator camera, with verdicts fed as the telemetry module hands them on. */
class GuiTest extends HostTest {
    /**
     * Three fixed verdicts that should sort as high, medium and low severity; the HIGH suspect's
     * list card shows 0.950.
     */
    static final TypeProbs HIGH = new TypeProbs(0.97, 0.2, 0.95, true, "reach", 0.95, 0.95, 5, false);
    static final TypeProbs MED = new TypeProbs(0.5, 0.4, 0.5, false, "", 0.5, 0.5, 2, false);
    static final TypeProbs LOW = new TypeProbs(0.05, 0.05, 0.05, false, "", 0.05, 0.05, 0, false);

    /**
     * Set by suspects before any test body reads them.
     */
    Player mod, vic, hi, mid, lo;

    /** Staff "Mod", victim "Vic" and three suspects joined low first; each suspect's hits get its verdict. */
    void suspects(int rounds) {
        passGate();
        Location s = host.world().getSpawnLocation();
        mod = host.addPlayer("Mod", s.clone().add(0, 0, -4));
        mod.setOp(true);
        vic = host.addPlayer("Vic", s.clone().add(0, 0, 2.5));
        lo = host.addPlayer("Lo", s.clone().add(-1, 0, 0));
        mid = host.addPlayer("Mid", s.clone().add(1, 0, 0));
        hi = host.addPlayer("Hi", s.clone());
        // Each round gives every suspect one hit and then 25 ticks; Mid's first round gets a
        // flagged reach verdict, but later rounds fall back to MED, so Mid ends below Hi.
        for (int i = 0; i < rounds; i++) {
            verdict(hi, HIGH);
            if (i == 0) verdict(mid, new TypeProbs(0.9, 0.2, 0.9, true, "reach", 0.5, 0.5, 2, false));
            else verdict(mid, MED);
            verdict(lo, LOW);
            host.tick(25);
        }
    }

    /** The attacker hits Vic; the queued hit gets the given verdict, as the telemetry module's batch answer would. */
    void verdict(Player attacker, TypeProbs probs) {
        // attack must return an event, and the plugin must have queued a hit to poll; a null here
        // means the hit never reached telemetry.
        assertNotNull(host.attack(attacker, vic));
        PendingRemoteMlHit p = plugin.telemetryModule.queue.poll();
        assertNotNull(p);
        plugin.telemetryModule.processHit(p, probs);
    }

    /**
     * Null when no view is open, so tickUntil can wait for a GUI to appear.
     */
    Inventory top(Player p) { return p.getOpenInventory() == null ? null : p.getOpenInventory().getTopInventory(); }

    String text(ItemStack it) { return it.getItemMeta().getDisplayName() + it.getItemMeta().getLore(); }

    @Test
    void listOrdersCardsBySeverityAndACardOpensHistory() throws Exception {
        suspects(2);
        hi.setPing(42);
        host.command(mod, "pac list");
        // The list opens asynchronously, so the test waits for a ListGuiHolder and then ten more
        // ticks for the cards to fill.
        tickUntil(() -> top(mod) != null && top(mod).getHolder() instanceof ListGuiHolder);
        host.tick(10);
        Inventory list = top(mod);
        assertEquals(54, list.getSize());
        // Cards start at slot 10 and run by severity: red Hi, orange Mid, lime Lo, the reverse of
        // the join order.
        assertEquals(Material.RED_DYE, list.getItem(10).getType());
        assertEquals(Material.ORANGE_DYE, list.getItem(11).getType());
        assertEquals(Material.LIME_DYE, list.getItem(12).getType());
        String card = text(list.getItem(10));
        assertTrue(card.contains("Hi §8(§c5") && card.contains("ВЫСОКИЙ") && card.contains("0.950"), card);
        for (String part : List.of("Index:", "Heat:", "Клиент:", "Пинг: §a42")) assertTrue(card.contains(part), part);
        assertTrue(text(list.getItem(11)).contains("Mid") && text(list.getItem(12)).contains("Lo"));

        // Slot 60 lies in the viewer's own inventory below the 54-slot list, and clicks there are
        // cancelled too; so are drags, and the same list stays open.
        assertTrue(host.click(mod, 60).isCancelled());
        assertTrue(host.call(new InventoryDragEvent(mod.getOpenInventory(), Map.of(10, new ItemStack(Material.STONE)))).isCancelled());
        assertSame(list, top(mod));
        // Clicking Hi's card swaps in a history view for Hi whose first entry carries the warning
        // mark.
        assertTrue(host.click(mod, 10).isCancelled());
        HistoryGuiHolder h = (HistoryGuiHolder) top(mod).getHolder();
        assertEquals(hi.getUniqueId(), h.target);
        assertTrue(text(top(mod).getItem(0)).contains("⚠"));

        Player guest = host.addPlayer("Guest");
        host.command(guest, "pac list");
        host.console("pac list");
        assertTrue(has(guest.getReceivedMessages(), "Нет прав."));
        assertTrue(has(host.consoleLog(), "только игроку"));
        // With history turned off, the list command answers with a message instead of opening.
        plugin.historyEnabled = false;
        host.command(mod, "pac list");
        assertTrue(has(mod.getReceivedMessages(), "История детектов отключена."));
    }

    @Test
    void historyPagesClearsAndGoesBack() throws Exception {
        suspects(1);
        // 460 more hits from Hi push the history past one page.
        for (int i = 0; i < 460; i++) verdict(hi, LOW);
        // The console ban and the evidence buffer give the clear button more to undo.
        host.server().dispatchCommand(host.server().getConsoleSender(), "ban Hi cheating");
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Hi"));
        assertNotNull(plugin.punishEvidenceBuffers.get(hi.getUniqueId()));

        host.command(mod, "pac history Hi");
        Inventory page0 = top(mod);
        // Page 0 has no previous arrow in slot 45 but a next arrow in slot 46; page 1 shows an
        // entry in slot 0 and none in slot 2, and slot 45 goes back.
        assertNotEquals(Material.ARROW, page0.getItem(45).getType());
        assertEquals(Material.ARROW, page0.getItem(46).getType());
        assertTrue(host.click(mod, 46).isCancelled());
        assertEquals(1, ((HistoryGuiHolder) top(mod).getHolder()).page);
        assertNotNull(top(mod).getItem(0));
        assertNull(top(mod).getItem(2));
        host.click(mod, 45);
        assertEquals(0, ((HistoryGuiHolder) top(mod).getHolder()).page);

        // Slot 50 clears everything for Hi: the last hits, the evidence buffer and the name ban,
        // and the view is emptied; the confirmation comes later, hence the wait.
        host.click(mod, 50);
        tickUntil(() -> has(mod.getReceivedMessages(), "очищены"));
        assertTrue(plugin.states.get(hi.getUniqueId()).lastHits.isEmpty());
        assertNull(plugin.punishEvidenceBuffers.get(hi.getUniqueId()));
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Hi"));
        assertNull(top(mod).getItem(0));

        // Slot 53 returns to the list view.
        host.click(mod, 53);
        tickUntil(() -> top(mod).getHolder() instanceof ListGuiHolder);
    }

    @Test
    void consoleHistoryPrintsLinesAndErrors() throws Exception {
        suspects(1);
        // From the console the history prints as numbered text lines naming the victim, not as a
        // GUI.
        host.console("pac history Hi");
        assertTrue(has(host.consoleLog(), "история Hi"));
        assertTrue(has(host.consoleLog(), "01 │") && has(host.consoleLog(), "Vic"));
        host.console("pac history Nobody");
        assertTrue(has(host.consoleLog(), "История не найдена."));
        host.console("pac history");
        assertTrue(has(host.consoleLog(), "/pac history <ник>"));
        Player guest = host.addPlayer("Guest");
        host.command(guest, "pac history Hi");
        assertTrue(has(guest.getReceivedMessages(), "Нет прав."));
    }

    /**
     * Text displays whose X and Z equal the target's and whose text contains INDEX, that is,
     * holograms standing over that player.
     */
    List<TextDisplay> displaysOver(Player target) {
        return host.entities().stream().filter(e -> e.getType() == EntityType.TEXT_DISPLAY)
                .map(e -> (TextDisplay) e)
                .filter(e -> e.getLocation().getX() == target.getLocation().getX() && e.getLocation().getZ() == target.getLocation().getZ()
                        && e.getText() != null && e.getText().contains("INDEX")).toList();
    }

    @Test
    void hologramsShowOnlyToTheirViewerAndFollowTheTarget() throws Exception {
        suspects(1);
        host.command(mod, "pac holographic on");
        tickUntil(() -> displaysOver(hi).size() == 1);
        TextDisplay d = displaysOver(hi).get(0);
        // The hologram floats 3.05 above the target's Y, is visible to Mod but hidden from Vic,
        // and none is drawn over Mod himself.
        assertEquals(hi.getLocation().getY() + 3.05, d.getLocation().getY(), 1e-9);
        assertTrue(d.getText().contains("0.950"), d.getText());
        assertTrue(mod.canSee(d));
        assertFalse(vic.canSee(d));
        assertTrue(displaysOver(mod).isEmpty());

        // After the target moves, the same display entity is reused and kept 3.05 above him.
        host.move(hi, hi.getLocation().add(3, 1, 1));
        tickUntil(() -> displaysOver(hi).size() == 1);
        assertSame(d, displaysOver(hi).get(0));
        assertEquals(hi.getLocation().getY() + 3.05, d.getLocation().getY(), 1e-9);

        // Turning holograms off removes every text display within two ticks; an unknown argument
        // prints the usage.
        host.command(mod, "pac holographic off");
        host.tick(2);
        assertTrue(host.entities().stream().noneMatch(e -> e.getType() == EntityType.TEXT_DISPLAY));
        host.command(mod, "pac holographic maybe");
        assertTrue(has(mod.getReceivedMessages(), "/pac holographic [on|off]"));
        host.console("pac holographic on");
        assertTrue(has(host.consoleLog(), "только игроку"));
    }

    @Test
    void specWatchesTheTopSuspectSkipsAndRestores() throws Exception {
        suspects(3);
        // Mod starts in creative at a recorded origin, so the test can check that both are
        // restored on stop.
        Location origin = new Location(host.world(), 60.5, 64, 0.5);
        mod.teleport(origin);
        mod.setGameMode(GameMode.CREATIVE);
        host.command(mod, "pac spec stop");
        assertTrue(has(mod.getReceivedMessages(), "Спек не активен."));

        host.command(mod, "pac spec");
        assertEquals(GameMode.SPECTATOR, mod.getGameMode());
        // Spec goes to the top suspect, Hi, in spectator mode and within 8 blocks of him.
        assertTrue(mod.getLocation().distance(hi.getLocation()) < 8, mod.getLocation().toString());
        assertTrue(has(mod.getReceivedMessages(), "камера на Hi"));
        // A change of game mode while spectating is reverted on the next tick.
        mod.setGameMode(GameMode.SURVIVAL);
        host.tick(1);
        assertEquals(GameMode.SPECTATOR, mod.getGameMode());

        // next steps to Mid, and the one after that returns to the origin point instead of going
        // on to Lo; stop restores creative mode and the exact origin.
        host.command(mod, "pac spec next");
        assertTrue(has(mod.getReceivedMessages(), "камера на Mid"));
        host.command(mod, "pac spec next");
        assertTrue(has(mod.getReceivedMessages(), "Вернул на исходную точку"));
        host.command(mod, "pac spec stop");
        assertEquals(GameMode.CREATIVE, mod.getGameMode());
        assertEquals(origin, mod.getLocation());

        host.command(mod, "pac history Lo");
        // Slot 48 of Lo's history starts spectating Lo directly, with Lo as the spectator target
        // after three ticks.
        host.click(mod, 48);
        host.tick(3);
        assertEquals(GameMode.SPECTATOR, mod.getGameMode());
        assertSame(lo, mod.getSpectatorTarget());

        // An unknown player name gets the usage line; the console and players without the spec
        // permission are refused.
        host.command(mod, "pac spec Nobody");
        assertTrue(has(mod.getReceivedMessages(), "/pac spec [ник|next|stop]"));
        host.console("pac spec");
        assertTrue(has(host.consoleLog(), "только игрокам"));
        Player guest = host.addPlayer("Guest");
        host.command(guest, "pac spec");
        assertTrue(has(guest.getReceivedMessages(), "Нет прав: pulsarac.ac.spec"));
    }
}
