// Stand-in for the Bukkit API type org.bukkit.block.data.BlockData (test host).
package org.bukkit.block.data;

/**
 * An empty class here, not Bukkit's interface.
 */
public class BlockData {
}
