// Stand-in (plain host) for the game's items that the mod and its tries name.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Builds and registers the named items under the default namespace. Unlike the game, where item
 * tags come from data packs, tags are bound to items here at registration. The trident, mace,
 * shield, arrow and bucket are plain items here, where the game gives them their own item classes.
 */
public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item SOUL_TORCH = block("soul_torch", Blocks.SOUL_TORCH);
    public static final Item COPPER_TORCH = block("copper_torch", Blocks.COPPER_TORCH);
    public static final Item WOODEN_SWORD = register("wooden_sword", Item::new, weapon(4), ItemTags.SWORDS);
    public static final Item IRON_SWORD = register("iron_sword", Item::new, weapon(6), ItemTags.SWORDS);
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, weapon(7), ItemTags.SWORDS);
    public static final Item IRON_AXE = register("iron_axe", Item::new, weapon(9), ItemTags.AXES);
    public static final Item IRON_SPEAR = register("iron_spear", Item::new, weapon(5), ItemTags.SPEARS);
    public static final Item TRIDENT = register("trident", Item::new, weapon(9));
    public static final Item MACE = register("mace", Item::new, weapon(6));
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().stacksTo(1));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().stacksTo(1));
    public static final Item ARROW = register("arrow", Item::new, new Item.Properties(), ItemTags.ARROWS);
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_HELMET = register("iron_helmet", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_LEGGINGS = register("iron_leggings", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_BOOTS = register("iron_boots", Item::new, new Item.Properties().stacksTo(1));
    public static final Item LEATHER_HELMET = register("leather_helmet", Item::new, new Item.Properties().stacksTo(1));
    public static final Item BREAD = register("bread", Item::new, new Item.Properties().food(new FoodProperties(5, 6.0f, false)));
    public static final Item APPLE = register("apple", Item::new, new Item.Properties().food(new FoodProperties(4, 2.4f, false)));
    public static final Item COOKED_BEEF = register("cooked_beef", Item::new, new Item.Properties().food(new FoodProperties(8, 12.8f, false)));
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, new Item.Properties().food(new FoodProperties(4, 9.6f, true)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", Item::new, new Item.Properties().food(new FoodProperties(4, 9.6f, true)));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", Item::new, new Item.Properties().food(new FoodProperties(4, 0.8f, false)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new, new Item.Properties());
    public static final Item POTION = register("potion", PotionItem::new, new Item.Properties().stacksTo(1));
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item MILK_BUCKET = register("milk_bucket", MilkBucketItem::new, new Item.Properties().stacksTo(1));
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    public static final Item EMERALD = register("emerald", Item::new, new Item.Properties());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    public static final Item PAPER = register("paper", Item::new, new Item.Properties());
    public static final Item BOOK = register("book", Item::new, new Item.Properties());

    private Items() {}

    private static Item.Properties weapon(float damage) {
        return new Item.Properties().stacksTo(1).attackDamage(damage);
    }

    private static Item block(String name, Block block) {
        return register(name, p -> new BlockItem(block, p), new Item.Properties());
    }

    @SafeVarargs
    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties, TagKey<Item>... tags) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        Item item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
        for (TagKey<Item> tag : tags) BuiltInRegistries.ITEM.tag(tag, item);
        return item;
    }
}
