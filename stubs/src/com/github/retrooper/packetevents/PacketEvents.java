// Stand-in for the PacketEvents entry point com.github.retrooper.packetevents.PacketEvents (test host).
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public final class PacketEvents {
    private static final API INSTANCE = new API();

    private PacketEvents() {
    }

    /**
     * Never null here, while PacketEvents returns null before setAPI is called.
     */
    public static API getAPI() {
        return INSTANCE;
    }

    public static final class API {
        private final EventManager eventManager = new EventManager();

        public EventManager getEventManager() {
            return eventManager;
        }
    }
}
