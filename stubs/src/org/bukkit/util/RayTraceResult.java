// Stand-in for the Bukkit API type org.bukkit.util.RayTraceResult (test host).
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Has no hit block face, unlike Bukkit's RayTraceResult.
 */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition, Block hitBlock, Entity hitEntity) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
        this.hitEntity = hitEntity;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public Entity getHitEntity() { return hitEntity; }
}
