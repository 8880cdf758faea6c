// Stand-in for the PacketEvents click event ShowDialogClickEvent (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

import com.github.retrooper.packetevents.protocol.dialog.Dialog;

public record ShowDialogClickEvent(Dialog dialog) implements ClickEvent {
    @Override
    public ClickEventAction<?> getAction() {
        return ClickEventActions.SHOW_DIALOG;
    }

    @Override
    public net.kyori.adventure.text.event.ClickEvent asAdventure() {
        return net.kyori.adventure.text.event.ClickEvent.showDialog(dialog);
    }
}
