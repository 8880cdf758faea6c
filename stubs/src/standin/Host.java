// Stand-in for the game server's own side: the driving API that tests, tries and Main use (test host).
package standin;

import java.io.File;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.plugin.Plugin;

/** One server with the world "world"; loads the plug-in from plugin.yml and drives it. */
public class Host {
    private final Server server = new Server();
    private final World world = new World("world");
    private final File dataFolder;
    private Plugin plugin;

    public Host(File dataFolder) {
        this.dataFolder = dataFolder;
        server.addWorld(world);
        Bukkit.setServer(server);
    }

    public Server server() { return server; }
    public World world() { return world; }
    public Plugin plugin() { return plugin; }

    /** Loads the plug-in (onLoad) without enabling it. */
    public Plugin load() throws Exception {
        if (plugin == null) plugin = server.getPluginManager().loadPlugin(dataFolder);
        return plugin;
    }

    /** Loads if needed, then enables the plug-in (onEnable). */
    public Plugin enable() throws Exception {
        server.getPluginManager().enablePlugin(load());
        return plugin;
    }

    public void disable() {
        if (plugin != null) server.getPluginManager().disablePlugin(plugin);
    }

    public <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    public Player addPlayer(String name) { return addPlayer(name, world.getSpawnLocation()); }

    /** A player joins at the given place: online, in the world, then PlayerJoinEvent. */
    public Player addPlayer(String name, Location at) {
        // Only PlayerJoinEvent fires here; a Bukkit server fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent before it.
        Player p = new Player(name, at);
        at.getWorld().addEntity(p);
        server.setOnline(p, true);
        call(new PlayerJoinEvent(p));
        return p;
    }

    /** PlayerQuitEvent, the open inventory closed, then the player leaves the server and the world. */
    public void quit(Player p) {
        call(new PlayerQuitEvent(p));
        p.closeInventory();
        server.setOnline(p, false);
        p.setOnline(false);
        p.remove();
    }

    /** The client sends position and look (PacketEvents first), then PlayerMoveEvent; false if either cancels. */
    public boolean move(Player p, Location to) {
        if (Packets.positionRotation(p, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch(), p.isOnGround())) return false;
        return moveEvent(p, to);
    }

    /** The client turns its head: rotation packet, then PlayerMoveEvent. */
    public boolean look(Player p, float yaw, float pitch) {
        if (Packets.rotation(p, yaw, pitch, p.isOnGround())) return false;
        Location to = p.getLocation();
        to.setYaw(yaw);
        to.setPitch(pitch);
        return moveEvent(p, to);
    }

    private boolean moveEvent(Player p, Location to) {
        // Every call fires PlayerMoveEvent, where a Bukkit server skips it for small moves and
        // small turns.
        if (call(new PlayerMoveEvent(p, p.getLocation(), to.clone())).isCancelled()) return false;
        p.moveTo(to);
        return true;
    }

    /** The client leaves its vehicle: VehicleExitEvent, EntityDismountEvent, then the dismount; false if refused. */
    public boolean dismount(Player p) {
        Entity v = p.getVehicle();
        // VehicleExitEvent fires here for any ridden entity; Bukkit fires it only when the vehicle
        // is a Vehicle.
        if (v == null || call(new VehicleExitEvent(v, p)).isCancelled() || call(new EntityDismountEvent(p, v)).isCancelled()) return false;
        return p.leaveVehicle();
    }

    /**
     * Runs a command line (leading '/' optional). A player's line passes PlayerCommandPreprocessEvent first.
     * False when cancelled or when no plug-in command has that name ("Unknown command" to the sender).
     */
    public boolean command(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player p) {
            PlayerCommandPreprocessEvent ev = call(new PlayerCommandPreprocessEvent(p, "/" + l));
            if (ev.isCancelled()) return false;
            l = ev.getMessage().startsWith("/") ? ev.getMessage().substring(1) : ev.getMessage();
        }
        boolean ran = server.getPluginManager().dispatchCommand(sender, l);
        if (!ran) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return ran;
    }

    /**
     * Console lines go straight to dispatch, without the ServerCommandEvent that a Bukkit server
     * fires for console commands.
     */
    public boolean console(String line) { return command(server.getConsoleSender(), line); }

    /**
     * The attacker's client sends the interact-entity attack packet and an arm swing; unless a packet
     * listener cancels it, EntityDamageByEntityEvent (ENTITY_ATTACK, 1.0) follows and, if not cancelled,
     * the damage is applied. Returns the event, or null when the packet was cancelled.
     */
    public EntityDamageByEntityEvent attack(Player attacker, Entity target) {
        if (Packets.attack(attacker, target.getEntityId())) return null;
        Packets.swing(attacker);
        EntityDamageByEntityEvent ev = call(new EntityDamageByEntityEvent(target, attacker, DamageCause.ENTITY_ATTACK, 1.0));
        if (!ev.isCancelled() && target instanceof LivingEntity l) l.damage(ev.getFinalDamage(), attacker);
        return ev;
    }

    /** A left click on a raw slot of the player's open view; the returned event tells if it was cancelled. */
    public InventoryClickEvent click(Player p, int rawSlot) {
        return call(new InventoryClickEvent(p.getOpenInventory(), rawSlot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
    }

    /** Advances n ticks on the calling thread (which becomes the main thread). */
    public void tick(int n) {
        server.setPrimaryThread(Thread.currentThread());
        for (int i = 0; i < n; i++) server.getScheduler().tick();
    }

    public List<String> consoleLog() { return server.getConsoleSender().getMessages(); }
    public List<String> dispatched() { return server.getDispatchedCommands(); }
    public List<Entity> entities() { return world.getEntities(); }
    public List<World.Played> particles() { return world.getPlayedParticles(); }
}
