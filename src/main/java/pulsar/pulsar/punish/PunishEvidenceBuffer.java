/*
 * Keeps a capped history of hit evidence entries, split into an archive of earlier combat segments
 * and a current segment. record appends to the current segment. When more than COMBAT_GAP_MS has
 * passed since the previous hit, it first closes the old segment: segments of at least
 * MIN_PERSISTENT_SEGMENT_HITS entries move to the archive and shorter ones are dropped.
 * snapshotForPunish applies the same gap rule and returns archived entries followed by current
 * ones. The public record, snapshot, mark and clear methods synchronize on the instance.
 * rotateSegment and trim are called from those methods.
 */
package pulsar.pulsar.punish;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class PunishEvidenceBuffer {

    public static final long COMBAT_GAP_MS = 6500L;
    public static final int MIN_PERSISTENT_SEGMENT_HITS = 4;

    public final int maxHits;
    public final ArrayDeque<PunishEvidenceEntry> archived = new ArrayDeque<>();
    public final ArrayDeque<PunishEvidenceEntry> current = new ArrayDeque<>();

    /**
     * Zero means no hit has been recorded since construction or the last clear.
     */
    public long lastHitMs = 0L;

    public PunishEvidenceBuffer(int maxHits) {
        // At least 50 entries are always kept. For example, a requested maxHits of 10 becomes 50.
        this.maxHits = Math.max(50, maxHits);
    }

    public synchronized void record(long nowMs, PunishEvidenceEntry entry) {
        if (entry == null) return;

        // Because lastHitMs is 0 at first, the first record never rotates. Example: hits at 1000
        // and 8000 ms are 7000 ms apart, above 6500, so the segment holding the first hit is
        // closed before the second is added.
        if (lastHitMs > 0L && (nowMs - lastHitMs) > COMBAT_GAP_MS) {
            rotateSegment();
        }

        current.addLast(entry);
        lastHitMs = nowMs;
        trim();
    }

    public synchronized List<PunishEvidenceEntry> snapshotForPunish(long nowMs) {
        if (lastHitMs > 0L && (nowMs - lastHitMs) > COMBAT_GAP_MS) {
            rotateSegment();
        }
        // The returned list is a new ArrayList, so callers can change it without touching the
        // buffer's deques.
        ArrayList<PunishEvidenceEntry> out = new ArrayList<>(archived.size() + current.size());
        out.addAll(archived);
        out.addAll(current);
        if (out.size() <= maxHits) return out;
        return new ArrayList<>(out.subList(out.size() - maxHits, out.size()));
    }

    public synchronized void markLatest(long nowMs,
                                        String detectType,
                                        String level,
                                        double signal01,
                                        String details) {
        // Tags the newest entry. If the current segment is empty, for example right after a
        // rotation, it looks in the archive instead. If both are empty, it does nothing.
        PunishEvidenceEntry entry = current.peekLast();
        if (entry == null && !archived.isEmpty()) entry = archived.peekLast();
        if (entry == null) return;
        entry.markDetectorWarn(detectType, level, signal01, nowMs, details);
    }

    public synchronized void clear() {
        archived.clear();
        current.clear();
        // Resetting lastHitMs means the next record starts a fresh segment without triggering a
        // rotation.
        lastHitMs = 0L;
    }

    public void rotateSegment() {
        if (current.isEmpty()) return;
        // Segments shorter than MIN_PERSISTENT_SEGMENT_HITS are discarded instead of archived.
        if (current.size() >= MIN_PERSISTENT_SEGMENT_HITS) {
            archived.addAll(current);
        }
        // Example: a segment of 3 hits is dropped here, while a segment of 4 hits was moved to the
        // archive first.
        current.clear();
        trim();
    }

    public void trim() {
        // Evicts the oldest archived entries first and takes from the oldest current entries only
        // once the archive is empty. This repeats until the total is no more than maxHits.
        while ((archived.size() + current.size()) > maxHits) {
            if (!archived.isEmpty()) {
                archived.pollFirst();
                continue;
            }
            current.pollFirst();
        }
    }
}
