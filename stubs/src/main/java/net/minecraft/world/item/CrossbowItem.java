// Stand-in (plain host) for the game's crossbow.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** The stand-in's crossbows are never loaded ahead of a shot. */
    public static boolean isCharged(ItemStack stack) {
        return false;
    }
}
