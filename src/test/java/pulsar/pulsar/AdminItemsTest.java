/*
 * Exercises the admin items end to end: each test passes the gate, grants an item with the item
 * command through adminWith, then fires Bukkit events through host.call or advances host ticks and
 * checks what the item did. The helpers build those events from the holder's main hand and place
 * extra players at Y 64. The state that matters is the plugin's admin module and the world, and
 * every test starts from its own fresh server set up by HostTest.
 */
package pulsar.pulsar;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AdminItemsTest extends HostTest {

    /** Passes the gate, then an op joins and runs /pac item with the given name: the item lands in its hotbar slot 0. */
    Player adminWith(String name, String item) {
        passGate();
        Player p = staff(name);
        host.command(p, "pac item " + item);
        return p;
    }

    /** The client's right click in the air with the main-hand item. */
    PlayerInteractEvent use(Player p) {
        return host.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItemInMainHand(), EquipmentSlot.HAND));
    }

    /**
     * Right click on an entity with the main hand; the pig egg and zombie egg act through this
     * event, not through the air click.
     */
    PlayerInteractEntityEvent useOn(Player p, Entity target) {
        return host.call(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
    }

    /**
     * Places a player at a fixed height of 64, so distances in the tests depend only on the X and
     * Z given.
     */
    Player at(String name, double x, double z) {
        return host.addPlayer(name, new Location(host.world(), x, 64, z));
    }

    @Test
    void itemCommandGivesOwnerBoundItemsByNameAndAlias() {
        // The magnetbow grant also supplies arrows, and the item reports type magnetsword; the
        // module stores that type string, not the alias typed.
        Player a = adminWith("Admin", "magnetbow");
        PulsarAdminModule m = plugin.adminModule;
        ItemStack bow = a.getInventory().getItem(0);
        assertEquals("magnetsword", m.getPacAdminItemType(bow));
        assertTrue(m.isPacAdminItemOwnedBy(bow, a));
        assertTrue(a.getInventory().contains(Material.ARROW));
        host.command(a, "pac item tnt");
        host.command(a, "pac item pig egg");
        // Cyrillic aliases resolve too, as the zombie egg entry below shows.
        host.command(a, "pac item зомби");
        host.command(a, "pac item bow");
        // Only items bound to Admin are collected, so the arrows drop out; five grants give four
        // entries, so the bow alias adds no second magnet item.
        List<String> types = new ArrayList<>();
        for (ItemStack s : a.getInventory().getContents()) if (m.isPacAdminItemOwnedBy(s, a)) types.add(s.getType() + ":" + m.getPacAdminItemType(s));
        assertEquals(List.of("BOW:magnetsword", "SNOWBALL:tntbow", "PIG_SPAWN_EGG:pigegg", "ZOMBIE_SPAWN_EGG:zombieegg"), types);
        assertTrue(has(a.getReceivedMessages(), "Вы получили админ-предмет: Яйцо орды"));

        host.command(a, "pac item sword2");
        assertTrue(has(a.getReceivedMessages(), "Неизвестный предмет: sword2"));
        // A non-op is refused by the item permission and gets nothing in slot 0; the console is
        // refused because the command needs a player.
        Player guest = host.addPlayer("Guest");
        host.command(guest, "pac item tnt");
        assertTrue(has(guest.getReceivedMessages(), "Нет прав: pulsarac.ac.item"));
        assertNull(guest.getInventory().getItem(0));
        host.console("pac item tnt");
        assertTrue(has(host.consoleLog(), "только игрок"));
    }

    @Test
    void adminItemsCannotBeDroppedSwappedStoredOrLostOnDeathAndForeignCopiesArePurged() {
        // Each blocked action is checked both for cancellation and for the warning sent to the
        // holder.
        Player a = adminWith("Admin", "tnt");
        ItemStack snow = a.getInventory().getItem(0);
        assertTrue(host.call(new PlayerDropItemEvent(a, host.world().dropItem(a.getLocation(), snow.clone()))).isCancelled());
        assertTrue(has(a.getReceivedMessages(), "нельзя выбрасывать"));
        assertTrue(host.call(new PlayerSwapHandItemsEvent(a, null, snow)).isCancelled());
        assertTrue(has(a.getReceivedMessages(), "во вторую руку"));

        a.openInventory(Bukkit.createInventory(null, 27, "Chest"));
        // With a 27-slot chest open, raw slot 54 is the first hotbar slot, where the admin item
        // sits, so a shift-click would move it into the chest; a plain pickup of the same slot
        // stays allowed.
        InventoryClickEvent shift = host.call(new InventoryClickEvent(a.getOpenInventory(), 54, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY));
        assertTrue(shift.isCancelled());
        assertFalse(host.call(new InventoryClickEvent(a.getOpenInventory(), 54, ClickType.LEFT, InventoryAction.PICKUP_ALL)).isCancelled());
        // Placing the item from the cursor into chest slot 0 is the other way into a container,
        // and it is cancelled too.
        a.setItemOnCursor(snow);
        assertTrue(host.call(new InventoryClickEvent(a.getOpenInventory(), 0, ClickType.LEFT, InventoryAction.PICKUP_ALL)).isCancelled());
        assertTrue(has(a.getReceivedMessages(), "складывать в контейнеры"));
        a.closeInventory();
        // A pig egg bound to Bob, put in Admin's slot 5, is purged by a periodic sweep within 40
        // ticks, while Admin's own item in slot 0 is left untouched.
        a.getInventory().setItem(5, plugin.createPacPigEgg(host.addPlayer("Bob")));
        host.tick(40);
        assertNull(a.getInventory().getItem(5));
        assertEquals(snow, a.getInventory().getItem(0));

        // The death handler edits the drop list in place: the admin item is removed and the stone
        // stays.
        List<ItemStack> drops = new ArrayList<>(List.of(snow, new ItemStack(Material.STONE)));
        host.call(new PlayerDeathEvent(a, drops, 0));
        assertEquals(List.of(Material.STONE), drops.stream().map(ItemStack::getType).toList());

        Player b = Bukkit.getPlayer("Bob");
        // A copy of Admin's item in Bob's hand is removed on first use instead of acting, and Bob
        // is told it belongs to another player.
        b.getInventory().setItem(0, snow.clone());
        assertTrue(use(b).isCancelled());
        assertNull(b.getInventory().getItem(0));
        assertTrue(has(b.getReceivedMessages(), "привязан к другому игроку"));
    }

    @Test
    void magnetBowHoldsTheAimedPlayerInFrontAndReleaseThrowsThemAlongTheLook() {
        Player a = adminWith("Admin", "magnetbow");
        // The target stands at X 0.5, Z 10.5; after one use and two ticks it is held and lifted to
        // Y about 65.62.
        Player t = at("Target", 0.5, 10.5);
        use(a);
        host.tick(2);
        assertEquals(65.62, t.getLocation().getY(), 0.01);
        // Yaw -90 turns the look toward +X, so the held target swings round to X about 10.6 at Z
        // 0.5, and it may fly while held.
        host.look(a, -90, 0);
        host.tick(2);
        assertEquals(10.6, t.getLocation().getX(), 0.1);
        assertEquals(0.5, t.getLocation().getZ(), 0.01);
        assertTrue(t.getAllowFlight());

        // The real bow shot is cancelled and its arrow removed; the release instead throws the
        // target along the look.
        Arrow arrow = host.world().spawn(a.getEyeLocation(), Arrow.class);
        assertTrue(host.call(new EntityShootBowEvent(a, a.getInventory().getItemInMainHand(), arrow)).isCancelled());
        assertFalse(arrow.isValid());
        // Traced from the expected values: X goes from 10.6 to 19.6 in three ticks (3 per tick),
        // then to 31.6 in five more (2.4 per tick), after which the launch list is empty, flight
        // is revoked and a firework particle has been shown.
        host.tick(3);
        assertEquals(19.6, t.getLocation().getX(), 0.1);
        host.tick(5);
        assertEquals(31.6, t.getLocation().getX(), 0.1);
        assertTrue(plugin.activeMagnetLaunches.isEmpty());
        assertFalse(t.getAllowFlight());
        assertTrue(host.particles().stream().anyMatch(p -> p.name().equals("FIREWORK")));
    }

    @Test
    void tntSnowballArrowTakesATotemAndFiveHealthFromTheNearestOtherPlayerButNeverKills() {
        // The arrow is placed at Z 5.5, one block from Near at Z 6.5 and seven from Far at Z 12.5,
        // so Near is the nearest other player; the shooter is left out.
        Player a = adminWith("Admin", "tntsnowball");
        Player near = at("Near", 0.5, 6.5);
        Player far = at("Far", 0.5, 12.5);
        near.getInventory().setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));

        assertTrue(use(a).isCancelled());
        Arrow arrow = host.world().getEntitiesByClass(Arrow.class).get(0);
        // The primed TNT rides the arrow as a passenger, and both are removed on impact.
        TNTPrimed tnt = (TNTPrimed) arrow.getPassengers().get(0);
        arrow.teleport(new Location(host.world(), 0.5, 64, 5.5));
        host.call(new ProjectileHitEvent(arrow));
        assertFalse(arrow.isValid());
        assertFalse(tnt.isValid());
        // The hit costs Near the offhand totem and 5 health, 20 down to 15, and does no damage to
        // Far or to the shooter.
        assertEquals(Material.AIR, near.getInventory().getItemInOffHand().getType());
        assertEquals(15.0, near.getHealth());
        assertEquals(20.0, far.getHealth());
        assertEquals(20.0, a.getHealth());

        // After a tick slot 0 still reports type tntbow, so the item stays usable for a second
        // shot.
        host.tick(1);
        assertEquals("tntbow", plugin.adminModule.getPacAdminItemType(a.getInventory().getItem(0)));
        // From 4 health a 5-point loss would kill, yet health ends at 1.0: the loss is capped to
        // leave the player alive.
        near.setHealth(4);
        use(a);
        host.call(new ProjectileHitEvent(host.world().getEntitiesByClass(Arrow.class).get(0)));
        assertEquals(1.0, near.getHealth());
    }

    @Test
    void pigEggSeatsThePlayerOnALeashedInvulnerablePigBlocksCommandsAndToggles() {
        Player a = adminWith("Admin", "pigegg");
        Player t = at("Rider", 3.5, 0.5);
        // A use in the air is cancelled and spawns no pig; the egg acts only on a player.
        assertTrue(use(a).isCancelled());
        assertTrue(host.world().getEntitiesByClass(Pig.class).isEmpty());

        useOn(a, t);
        // Using the egg on Rider seats him on a pig that is invulnerable, cancels attacks and is
        // leashed to Admin.
        Pig pig = (Pig) t.getVehicle();
        assertNotNull(pig);
        assertTrue(pig.isInvulnerable());
        assertTrue(host.attack(a, pig).isCancelled());
        assertEquals(a, pig.getLeashHolder());
        // While seated, the rider's commands are refused and the dismount is blocked; three ticks
        // later the pig is still his vehicle.
        assertFalse(host.command(t, "pac"));
        assertTrue(has(t.getReceivedMessages(), "Пока вы на свинье, команды недоступны."));
        assertFalse(host.dismount(t));
        host.tick(3);
        assertEquals(pig, t.getVehicle());

        // A second use on the same rider toggles it off: he is unseated, the pig is removed and
        // his commands work again.
        useOn(a, t);
        assertNull(t.getVehicle());
        assertFalse(pig.isValid());
        assertTrue(host.command(t, "pac"));
    }

    @Test
    void zombieEggHordeHurtsTheTargetOnScheduleAndIsRemovedByOrphanSweepsAndDisable() throws Exception {
        Player a = adminWith("Admin", "zombieegg");
        Player t = at("Target", 20.5, 0.5);
        // A zombie tagged with the target's UUID but not spawned by an egg use is removed by the
        // periodic sweep within 40 ticks.
        Zombie leftover = host.world().spawn(t.getLocation(), Zombie.class);
        leftover.getPersistentDataContainer().set(plugin.adminModule.pacZombieKey(), PersistentDataType.STRING, t.getUniqueId().toString());
        host.tick(40);
        assertFalse(leftover.isValid());

        useOn(a, t);
        Zombie z = host.world().getEntitiesByClass(Zombie.class).get(0);
        // The horde zombie spawns 2.5 blocks from the target and targets it; the target's hits on
        // it are cancelled, and its health stays at 20.
        assertEquals(2.5, z.getLocation().distance(t.getLocation()), 0.01);
        assertEquals(t, z.getTarget());
        assertTrue(host.attack(t, z).isCancelled());
        assertEquals(20.0, z.getHealth());

        // Moving the target one block from the zombie puts it in reach; within five ticks it takes
        // 3 damage, 20 down to 17.
        host.move(t, z.getLocation().add(1, 0, 0));
        long t0 = System.currentTimeMillis();
        host.tick(5);
        assertEquals(17.0, t.getHealth());
        host.tick(10);
        // The next hit is paced by wall time, so the unchanged health is checked only when less
        // than 800 ms have passed; the loop then waits for the second 3-point hit, down to 14.
        if (System.currentTimeMillis() - t0 < 800) assertEquals(17.0, t.getHealth());
        tickUntil(() -> t.getHealth() == 14.0);

        Zombie orphan = host.world().spawn(z.getLocation(), Zombie.class);
        orphan.getPersistentDataContainer().set(plugin.adminModule.pacZombieKey(), PersistentDataType.STRING, t.getUniqueId().toString());
        Location l = z.getLocation();
        // Loading the chunk that holds the horde (block X and Z shifted right by 4) removes the
        // tagged orphan but keeps the live horde zombie.
        host.call(new ChunkLoadEvent(new Chunk(host.world(), l.getBlockX() >> 4, l.getBlockZ() >> 4)));
        assertFalse(orphan.isValid());
        assertTrue(z.isValid());

        // Disabling the plugin removes the horde zombies too, leaving none in the world.
        host.disable();
        assertFalse(z.isValid());
        assertTrue(host.world().getEntitiesByClass(Zombie.class).isEmpty());
    }
}
