package pulsar.pulsar.combat;

/**
 * Look categories: ANY plus one per check kind named here.
 */
public enum LookKind { ANY, KILLAURA, REACH, THROUGHBLOCKS }
