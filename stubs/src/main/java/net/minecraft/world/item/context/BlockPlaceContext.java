// Stand-in (plain host) for placing a block: the clicked spot if it can be replaced, else the one
// beside it.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced()
                        ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace()),
                context.getClickedFace());
    }

    protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockPos pos, Direction face) {
        super(level, player, hand, stack, pos, face);
    }
}
