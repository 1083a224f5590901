// Stand-in (plain host) for the game's use animations of items.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE, BOW, CROSSBOW
}
