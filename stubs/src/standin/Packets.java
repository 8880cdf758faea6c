// Stand-in for a player's client connection: delivers its client packets to the PacketEvents listeners (test host).
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.List;

import org.bukkit.entity.Player;

/** Each method returns true when a listener cancelled the packet. */
public final class Packets {
    private Packets() {
    }

    /** Flying packet with neither position nor rotation. */
    public static boolean rotation(Player player, float yaw, float pitch, boolean onGround) {
        return receive(player, new WrapperPlayClientPlayerFlying(false, true, onGround, at(0, 0, 0, yaw, pitch)));
    }

    public static boolean positionRotation(Player player, double x, double y, double z, float yaw, float pitch, boolean onGround) {
        return receive(player, new WrapperPlayClientPlayerFlying(true, true, onGround, at(x, y, z, yaw, pitch)));
    }

    /** Arm swing (animation packet). */
    public static boolean swing(Player player) {
        // Sends no fields, though a modern client's swing packet carries the hand.
        return receive(player, PacketType.Play.Client.ANIMATION, List.of());
    }

    /** Interact-entity packet with action ATTACK on the entity id. */
    public static boolean attack(Player player, int entityId) {
        return receive(player, new WrapperPlayClientInteractEntity(entityId, WrapperPlayClientInteractEntity.InteractAction.ATTACK));
    }

    public static boolean receive(Player player, PacketWrapper<?> packet) {
        return receive(player, packet.getPacketType(), packet.encode());
    }

    /** Any client packet type with its fields in wire order. */
    public static boolean receive(Player player, PacketTypeCommon type, List<Object> data) {
        // Listeners run at once on the calling thread over a field list; real PacketEvents calls
        // them on the connection's Netty thread.
        return PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(type, player, data)).isCancelled();
    }

    private static Location at(double x, double y, double z, float yaw, float pitch) {
        return new Location(new Vector3d(x, y, z), yaw, pitch);
    }
}
