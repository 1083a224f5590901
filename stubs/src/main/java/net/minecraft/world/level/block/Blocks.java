// Stand-in (plain host) for the game's blocks that the flat world and the mod's items use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    /**
     * Each block is a plain Block; the game uses its own classes, such as those for air, grass and
     * torches.
     */
    public static final Block AIR = register("air", new Block(false, true, 0));
    public static final Block STONE = register("stone", new Block(true, false, 0));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(true, false, 0));
    public static final Block DIRT = register("dirt", new Block(true, false, 0));
    public static final Block COBBLESTONE = register("cobblestone", new Block(true, false, 0));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(true, false, 0));
    public static final Block TORCH = register("torch", new Block(false, false, 14));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(false, false, 10));
    public static final Block COPPER_TORCH = register("copper_torch", new Block(false, false, 14));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
