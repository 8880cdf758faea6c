// Stand-in for the Bukkit API type org.bukkit.Chunk (test host).
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16x16 column of a world; its entities are those standing in it. */
public record Chunk(World world, int x, int z) {
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
