/*
 * Three colour bands, each pairing a chat colour with its legacy string form for use as a text
 * prefix.
 */
package pulsar.pulsar.gui;

import org.bukkit.ChatColor;

public enum GlowBand {
    GREEN(ChatColor.GREEN, ChatColor.GREEN.toString()),
    ORANGE(ChatColor.GOLD, ChatColor.GOLD.toString()),
    RED(ChatColor.RED, ChatColor.RED.toString());
    public final ChatColor teamColor; public final String legacyPrefix;
    GlowBand(ChatColor color, String prefix){ teamColor=color; legacyPrefix=prefix; }
}
