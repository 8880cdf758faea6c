/*
 * Runs the punishment flow end to end through the host harness: the ban and banip commands,
 * token-based punish, automatic punishment from model verdicts, and the dump command. A punishment
 * drops the suspect's items and later dispatches a ban or configured command. With a nonzero
 * animation setting it runs as a sequence tracked in activePunishSequences, which moves the
 * player, plays effects, and ends on completion, on quit, or is aborted by disable. Settings
 * change through settings, which writes config keys and reloads the settings module so each change
 * applies at once.
 */
package pulsar.pulsar;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import pulsar.pulsar.combat.PlayerCombatState;
import pulsar.pulsar.combat.TypeProbs;
import pulsar.pulsar.punish.WarnClick;

import static org.junit.jupiter.api.Assertions.*;

/** /pac punish, auto-punish, the punish sequence, /pac ban|banip, /pac dump. */
class PunishTest extends HostTest {

    /**
     * Takes alternating key and value arguments; an odd count throws on the last index.
     * loadSettings then reapplies the config to the plugin.
     */
    void settings(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) plugin.getConfig().set((String) kv[i], kv[i + 1]);
        plugin.configModule.loadSettings();
    }

    Player armedSuspect(String name) {
        Player p = host.addPlayer(name);
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        // Armor contents run boots, leggings, chestplate, helmet, so the shield goes into the
        // helmet slot.
        p.getInventory().setArmorContents(new ItemStack[] {null, null, null, new ItemStack(Material.SHIELD)});
        return p;
    }

    boolean droppedSword() {
        return dropped(Material.DIAMOND_SWORD) > 0;
    }

    long dropped(Material m) {
        // Counts dropped item entities of one material anywhere in the host's entities.
        return host.entities().stream().filter(e -> e instanceof Item i && i.getItemStack().getType() == m).count();
    }

    /** A model verdict for one hit of a on v, as the remote answer hands it on. */
    void verdict(Player a, Player v, boolean punishNow) {
        long now = System.currentTimeMillis();
        // computeIfAbsent creates combat states even for players the plugin is not tracking yet.
        PlayerCombatState st = plugin.states.computeIfAbsent(a.getUniqueId(), PlayerCombatState::new);
        PlayerCombatState vs = plugin.states.computeIfAbsent(v.getUniqueId(), PlayerCombatState::new);
        // punishNow is the only field that varies; the rest describe a confident reach verdict.
        TypeProbs probs = new TypeProbs(0.99, 0.05, 0.9, true, "reach", 0.95, 0.9, 3, punishNow);
        // The hit info is computed from the two players' current positions and states at this
        // moment, with damage as the source.
        plugin.combatModule.processHitDetectionResult(a, v, v, st, vs, plugin.combatModule.computeHitInfo(a, v, st, now, "damage"),
                now, true, false, false, false, false, probs);
    }

    @Test
    void banWithoutAnimationDropsInventoryAndBansAfterTheDelay() throws Exception {
        passGate();
        // Animation 0 starts no sequence, so items drop at once and the ban follows after a delay.
        // The broadcast announces it in the meantime.
        settings("punishments.animation", 0, "punishments.banBroadcast.enabled", true);
        Player cheater = armedSuspect("Cheater");
        assertTrue(host.console("pac ban Cheater cheating"));
        assertTrue(droppedSword());
        assertEquals(1, dropped(Material.SHIELD));
        assertNull(cheater.getInventory().getItem(0));
        assertTrue(plugin.activePunishSequences.isEmpty());
        // After 10 ticks the broadcast has reached the player but the ban is not dispatched yet.
        host.tick(10);
        assertFalse(host.dispatched().contains("ban Cheater cheating"));
        assertTrue(has(cheater.getReceivedMessages(), "Cheater забанен модератором CONSOLE"));
        tickUntil(() -> host.dispatched().contains("ban Cheater cheating"));
        // The server's name ban list must then contain the player.
        assertTrue(host.server().getBanList(org.bukkit.BanList.Type.NAME).isBanned("Cheater"));
    }

    @Test
    void animatedBanMovesTheSuspectWithItsProfileThenDropsAndBans() throws Exception {
        passGate();
        settings("punishments.animation", 2); // ascension: flame dust, crit sparks, fire-charge start sound
        Player cheater = armedSuspect("Cheater");
        World w = cheater.getWorld();
        double y0 = cheater.getLocation().getY();
        host.console("pac ban Cheater cheating");
        // The sword leaves slot 0 immediately, yet nothing drops until the end, so the sequence
        // holds the items.
        assertTrue(plugin.activePunishSequences.containsKey(cheater.getUniqueId()));
        assertNull(cheater.getInventory().getItem(0));
        assertTrue(has(names(w.getPlayedSounds()), "ITEM_FIRECHARGE_USE"));
        // After 50 ticks the player has risen more than a block and flame and crit particles have
        // played, but there is no ban and no drop yet.
        host.tick(50);
        assertTrue(cheater.getLocation().getY() > y0 + 1);
        assertTrue(has(names(w.getPlayedParticles()), "FLAME"));
        assertTrue(has(names(w.getPlayedParticles()), "CRIT"));
        assertFalse(host.dispatched().contains("ban Cheater cheating"));
        assertFalse(droppedSword());
        // At the end the sequence is cleared, the player is dead, the held items drop and an
        // explosion sound plays.
        tickUntil(() -> host.dispatched().contains("ban Cheater cheating"));
        assertTrue(plugin.activePunishSequences.isEmpty());
        assertTrue(cheater.isDead());
        assertTrue(droppedSword());
        assertEquals(1, dropped(Material.SHIELD));
        assertTrue(has(names(w.getPlayedSounds()), "ENTITY_GENERIC_EXPLODE"));
    }

    /**
     * Reduces recorded sounds or particles to their names for contains checks.
     */
    static List<String> names(List<World.Played> played) {
        return played.stream().map(World.Played::name).toList();
    }

    @Test
    void quitFinishesTheSequenceAndDisableAbortsItGivingTheItemsBack() throws Exception {
        passGate();
        // Animation 7 lasts long enough that both sequences are still running during the checks.
        settings("punishments.animation", 7);
        Player quitter = armedSuspect("Quitter");
        Player stayer = armedSuspect("Stayer");
        host.console("pac ban Quitter x");
        host.console("pac ban Stayer x");
        // A second ban on a player who is already in a sequence is refused with a console message
        // instead of starting another.
        host.console("pac ban Stayer x");
        assertTrue(has(host.consoleLog(), "уже идет анимация"));
        host.tick(5);
        // Quitting finishes the sequence early: it leaves the map, the items drop, and the ban is
        // still dispatched.
        host.quit(quitter);
        assertFalse(plugin.activePunishSequences.containsKey(quitter.getUniqueId()));
        assertTrue(droppedSword());
        tickUntil(() -> host.dispatched().contains("ban Quitter x"));
        // Disable aborts the running sequence instead. The sword returns to slot 0, and no ban
        // goes out even 200 ticks later.
        host.disable();
        assertTrue(plugin.activePunishSequences.isEmpty());
        assertEquals(Material.DIAMOND_SWORD, stayer.getInventory().getItem(0).getType());
        host.tick(200);
        assertFalse(host.dispatched().contains("ban Stayer x"));
    }

    @Test
    void banOfflineDispatchesAtOnceAndErrorsAnswer() {
        passGate();
        Player guest = host.addPlayer("Guest");
        // The target is not online, so no sequence runs and ban-ip is dispatched within one tick.
        host.console("pac banip Ghost spam");
        host.tick(1);
        assertTrue(host.dispatched().contains("ban-ip Ghost spam"));
        assertTrue(has(host.consoleLog(), "Запущено наказание для Ghost"));

        // A missing name prints the usage line. A non-staff player is denied both ban and dump, so
        // only the first command is ever dispatched.
        host.console("pac ban");
        assertTrue(has(host.consoleLog(), "Использование: /pac ban <ник> [причина]"));
        host.command(guest, "pac ban Ghost");
        host.command(guest, "pac dump Ghost");
        assertEquals(2, guest.getReceivedMessages().stream().filter(l -> l.contains("Нет прав")).count());
        host.tick(5);
        assertEquals(1, host.dispatched().size());
    }

    @Test
    void punishTokenFreshUnknownAndUsed() throws Exception {
        passGate();
        settings("punishments.animation", 0);
        Player admin = staff("Admin");
        Player cheater = armedSuspect("Cheater");
        // Registers a token that expires one minute from now, standing where a warning click would
        // put it.
        plugin.warnClicks.put("tok", new WarnClick(cheater.getUniqueId(), "Cheater", "reach", System.currentTimeMillis() + 60_000));
        host.command(admin, "pac punish tok");
        assertTrue(has(admin.getReceivedMessages(), "Наказание выдано: Cheater"));
        // A token punish uses a fixed reason with the staff member's name appended.
        tickUntil(() -> host.dispatched().contains("ban Cheater Cheating (by Admin)"));
        assertTrue(droppedSword());

        // Reusing the token reports it as already used, and an unknown token reports it as stale.
        // Only one ban is dispatched in total.
        host.command(admin, "pac punish tok");
        assertTrue(has(admin.getReceivedMessages(), "уже выдано"));
        host.command(admin, "pac punish nope");
        assertTrue(has(admin.getReceivedMessages(), "устарел"));
        host.tick(40);
        assertEquals(1, host.dispatched().stream().filter(l -> l.startsWith("ban ")).count());

        settings("punishments.animation", 7);
        Player busy = armedSuspect("Busy");
        // This player is already in a running sequence, so the token punish fails and the token
        // stays unused.
        host.console("pac ban Busy x");
        plugin.warnClicks.put("busy", new WarnClick(busy.getUniqueId(), "Busy", "reach", System.currentTimeMillis() + 60_000));
        host.command(admin, "pac punish busy");
        assertTrue(has(admin.getReceivedMessages(), "Не удалось выполнить наказание для Busy"));
        assertFalse(has(admin.getReceivedMessages(), "Наказание выдано: Busy"));
        assertFalse(plugin.warnClicks.get("busy").used);
    }

    @Test
    void highVerdictWithPunishNowStartsTheSequenceAndAnnounces() throws Exception {
        passGate();
        // Per-type reach settings swap the command for a kick and set an announcement with
        // placeholders.
        settings("punishments.perType.reach.commands", List.of("kick {player} reach"),
                "punishments.perType.reach.text", "{player} наказан: {type}");
        Player a = host.addPlayer("Alice");
        Player v = host.addPlayer("Bob");
        // A verdict without punishNow starts nothing and announces nothing.
        verdict(a, v, false);
        host.tick(2);
        assertTrue(plugin.activePunishSequences.isEmpty());
        assertFalse(has(v.getReceivedMessages(), "Alice наказан"));

        // With punishNow a sequence starts, the text reaches the victim, and the configured kick
        // runs.
        verdict(a, v, true);
        assertTrue(plugin.activePunishSequences.containsKey(a.getUniqueId()));
        tickUntil(() -> has(v.getReceivedMessages(), "Alice наказан"));
        tickUntil(() -> host.dispatched().contains("kick Alice reach"));
        // With a 60-second cooldown, a second punishNow verdict 600 ms later must not produce a
        // second kick.
        settings("punishments.animation", 0, "punishments.cooldown-seconds", 60);
        Player c = host.addPlayer("Carl");
        verdict(c, v, true);
        Thread.sleep(600);
        verdict(c, v, true);
        host.tick(40);
        assertEquals(1, host.dispatched().stream().filter("kick Carl reach"::equals).count());
    }

    @Test
    void dumpCountsBufferedHitsOrSaysThereAreNone() {
        passGate();
        Player admin = staff("Admin");
        Player a = host.addPlayer("Alice");
        // Before any verdict, dump says there are no buffered hits. After two verdicts it reports
        // 2 out of 900.
        host.command(admin, "pac dump Alice");
        assertTrue(has(admin.getReceivedMessages(), "Нет накопленных боевых ударов"));
        verdict(a, admin, false);
        verdict(a, admin, false);
        host.command(admin, "pac dump Alice");
        assertTrue(has(admin.getReceivedMessages(), "PvP-снимок игрока Alice подготовлен. Хитов: 2/900"));
    }
}
