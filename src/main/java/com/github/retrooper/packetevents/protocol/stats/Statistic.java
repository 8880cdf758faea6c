package com.github.retrooper.packetevents.protocol.stats;

import net.kyori.adventure.text.Component;

public interface Statistic {

    /**
     * Gets the ID of this statistic type
     *
     * @return the statistic type id
     */
    String getId();

    /**
     * Display text for this statistic as an Adventure component.
     */
    Component display();
}
