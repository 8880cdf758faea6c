/*
 * Immutable holder pairing a label and kind with uuid text, all set once at construction.
 */
package pulsar.pulsar.history;

public final class RecordingMeta {

    public final String label;
    public final String kind;
    public final String uuid;

    public RecordingMeta(String label, String kind, String uuid) {
        this.label = label;
        this.kind = kind;
        this.uuid = uuid;
    }
}
