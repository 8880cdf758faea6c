// Stand-in for the PacketEvents wrapper of the client's flying/position/rotation packets (test host).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    // No field initializers: read() fills them from the super constructor.
    private Location location;
    private boolean onGround;

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
    }

    /** The packet type follows from which parts the client sends. */
    public WrapperPlayClientPlayerFlying(boolean hasPosition, boolean hasRotation, boolean onGround, Location location) {
        super(hasPosition
                ? (hasRotation ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION : PacketType.Play.Client.PLAYER_POSITION)
                : (hasRotation ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING));
        this.onGround = onGround;
        this.location = location;
    }

    private boolean hasPosition() {
        PacketTypeCommon t = getPacketType();
        return t == PacketType.Play.Client.PLAYER_POSITION || t == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    private boolean hasRotation() {
        PacketTypeCommon t = getPacketType();
        return t == PacketType.Play.Client.PLAYER_ROTATION || t == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    @Override
    public void read() {
        double x = 0, y = 0, z = 0;
        float yaw = 0, pitch = 0;
        if (hasPosition()) {
            x = readDouble();
            y = readDouble();
            z = readDouble();
        }
        if (hasRotation()) {
            yaw = readFloat();
            pitch = readFloat();
        }
        // A single boolean is read here; in PacketEvents newer versions pack onGround with a
        // horizontal-collision flag in one byte.
        onGround = readBoolean();
        location = new Location(new Vector3d(x, y, z), yaw, pitch);
    }

    @Override
    public void write() {
        if (hasPosition()) {
            writeDouble(location.getPosition().getX());
            writeDouble(location.getPosition().getY());
            writeDouble(location.getPosition().getZ());
        }
        if (hasRotation()) {
            writeFloat(location.getYaw());
            writeFloat(location.getPitch());
        }
        writeBoolean(onGround);
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOnGround() {
        return onGround;
    }
}
