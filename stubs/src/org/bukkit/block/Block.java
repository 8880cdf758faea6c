// Stand-in for the Bukkit API type org.bukkit.block.Block (test host).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

/** A view of one block position; the type lives in the world's block map (air unless set). */
public record Block(World world, int x, int y, int z) {
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material m) { world.setTypeAt(x, y, z, m); }
    public BlockData getBlockData() { return new BlockData(); }
    /**
     * Only water counts as liquid in this stub, unlike Bukkit, where lava is liquid too.
     */
    public boolean isLiquid() { return getType() == Material.WATER; }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isEmpty() { return getType() == Material.AIR; }

    /** Full cube for solid blocks, an empty box otherwise. */
    public BoundingBox getBoundingBox() {
        return getType().isSolid() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
    }
}
