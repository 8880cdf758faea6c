// Stand-in for the PacketEvents packet listener base class (test host).
package com.github.retrooper.packetevents.event;

/**
 * Holds a priority, NORMAL if null; both handlers do nothing.
 */
public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    public PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority == null ? PacketListenerPriority.NORMAL : priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
