// Stand-in for the Bukkit API type org.bukkit.FireworkEffect (test host).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public record FireworkEffect(Type type, List<Color> colors, boolean trail) {
    public enum Type { BALL, BURST }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();
        private Type type = Type.BALL;
        private boolean trail;

        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder with(Type t) { type = t; return this; }
        public Builder trail(boolean t) { trail = t; return this; }
        /**
         * An empty color list is accepted here; Bukkit refuses to build an effect with no color.
         */
        public FireworkEffect build() { return new FireworkEffect(type, List.copyOf(colors), trail); }
    }
}
