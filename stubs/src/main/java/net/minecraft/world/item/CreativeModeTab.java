// Stand-in (plain host) for the game's creative tab: what the loaders' tab events fill.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final List<ItemStack> items = new ArrayList<>();
    private final Component displayName;
    private final Type type;

    public CreativeModeTab(Component displayName, Type type) {
        this.displayName = displayName;
        this.type = type;
    }

    public Component getDisplayName() { return displayName; }
    public Type getType() { return type; }
    public boolean shouldDisplay() { return true; }
    public boolean hasAnyItems() { return !items.isEmpty(); }

    /** The tab's first item stands for it. */
    public ItemStack getIconItem() {
        return items.isEmpty() ? ItemStack.EMPTY : items.get(0);
    }

    public List<ItemStack> getDisplayItems() {
        return items;
    }

    public void accept(ItemStack stack, TabVisibility visibility) {
        // The visibility is ignored, so every stack shows in this tab, where the game leaves
        // search-only stacks out of it.
        items.add(stack);
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
