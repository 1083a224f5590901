// Stand-in (plain host) for the game window: a fixed GUI size of 640x360 drawn at scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() { return 640; }
    public int getGuiScaledHeight() { return 360; }
    public int getGuiScale() { return 2; }

    /** No native window here. */
    public long handle() { return 0L; }
}
