// Stand-in (plain host) for the game's hands.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;

    public net.minecraft.world.entity.HumanoidArm asArm(net.minecraft.world.entity.HumanoidArm mainArm) {
        return this == MAIN_HAND ? mainArm : mainArm.getOpposite();
    }
}
