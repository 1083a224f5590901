// Stand-in (plain host) for the game's block state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final boolean solid;
    private final boolean replaceable;
    private final int lightEmission;

    public BlockState(Block block, boolean solid, boolean replaceable, int lightEmission) {
        this.block = block;
        this.solid = solid;
        this.replaceable = replaceable;
        this.lightEmission = lightEmission;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean canBeReplaced() { return replaceable; }
    public boolean isSolid() { return solid; }
    public int getLightEmission() { return lightEmission; }

    /**
     * Every face of a solid block counts as sturdy, where the game checks that face's shape.
     */
    public boolean isFaceSturdy(Level level, BlockPos pos, net.minecraft.core.Direction face) { return solid; }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }
}
