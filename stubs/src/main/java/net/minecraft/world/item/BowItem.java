// Stand-in (plain host) for the game's bow.
package net.minecraft.world.item;

public class BowItem extends Item {
    /** Draw power from 0 to 1 for the ticks the bow was drawn; full at 20. */
    public static float getPowerForTime(int ticks) {
        float t = ticks / 20.0f;
        t = (t * t + t * 2.0f) / 3.0f;
        return Math.min(t, 1.0f);
    }

    public BowItem(Properties properties) {
        super(properties);
    }
}
