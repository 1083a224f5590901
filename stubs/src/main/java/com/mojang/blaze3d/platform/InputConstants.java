// Stand-in (plain host) for the game's input constants; key codes are scancodes (1 = 30, Esc = 41), as the mod's are.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_ENTER = 40;
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_HOME = 74;
    public static final int KEY_DELETE = 76;
    public static final int KEY_END = 77;
    public static final int KEY_RIGHT = 79;
    public static final int KEY_LEFT = 80;
    public static final int MOD_SHIFT = 1;

    private InputConstants() {}

    public enum Type { KEYBOARD, MOUSE }
}
