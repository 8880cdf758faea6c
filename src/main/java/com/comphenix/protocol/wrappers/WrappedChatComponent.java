/*
 * Wraps plain text as a one-field JSON chat component, built once in the constructor and returned
 * as is by getJson and toString.
 */
package com.comphenix.protocol.wrappers;

/**
 * Minimal ProtocolLib-compatible chat component wrapper.
 */
public final class WrappedChatComponent {
    private final String json;

    private WrappedChatComponent(String text) {
        // Backslashes are escaped before quotes so the quote escapes are not doubled again; null
        // text gives {"text":""}.
        String safe = text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
        this.json = "{\"text\":\"" + safe + "\"}";
    }

    public static WrappedChatComponent fromText(String text) {
        return new WrappedChatComponent(text);
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json;
    }
}
