/*
 * Named double features in insertion order; putting an existing key replaces its value but keeps
 * its position.
 */
package pulsar.pulsar.combat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class FeatureVector {
    public final Map<String, Double> map = new LinkedHashMap<>();

    public void put(String k, double v) {
        map.put(k, v);
    }

    public double getOrDefault(String k, double def) {
        return map.getOrDefault(k, def);
    }

    public Set<String> keys() {
        return map.keySet();
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this vector; keys() is
     * live too.
     */
    public Map<String, Double> asMap() {
        return map;
    }
}
