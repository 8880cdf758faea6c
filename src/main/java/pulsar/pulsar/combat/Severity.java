package pulsar.pulsar.combat;

/** Warning severity level. */
public enum Severity { MED, HIGH }
