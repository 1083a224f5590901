/*
 * Holds the NPC still and facing its conversation partner. Navigation is stopped once in start.
 * After that, each tick only turns the head toward the partner, and the MOVE and LOOK flags keep
 * other goals from moving it. The goal ends when the partner is cleared or the NPC gains a target.
 */
package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** While an NPC is mid-conversation: stand still and face the player. */
public class TalkToPlayerGoal extends Goal {
    private final NpcEntity npc;

    public TalkToPlayerGoal(NpcEntity npc) {
        this.npc = npc;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return npc.conversationPartner() != null && npc.getTarget() == null;
    }

    @Override
    public void start() {
        npc.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        Player player = npc.conversationPartner();
        if (player != null) {
            npc.getLookControl().setLookAt(player, 30.0f, npc.getMaxHeadXRot());
        }
    }
}
