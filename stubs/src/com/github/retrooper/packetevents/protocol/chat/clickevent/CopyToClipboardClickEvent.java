// Stand-in for the PacketEvents click event CopyToClipboardClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

public record CopyToClipboardClickEvent(String value) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.COPY_TO_CLIPBOARD;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.copyToClipboard(value);
    }
}
