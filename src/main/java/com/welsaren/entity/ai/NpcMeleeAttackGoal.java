package com.welsaren.entity.ai;

import com.welsaren.entity.NpcEntity;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/**
 * Melee that steps aside while the NPC can fire a ranged weapon.
 */
public class NpcMeleeAttackGoal extends MeleeAttackGoal {
    private final NpcEntity npc;

    public NpcMeleeAttackGoal(final NpcEntity npc) {
        // Speed 1.2; true keeps chasing the target even when it is out of sight.
        super(npc, 1.2, true);
        this.npc = npc;
    }

    @Override
    public boolean canUse() {
        return !npc.canFireRangedWeapon() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // Also checked while running, so gaining a usable ranged weapon mid-fight ends the melee.
        return !npc.canFireRangedWeapon() && super.canContinueToUse();
    }
}
