// Stand-in for the PacketEvents click event OpenUrlClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

public record OpenUrlClickEvent(String url) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.OPEN_URL;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.openUrl(url);
    }
}
