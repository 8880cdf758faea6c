/*
 * Keeps failure timestamps in a sliding window along with the count last announced.
 */
package pulsar.pulsar.combat;

import java.util.ArrayDeque;

public final class DetectorFailCounter {
    public final ArrayDeque<Long> failures = new ArrayDeque<>();
    public int lastAnnouncedFailures = 0;

    public void trim(long now, long windowMs) {
        while (!failures.isEmpty() && now - failures.peekFirst() > windowMs) failures.pollFirst();
        // Keeps the announced count no higher than the current size; for example, 5 announced with
        // 3 left gives 3.
        if (lastAnnouncedFailures > failures.size()) lastAnnouncedFailures = failures.size();
    }
}
