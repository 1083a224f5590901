// Stand-in (plain host) for the game's block type.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    /**
     * Flags stand in for the game's block properties.
     */
    public Block(boolean solid, boolean replaceable, int lightEmission) {
        this.defaultState = new BlockState(this, solid, replaceable, lightEmission);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
