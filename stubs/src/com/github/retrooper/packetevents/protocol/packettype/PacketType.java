// Stand-in for the PacketEvents packet type constants the project names (test host).
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        /** Client-to-server packets. */
        public enum Client implements PacketTypeCommon {
            /**
             * Holds only these packets, while PacketEvents lists every play packet.
             */
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION,
            ANIMATION, INTERACT_ENTITY, KEEP_ALIVE
        }

        /** Server-to-client packets. */
        public enum Server implements PacketTypeCommon {
            CHAT_MESSAGE, ENTITY_METADATA, TEAMS, DESTROY_ENTITIES, ACTION_BAR
        }
    }
}
