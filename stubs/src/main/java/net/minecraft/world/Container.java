// Stand-in (plain host) for the game's item container.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
    ItemStack removeItem(int slot, int count);
    void setChanged();
    void clearContent();
    boolean isEmpty();
}
