/*
 * Immutable record of one history event: an epoch-millisecond timestamp, preformatted time text,
 * player name, uuid text, type and level.
 */
package pulsar.pulsar.history;

import java.util.UUID;

public final class HistoryEvent {
    public final long tsMs;
    public final String time;
    public final String player;
    public final String uuid;
    public final String type;
    public final String level;

    public HistoryEvent(long tsMs, String time, String player, UUID uuid, String type, String level) {
        this.tsMs = tsMs;
        this.time = time;
        this.player = player;
        // A null uuid is stored as an empty string, which both sinks skip when grouping events
        // into summaries.
        this.uuid = uuid == null ? "" : uuid.toString();
        this.type = type;
        this.level = level;
    }
}
