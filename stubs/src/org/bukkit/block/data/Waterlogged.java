// Stand-in for the Bukkit API type org.bukkit.block.data.Waterlogged (test host).
package org.bukkit.block.data;

/**
 * No setter and no BlockData supertype here, unlike Bukkit.
 */
public interface Waterlogged {
    boolean isWaterlogged();
}
