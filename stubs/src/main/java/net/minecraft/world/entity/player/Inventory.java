// Stand-in (plain host) for the player's inventory: 36 slots, the first nine the hotbar.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    private final Player player;
    private int selected;

    public Inventory(Player player) {
        super(36);
        this.player = player;
    }

    public Player player() { return player; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { this.selected = slot; }
    public ItemStack getSelectedItem() { return getItem(selected); }

    /** Puts the stack into the inventory, merging first; what does not fit stays in {@code stack}. */
    public boolean add(ItemStack stack) {
        ItemStack rest = addItem(stack);
        int left = rest.getCount();
        stack.setCount(left);
        return left == 0;
    }
}
