/*
 * Declares a fixed set of play-phase packet types and pairs each with a PacketEvents packet-type
 * constant, found by reflection when the type is created. Every constructor call appends its
 * instance to a shared static list, and that list backs both the reverse lookup and the read-only
 * view. Client and Server are separate nested classes, each initialized on first use, so a type
 * appears in the list only after its nested class has been initialized. When the reflective lookup
 * fails, the paired value is null and that type reports itself as unsupported.
 */
package com.comphenix.protocol;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ProtocolLib-compatible {@link PacketType} shim backed by PacketEvents.
 * <p>
 * Only a small subset of packet types is declared. A type whose PacketEvents
 * counterpart cannot be resolved gets a {@code null} PE type, is reported as
 * unsupported and never matches an incoming PacketEvents type.
 */
public final class PacketType {
    /**
     * Filled in constructor order and never cleared; aliases such as FLYING reuse an existing
     * instance, so they add no entry.
     */
    private static final List<PacketType> ALL = new ArrayList<>();

    private final String name;
    private final boolean server;  // true = S2C, false = C2S
    /**
     * Holds a PacketEvents packet-type constant, or null when the reflective lookup in pe failed.
     */
    private final Object packetEventsType;  // opaque reflection value

    private PacketType(String name, boolean server, Object packetEventsType) {
        this.name = name;
        this.server = server;
        this.packetEventsType = packetEventsType;
        ALL.add(this);
    }

    public boolean isSupported() { return packetEventsType != null; }
    public boolean isServer()    { return server; }
    public boolean isClient()    { return !server; }
    public Object  toPacketEventsType() { return packetEventsType; }
    public String  name() { return name; }
    public @Override String toString() { return name; }

    /** Reverse-lookup a PacketEvents type → ProtocolLib shim type. Null if none. */
    public static PacketType fromPacketEvents(Object peType) {
        // Returning early on null matters: without it, the identity test below would match the
        // first unsupported type, because unsupported types hold null too.
        if (peType == null) return null;
        for (PacketType pt : ALL) {
            if (pt.packetEventsType == peType || (peType != null && peType.equals(pt.packetEventsType))) {
                return pt;
            }
        }
        // Also reached when the matching constant's nested class (Client or Server) has not been
        // initialized yet.
        return null;
    }

    public static List<PacketType> valuesShim() {
        // The view is live, so types added by later nested-class initialization show up in it.
        return Collections.unmodifiableList(ALL);
    }

    /** Looks up a static field of PacketEvents' {@code PacketType.Play.Client}/{@code Server} by reflection. */
    private static Object peClient(String field) {
        return pe("Play", "Client", field);
    }
    private static Object peServer(String field) {
        return pe("Play", "Server", field);
    }
    /**
     * Builds a binary nested-class name; for example, ("Play", "Client", "PLAYER_FLYING") loads
     * ...PacketType$Play$Client and reads its public static field PLAYER_FLYING. A missing class
     * or field, or any other failure, yields null.
     */
    private static Object pe(String playClass, String sideClass, String field) {
        try {
            Class<?> root = Class.forName(
                    "com.github.retrooper.packetevents.protocol.packettype.PacketType$"
                            + playClass + "$" + sideClass);
            Field f = root.getField(field);
            return f.get(null);
        } catch (Throwable ignored) { return null; }
    }

    public static final class Play {
        public static final class Client {
            public static final PacketType GROUND       = new PacketType("GROUND",       false, peClient("PLAYER_FLYING"));
            /**
             * FLYING is the same object as GROUND, so identity checks against either constant
             * match the same packets.
             */
            public static final PacketType FLYING       = GROUND;
            public static final PacketType POSITION     = new PacketType("POSITION",     false, peClient("PLAYER_POSITION"));
            public static final PacketType LOOK         = new PacketType("LOOK",         false, peClient("PLAYER_ROTATION"));
            public static final PacketType POSITION_LOOK= new PacketType("POSITION_LOOK",false, peClient("PLAYER_POSITION_AND_ROTATION"));
            public static final PacketType ARM_ANIMATION= new PacketType("ARM_ANIMATION",false, peClient("ANIMATION"));
            public static final PacketType USE_ENTITY   = new PacketType("USE_ENTITY",   false, peClient("INTERACT_ENTITY"));
        }
        public static final class Server {
            /**
             * Server types carry server = true, so ProtocolManager passes them only to send
             * callbacks.
             */
            public static final PacketType CHAT            = new PacketType("CHAT",            true, peServer("CHAT_MESSAGE"));
            public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA", true, peServer("ENTITY_METADATA"));
            public static final PacketType SCOREBOARD_TEAM = new PacketType("SCOREBOARD_TEAM", true, peServer("TEAMS"));
            public static final PacketType ENTITY_DESTROY  = new PacketType("ENTITY_DESTROY",  true, peServer("DESTROY_ENTITIES"));
        }
    }
}
