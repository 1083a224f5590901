/*
 * Builds the wand item and keeps it in a static field so other code can fetch the same instance;
 * it also holds the registry keys for the wand and for the vanilla tools tab.
 */
package com.welsaren.item;

import com.welsaren.Constants;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/**
 * The wand item and the key of the creative mode tab it belongs to
 * ({@code tools_and_utilities}).
 */
public final class NpcItems {

    public static final ResourceKey<Item> WAND_KEY = ResourceKey.create(Registries.ITEM, Constants.id("npc_wand"));
    public static final ResourceKey<CreativeModeTab> TOOLS_TAB = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            Identifier.withDefaultNamespace("tools_and_utilities"));

    private static Item wand;

    private NpcItems() {
    }

    /**
     * Each call builds a new wand and replaces the stored one. wand() returns null until this
     * runs, and afterwards it returns the latest wand built.
     */
    public static Item createWand() {
        wand = new NpcWandItem(new Item.Properties()
                .setId(WAND_KEY)
                .stacksTo(1)
                .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));
        return wand;
    }

    public static Item wand() {
        return wand;
    }
}
