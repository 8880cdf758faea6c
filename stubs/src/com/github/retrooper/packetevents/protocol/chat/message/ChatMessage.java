// Stand-in for the PacketEvents chat message base: content and chat type (test host).
package com.github.retrooper.packetevents.protocol.chat.message;

import com.github.retrooper.packetevents.protocol.chat.ChatType;

import net.kyori.adventure.text.Component;

public class ChatMessage {
    protected final Component chatContent;
    protected final ChatType type;

    public ChatMessage(Component chatContent, ChatType type) {
        this.chatContent = chatContent;
        this.type = type;
    }
}
