// Stand-in for the PacketEvents click event OpenFileClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

public record OpenFileClickEvent(String path) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.OPEN_FILE;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.openFile(path);
    }
}
