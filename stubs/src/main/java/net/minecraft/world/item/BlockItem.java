// Stand-in (plain host) for the game's block item: places its block where the context says.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced()) return InteractionResult.FAIL;
        context.getLevel().setBlock(context.getClickedPos(), block.defaultBlockState(), 3);
        // Unlike the game, one item is taken even in creative mode.
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
