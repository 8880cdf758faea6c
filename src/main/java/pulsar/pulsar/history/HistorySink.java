/*
 * Storage backend contract for event history: writeBatch takes a batch of events plus an entry
 * cap, and close releases resources. Reading, per-uuid deletion and clearing default to empty
 * lists or no-ops.
 */
package pulsar.pulsar.history;

import java.util.Collections;
import java.util.List;

public interface HistorySink {
    void writeBatch(List<HistoryEvent> events, int maxEntries) throws Exception;
    void close() throws Exception;
    String name();

    default List<HistoryEvent> readRecent(int limit) throws Exception {
        return Collections.emptyList();
    }

    default List<PlayerHistorySummary> readSummaries(int limit) throws Exception {
        return Collections.emptyList();
    }

    default void deleteUuid(String uuid) throws Exception {
    }

    default void clearAll() throws Exception {
    }
}
