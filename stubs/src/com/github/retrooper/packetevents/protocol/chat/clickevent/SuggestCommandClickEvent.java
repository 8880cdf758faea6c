// Stand-in for the PacketEvents click event SuggestCommandClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

public record SuggestCommandClickEvent(String command) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.SUGGEST_COMMAND;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.suggestCommand(command);
    }
}
