// Stand-in (plain host) for the game's simple item container.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    /**
     * Stores the stack unchanged; the game's version also trims it to the stack limit and calls
     * setChanged.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    /**
     * Does nothing; the game's version notifies the container's listeners.
     */
    @Override public void setChanged() {}
    @Override public void clearContent() { Collections.fill(items, ItemStack.EMPTY); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = getItem(slot).split(count);
        if (getItem(slot).isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : items) if (s.is(item)) n += s.getCount();
        return n;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    /** Adds the stack, merging into like stacks first; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest)) {
                int move = Math.min(rest.getCount(), in.getMaxStackSize() - in.getCount());
                if (move > 0) {
                    in.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
