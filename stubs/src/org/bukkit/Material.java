// Stand-in for the Bukkit API type org.bukkit.Material (test host).
package org.bukkit;

public enum Material {
    /**
     * Holds only these 27 of Bukkit's materials, so isSolid, isOccluding and isEdible are answered
     * for this small set alone.
     */
    AIR, STONE, GLASS, WATER, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOW, DIAMOND_SWORD, ENDER_PEARL,
    LAVA_BUCKET, LEAD, LIME_DYE, LIME_STAINED_GLASS_PANE, NAME_TAG, ORANGE_DYE, ORANGE_STAINED_GLASS_PANE,
    PIG_SPAWN_EGG, RED_DYE, RED_STAINED_GLASS_PANE, SHIELD, SNOWBALL, TOTEM_OF_UNDYING, ZOMBIE_SPAWN_EGG,
    PLAYER_HEAD, FIREWORK_ROCKET, BREAD;

    public boolean isSolid() { return this == STONE || this == GLASS || this == BARRIER; }
    public boolean isOccluding() { return this == STONE; }
    public boolean isEdible() { return this == BREAD; }
}
