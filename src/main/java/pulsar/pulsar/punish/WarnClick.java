/*
 * Records a time-limited clickable warning for one suspect, with a null name stored as "" and the
 * detection type trimmed and lower-cased. used is volatile, so a write from one thread is seen by
 * others.
 */
package pulsar.pulsar.punish;

import java.util.Locale;
import java.util.UUID;

public final class WarnClick {
    public final UUID suspect;
    public final String suspectName;
    public final String detectType;
    public final long expiresAtMs;
    public volatile boolean used;

    public WarnClick(UUID suspect, String suspectName, String detectType, long expiresAtMs) {
        this.suspect = suspect;
        this.suspectName = suspectName == null ? "" : suspectName;
        this.detectType = detectType == null ? "" : detectType.trim().toLowerCase(Locale.ROOT);
        this.expiresAtMs = expiresAtMs;
    }
}
