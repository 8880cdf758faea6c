// Stand-in for the PacketEvents Adventure helper: the text value of a click event (test host).
package com.github.retrooper.packetevents.util.adventure;

import net.kyori.adventure.text.event.ClickEvent;

public final class AdventureSupportUtil {
    private AdventureSupportUtil() {
    }

    public static String getStringValue(ClickEvent clickEvent) {
        if (clickEvent.payload() instanceof ClickEvent.Payload.Int i) return String.valueOf(i.integer());
        if (clickEvent.payload() instanceof ClickEvent.Payload.Text t) return t.value();
        throw new IllegalArgumentException("click event has no text value: " + clickEvent);
    }
}
