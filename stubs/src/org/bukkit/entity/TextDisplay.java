// Stand-in for the Bukkit API type org.bukkit.entity.TextDisplay (test host).
package org.bukkit.entity;

import org.bukkit.Location;

public class TextDisplay extends Entity {
    private String text = "";

    public TextDisplay(Location at) { super(at); }

    public String getText() { return text; }
    public void setText(String t) { text = t; }
}
