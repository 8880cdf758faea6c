package pulsar.pulsar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import pulsar.pulsar.gui.HistoryGuiHolder;
import standin.PanelServer;

import static org.junit.jupiter.api.Assertions.*;

/** Proxy cross-server spectate (this test plays the proxy and the other server), client brand, /pac panel. */
class NetworkTest extends HostTest {

    static UUID id(String name) { return Bukkit.getOfflinePlayer(name).getUniqueId(); }

    /** spigot.yml settings.bungeecord as given, re-read by /pac reload, past the gate. */
    void network(boolean bungee) {
        Bukkit.spigot().getConfig().set("settings.bungeecord", bungee);
        plugin.getConfig().set("telemetry.host", "127.0.0.1"); // model server down at once: hits go on without verdicts
        plugin.getConfig().set("telemetry.port", 1);
        plugin.saveConfig();
        passGate();
        host.console("pac reload");
    }

    /** Bob hits and leaves this server; Admin opens his history and clicks "spectate". */
    Player spectateOfflineBob() throws InterruptedException {
        Player bob = host.addPlayer("Bob");
        Player alice = host.addPlayer("Alice");
        alice.teleport(bob.getLocation().clone().add(0, 0, 2));
        host.attack(bob, alice);
        tickUntil(() -> !plugin.states.get(bob.getUniqueId()).lastHits.isEmpty());
        host.quit(bob);
        Player admin = staff("Admin");
        clickSpectate(admin);
        return admin;
    }

    void clickSpectate(Player admin) {
        host.command(admin, "pac history Bob");
        HistoryGuiHolder h = (HistoryGuiHolder) admin.getOpenInventory().getTopInventory().getHolder();
        int slot = h.slotActions.entrySet().stream().filter(e -> e.getValue().equals("spectate")).findFirst().orElseThrow().getKey();
        assertTrue(host.click(admin, slot).isCancelled());
    }

