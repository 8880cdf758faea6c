/*
 * Wraps one PacketEvents receive or send event, or none, behind ProtocolLib-style typed field
 * modifiers. On receive, flying-family packets are decoded into doubles (x, y, z), floats (yaw,
 * pitch) and a boolean (on ground). Entity-use packets are decoded into an integer entity id and
 * an action. Other received packets and all sent packets leave these modifiers empty. Every
 * container starts with a present Optional wrapping a new InternalStructure at optional-structure
 * index 0. Nothing here writes modifier values back to the PacketEvents event.
 */
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

/**
 * Shim over a PacketEvents event, exposing the field-modifier API Pulsar
 * listeners depend on.
 * <p>
 * Incoming movement and entity-use packets are decoded through PacketEvents
 * wrappers into the modifiers; other packets expose empty modifiers.
 */
public class PacketContainer {

    private final PacketType type;
    /**
     * The same object the handle starts as.
     */
    private final Object    rawEvent;      // com.github.retrooper.packetevents.event.PacketReceiveEvent or PacketSendEvent

    /**
     * Not final: the factories assign it the event again, although the constructor already set it.
     */
    private Object handle;

    // Field modifiers — filled from supported incoming packets
    private final StructureModifier<Double>     doubles        = new StructureModifier<>();
    private final StructureModifier<Float>      floats         = new StructureModifier<>();
    private final StructureModifier<Boolean>    booleans       = new StructureModifier<>();
    private final StructureModifier<Integer>    integers       = new StructureModifier<>();
    private final StructureModifier<int[]>      integerArrays  = new StructureModifier<>();
    private final StructureModifier<String>               strings        = new StructureModifier<>();
    private final StructureModifier<EnumWrappers.EntityUseAction> entityUseActions = new StructureModifier<>();
    private final StructureModifier<WrappedChatComponent> chatComponents = new StructureModifier<>();
    private final StructureModifier<Collection<?>> watchableCollectionModifier = new StructureModifier<>();
    private final StructureModifier<Optional<InternalStructure>> optionalStructures = new StructureModifier<>();

    /**
     * Never filled by this class.
     */
    private final StructureModifier<Object>     modifier       = new StructureModifier<>();

    private PacketContainer(PacketType type, Object rawEvent) {
        this.type     = type;
        this.rawEvent = rawEvent;
        this.handle   = rawEvent;
        // Runs for every container, including empty ones.
        optionalStructures.write(0, Optional.of(new InternalStructure()));
    }

    /** Creates an empty (null-handle) container. */
    public static PacketContainer empty(PacketType type) {
        return new PacketContainer(type, null);
    }

    /** Wraps a PacketEvents receive-packet event into a ProtocolLib-shim. */
    public static PacketContainer fromReceiveEvent(PacketType type, PacketReceiveEvent ev) {
        PacketContainer c = new PacketContainer(type, ev);
        c.handle = ev;
        // Decoding happens once, eagerly, when the event is wrapped.
        c.readReceive(ev);
        return c;
    }

    /** Wraps a PacketEvents send-packet event into a ProtocolLib-shim. */
    public static PacketContainer fromSendEvent(PacketType type, PacketSendEvent ev) {
        PacketContainer c = new PacketContainer(type, ev);
        c.handle = ev;
        // Outgoing packets are not decoded into the modifiers.
        return c;
    }

    /** Decodes supported serverbound packets from PacketEvents wrappers
     *  into the field modifiers. */
    private void readReceive(PacketReceiveEvent ev) {
        try {
            // Compared by identity, which works because each type constant is a single shared
            // instance.
            if (type == PacketType.Play.Client.POSITION
                    || type == PacketType.Play.Client.LOOK
                    || type == PacketType.Play.Client.POSITION_LOOK
                    || type == PacketType.Play.Client.GROUND
                    || type == PacketType.Play.Client.FLYING) {
                WrapperPlayClientPlayerFlying flying =
                        new WrapperPlayClientPlayerFlying(ev);
                Location loc = flying.getLocation();
                Vector3d pos = loc.getPosition();
                // Only position types fill doubles. For example, a LOOK packet writes floats 0 and
                // 1 and boolean 0 but leaves doubles empty, and GROUND writes only boolean 0.
                if (type == PacketType.Play.Client.POSITION || type == PacketType.Play.Client.POSITION_LOOK) {
                    doubles.write(0, pos.getX());
                    doubles.write(1, pos.getY());
                    doubles.write(2, pos.getZ());
                }
                if (type == PacketType.Play.Client.LOOK || type == PacketType.Play.Client.POSITION_LOOK) {
                    floats.write(0, loc.getYaw());
                    floats.write(1, loc.getPitch());
                }
                // Written for all flying variants, including plain GROUND.
                booleans.write(0, flying.isOnGround());
                // Returning here keeps a flying packet out of the entity-use branch.
                return;
            }
        } catch (Throwable ignored) {}

        try {
            if (type == PacketType.Play.Client.USE_ENTITY) {
                WrapperPlayClientInteractEntity interact =
                        new WrapperPlayClientInteractEntity(ev);
                integers.write(0, interact.getEntityId());
                // Map by enum name; unknown names fall back to ATTACK if they contain it, else null.
                String actionName = String.valueOf(interact.getAction());
                EnumWrappers.EntityUseAction action;
                try {
                    action = EnumWrappers.EntityUseAction.valueOf(actionName);
                } catch (Throwable ignored) {
                    // A name that isn't an EntityUseAction constant but contains "attack" in any
                    // case maps to ATTACK; any other unknown name maps to null.
                    action = actionName.toUpperCase(Locale.ROOT).contains("ATTACK")
                            ? EnumWrappers.EntityUseAction.ATTACK
                            : null;
                }
                // Written even when null, so index 0 then holds null.
                entityUseActions.write(0, action);
            }
        } catch (Throwable ignored) {}
    }

    /** Cloning is not supported; both methods return this container. */
    public PacketContainer deepClone()  { return this; }
    /**
     * Changes made through a returned "clone" also change this container.
     */
    public PacketContainer shallowClone() { return this; }

    public Object getHandle() { return handle; }
    public PacketType getType() { return type; }

    // ═══════════════════════════════════════════════════════════════════
    //  StructureModifier accessors
    // ═══════════════════════════════════════════════════════════════════

    public StructureModifier<Double>    getDoubles()        { return doubles; }
    public StructureModifier<Float>     getFloat()          { return floats; }
    public StructureModifier<Boolean>   getBooleans()       { return booleans; }
    public StructureModifier<Integer>   getIntegers()       { return integers; }
    public StructureModifier<int[]>     getIntegerArrays()  { return integerArrays; }
    public StructureModifier<String>    getStrings()        { return strings; }
    public StructureModifier<EnumWrappers.EntityUseAction> getEntityUseActions() { return entityUseActions; }
    public StructureModifier<WrappedChatComponent> getChatComponents() { return chatComponents; }
    public StructureModifier<Collection<?>> getWatchableCollectionModifier() { return watchableCollectionModifier; }
    public StructureModifier<Optional<InternalStructure>> getOptionalStructures() { return optionalStructures; }
    public StructureModifier<Object>    getModifier()       { return modifier; }

    /** Always returns a new, empty StructureModifier. */
    public <T> StructureModifier<T> getSpecificModifier(Class<T> type) {
        // The class argument is ignored, and nothing written to the result is kept by this
        // container.
        return new StructureModifier<>();
    }
}
