// Stand-in for the Bukkit API type org.bukkit.entity.EntityType (test host).
package org.bukkit.entity;

public enum EntityType {
    /**
     * Only nine of Bukkit's entity types exist here, and the width, height and of(Class) lookup
     * are extras that Bukkit's EntityType does not have.
     */
    PLAYER(Player.class, 0.6, 1.8), PIG(Pig.class, 0.9, 0.9), ZOMBIE(Zombie.class, 0.6, 1.95),
    ARROW(Arrow.class, 0.5, 0.5), SNOWBALL(Snowball.class, 0.25, 0.25), ITEM(Item.class, 0.25, 0.25),
    TNT(TNTPrimed.class, 0.98, 0.98), FIREWORK_ROCKET(Firework.class, 0.25, 0.25),
    TEXT_DISPLAY(TextDisplay.class, 0, 0);

    private final Class<? extends Entity> entityClass;
    final double width, height;

    EntityType(Class<? extends Entity> cls, double width, double height) {
        entityClass = cls;
        this.width = width;
        this.height = height;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    static EntityType of(Class<?> cls) {
        for (EntityType t : values()) if (t.entityClass.isAssignableFrom(cls)) return t;
        throw new IllegalArgumentException("no entity type for " + cls);
    }
}
