// Stand-in for the PacketEvents click event ChangePageClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

public record ChangePageClickEvent(String page) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.CHANGE_PAGE;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.changePage(page);
    }
}
