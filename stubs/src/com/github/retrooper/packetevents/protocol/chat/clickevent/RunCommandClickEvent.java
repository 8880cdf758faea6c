// Stand-in for the PacketEvents click event RunCommandClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

public record RunCommandClickEvent(String command) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.RUN_COMMAND;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.runCommand(command);
    }
}
