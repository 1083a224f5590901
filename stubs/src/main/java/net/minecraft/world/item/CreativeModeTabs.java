// Stand-in (plain host) for the game's creative tabs, filled when the loaders build them.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("tools_and_utilities"));
    private static final Map<ResourceKey<CreativeModeTab>, CreativeModeTab> TABS = new LinkedHashMap<>();

    static {
        TABS.put(TOOLS_AND_UTILITIES, Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, TOOLS_AND_UTILITIES, new CreativeModeTab(Component.literal("Tools & Utilities"), CreativeModeTab.Type.CATEGORY)));
    }

    private static final CreativeModeTab SEARCH = new CreativeModeTab(Component.literal("Search"), CreativeModeTab.Type.SEARCH);

    private CreativeModeTabs() {}

    /**
     * Only the one category tab is listed, without the search tab, unlike the game.
     */
    public static List<CreativeModeTab> allTabs() {
        return List.copyOf(TABS.values());
    }

    public static CreativeModeTab searchTab() {
        return SEARCH;
    }

    /** Fills the search tab with what the category tabs show; true when that changed it. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, RegistryAccess registries) {
        // Features, permissions and registries are ignored; it rebuilds only when the category
        // tabs' items differ from the search tab's.
        List<ItemStack> all = new ArrayList<>();
        TABS.values().forEach(tab -> all.addAll(tab.getDisplayItems()));
        if (all.equals(SEARCH.getDisplayItems())) return false;
        SEARCH.getDisplayItems().clear();
        SEARCH.getDisplayItems().addAll(all);
        return true;
    }

    public static Map<ResourceKey<CreativeModeTab>, CreativeModeTab> all() {
        return TABS;
    }
}
