// Stand-in for the PacketEvents event manager: holds packet listeners and calls them by priority (test host).
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps listeners in one list sorted by priority, equal priorities in registration order, and
 * calls a copy of them, logging and skipping any that throws.
 */
public final class EventManager {
    private final List<PacketListenerAbstract> listeners = new ArrayList<>();

    public synchronized PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).getPriority().ordinal() <= listener.getPriority().ordinal()) i++;
        listeners.add(i, listener);
        return listener;
    }

    public synchronized void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    /** Calls every listener, lowest priority first, and returns the event. */
    public <E extends ProtocolPacketEvent> E callEvent(E event) {
        List<PacketListenerAbstract> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (PacketListenerAbstract l : copy) {
            if (l == null) continue;
            try {
                if (event instanceof PacketReceiveEvent r) l.onPacketReceive(r);
                else if (event instanceof PacketSendEvent s) l.onPacketSend(s);
            } catch (RuntimeException e) {
                Logger.getLogger("PacketEvents").log(Level.WARNING, "packet listener failed", e);
            }
        }
        return event;
    }
}