    /** What the player sent on the BungeeCord channel, strings joined by '|' (a PAC_ channel's forwarded data inline). */
    static List<String> sent(Player p) throws IOException {
        List<String> out = new ArrayList<>();
        for (Player.PluginMessage m : p.getSentPluginMessages()) {
            if (!m.channel().equals("BungeeCord")) continue;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.data()));
            StringBuilder sb = new StringBuilder();
            while (in.available() > 0) {
                String s = in.readUTF();
                sb.append(sb.length() == 0 ? "" : "|").append(s);
                if (s.startsWith("PAC_")) in.readShort();
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** The proxy hands the player's server a message: strings, a PAC_ channel's data as a length-prefixed block. */
    void proxy(Player carrier, String... parts) throws IOException {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(inner);
        for (int i = 1; i < parts.length; i++) d.writeUTF(parts[i]);
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(msg);
        o.writeUTF(parts[0]);
        if (parts[0].startsWith("PAC_")) o.writeShort(inner.size());
        o.write(inner.toByteArray());
        host.server().getMessenger().deliver("BungeeCord", carrier, msg.toByteArray());
    }

    @Test
    void serverAAsksWhereTheSuspectIsThenSendsThePendingTeleportAndConnect() throws Exception {
        network(true);
        Player admin = spectateOfflineBob();
        String bob = id("Bob").toString();
        assertEquals(List.of("Forward|ALL|PAC_WHERE|WHERE|Admin|Bob|" + bob), sent(admin));
        assertEquals(2, admin.getSentPluginMessages().size()); // BungeeCord and velocity:main

        proxy(admin, "PAC_WHERE_RESP", "HERE", "Bob", bob, "B");
        assertEquals(List.of("Forward|ALL|PAC_WHERE|WHERE|Admin|Bob|" + bob,
                "Forward|B|PAC_PENDING_TP|" + admin.getUniqueId() + "|" + bob + "|1", "Connect|B"), sent(admin));
        assertTrue(has(admin.getReceivedMessages(), "Перемещаю на сервер B"));
        host.tick(70);
        assertFalse(has(admin.getReceivedMessages(), "Не удалось определить сервер игрока"));
    }

    @Test
    void serverBAnswersWithItsNameStoresThePendingTeleportAndFinishesItOnJoin() throws Exception {
        network(true);
        Player bob = host.addPlayer("Bob");
        bob.teleport(bob.getLocation().clone().add(30, 0, 7));
        UUID admin = id("Admin");

        proxy(bob, "PAC_WHERE", "WHERE", "Admin", "Nobody", id("Nobody").toString());
        assertEquals(List.of(), sent(bob)); // not here: someone else answers
        proxy(bob, "PAC_WHERE", "WHERE", "Admin", "Bob", bob.getUniqueId().toString());
        assertEquals(List.of("GetServer"), sent(bob));
        proxy(bob, "GetServer", "B");
        assertEquals(List.of("GetServer", "ForwardToPlayer|Admin|PAC_WHERE_RESP|HERE|Bob|" + bob.getUniqueId() + "|B"), sent(bob));
        proxy(bob, "GetServer", "B"); // no request waiting: no answer
        assertEquals(2, sent(bob).size());

        proxy(bob, "PAC_PENDING_TP", admin.toString(), bob.getUniqueId().toString(), "1");
        assertTrue(plugin.pendingTeleports.get(admin).spectator);
        Player a = host.addPlayer("Admin");
        tickUntil(() -> a.getGameMode() == GameMode.SPECTATOR);
        assertSame(bob, a.getSpectatorTarget());
        assertEquals(bob.getLocation(), a.getLocation());
        assertTrue(has(a.getReceivedMessages(), "Перемещено к Bob"));

        proxy(bob, "PAC_PENDING_TP", id("Carl").toString(), id("Gone").toString(), "1");
        Player carl = host.addPlayer("Carl");
        tickUntil(() -> has(carl.getReceivedMessages(), "Игрок офлайн или не найден на этом сервере"));
        assertEquals(GameMode.SURVIVAL, carl.getGameMode());
    }

    @Test
    void spectateFailsWithoutProxyModeOrWhenNoServerAnswers() throws Exception {
        network(false);
        Player admin = spectateOfflineBob();
        assertTrue(has(admin.getReceivedMessages(), "прокси-режим отключён"));
        assertEquals(List.of(), sent(admin));

        Bukkit.spigot().getConfig().set("settings.bungeecord", true);
        host.console("pac reload");
        clickSpectate(admin);
        proxy(admin, "PAC_WHERE_RESP", "HERE", "Alice", id("Alice").toString(), "B"); // not the one asked for
        assertEquals(1, sent(admin).size());
        host.tick(61);
        assertTrue(has(admin.getReceivedMessages(), "Не удалось определить сервер игрока"));
    }

    @Test
    void specOfARemoteSuspectFromATelemetryAlertQueriesTheNetworkByName() throws Exception {
        network(true);
        Player admin = staff("Admin");
        host.command(admin, "pac spec Dave");
        assertTrue(has(admin.getReceivedMessages(), "/pac spec [ник|next|stop]"));
        plugin.handleTelemetryAlert("killaura", "Dave", 0.9, "", Map.of("server", "B"));
        host.command(admin, "pac spec Dave");
        assertEquals(List.of("Forward|ALL|PAC_WHERE|WHERE|Admin|Dave|"), sent(admin));
        proxy(admin, "PAC_WHERE_RESP", "HERE", "Dave", id("Dave").toString(), "B");
        assertEquals("Connect|B", sent(admin).get(2));
    }

    @Test
    void clientBrandShowsOnTheListCard() throws Exception {
        passGate();
        Player bob = host.addPlayer("Bob");
        Player carl = host.addPlayer("Carl");
        Player admin = staff("Admin");
        byte[] fabric = "\u0006fabric".getBytes(StandardCharsets.UTF_8);
        host.server().getMessenger().deliver("minecraft:brand", bob, fabric);
        host.server().getMessenger().deliver("minecraft:brand", carl, "§aLunar\u0001".getBytes(StandardCharsets.UTF_8));
        host.command(admin, "pac list");
        tickUntil(() -> cardBrand(admin, "Admin") != null); // the list is drawn over a few ticks
        assertEquals("fabric", cardBrand(admin, "Bob"));
        assertEquals("Lunar", cardBrand(admin, "Carl"));
        assertEquals("неизвестно", cardBrand(admin, "Admin"));
    }

    static String cardBrand(Player viewer, String name) {
        for (ItemStack it : viewer.getOpenInventory().getTopInventory().getContents()) {
            if (it == null || it.getItemMeta() == null || !it.getItemMeta().getDisplayName().contains(name)) continue;
            for (String l : it.getItemMeta().getLore()) if (l.contains("Клиент: ")) return l.replaceAll("§.", "").substring(8);
        }
        return null;
    }

    @Test
    void panelLinkFromTheBackendNewThenReused() throws Exception {
        passGate();
        Player admin = staff("Admin");
        try (PanelServer panel = new PanelServer()) {
            plugin.getConfig().set("panel.url", panel.mintUrl());
            host.command(admin, "pac panel");
            tickUntil(() -> has(admin.getReceivedMessages(), "Панель создана (действует 24 часа)"));
            assertTrue(has(admin.getReceivedMessages(), "http://127.0.0.1:"));
            host.command(admin, "pac panel");
            tickUntil(() -> has(admin.getReceivedMessages(), "Ссылка уже создана (действует ещё ~24ч)"));
            assertTrue(panel.requests.get(0).contains("\"server\":\"StandIn\"") && panel.requests.get(0).contains("YOUR_PANEL_MINT_KEY"));
        }
    }

    @Test
    void panelFailsWhenTheBackendIsDownOrWithoutPermission() throws Exception {
        passGate();
        PanelServer panel = new PanelServer();
        plugin.getConfig().set("panel.url", panel.mintUrl());
        panel.close();
        host.console("pac panel");
        tickUntil(() -> has(host.consoleLog(), "Не удалось получить ссылку (бэкенд недоступен)"));
        Player guest = host.addPlayer("Guest");
        host.command(guest, "pac panel");
        assertTrue(has(guest.getReceivedMessages(), "Нет прав: pulsarac.ac.panel"));
    }
}
