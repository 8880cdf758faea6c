package com.comphenix.protocol;

/**
 * ProtocolLib-compatible entry point: one shared {@link ProtocolManager}, created on first use.
 */
public final class ProtocolLibrary {
    private static volatile ProtocolManager manager;

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        ProtocolManager m = manager;
        if (m == null) {
            synchronized (ProtocolLibrary.class) {
                if (manager == null) manager = new ProtocolManager();
                m = manager;
            }
        }
        return m;
    }
}
