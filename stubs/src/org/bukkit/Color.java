// Stand-in for the Bukkit API type org.bukkit.Color (test host).
package org.bukkit;

public record Color(int red, int green, int blue) {
    public static final Color AQUA = new Color(0, 255, 255);
    public static final Color BLUE = new Color(0, 0, 255);

    /**
     * No range check here; Bukkit throws IllegalArgumentException when a part is outside 0 to 255.
     */
    public static Color fromRGB(int r, int g, int b) { return new Color(r, g, b); }

    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
}
