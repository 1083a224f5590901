// Stand-in (plain host) for the game's humanoid model: head, body, arms and legs, turned to where
// the entity looks, swung with its walk, seated when riding, arms raised for what they hold.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

public class HumanoidModel<S extends HumanoidRenderState> extends EntityModel<S> {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(S state) {
        super.setupAnim(state);
        head.yRot = state.yRot * Mth.DEG_TO_RAD;
        head.xRot = state.xRot * Mth.DEG_TO_RAD;
        // Legs and arms swing against each other over the walk cycle.
        float swing = Mth.sin(state.walkAnimationPos * 0.6f) * state.walkAnimationSpeed;
        rightLeg.xRot = swing * 1.4f;
        leftLeg.xRot = -swing * 1.4f;
        rightArm.xRot = -swing;
        leftArm.xRot = swing;
        if (state.isPassenger) {
            rightLeg.xRot = leftLeg.xRot = -1.4f;
            rightLeg.yRot = 0.3f;
            leftLeg.yRot = -0.3f;
            rightArm.xRot -= 0.6f;
            leftArm.xRot -= 0.6f;
        }
        if (state.isCrouching) body.xRot = 0.5f;
        poseArm(rightArm, state.rightArmPose);
        poseArm(leftArm, state.leftArmPose);
    }

    private void poseArm(ModelPart arm, ArmPose pose) {
        switch (pose) {
            case ITEM -> arm.xRot = arm.xRot * 0.5f - 0.3f;
            case BOW_AND_ARROW, CROSSBOW_CHARGE, CROSSBOW_HOLD -> {
                // Held out along the line of sight.
                arm.xRot = head.xRot - (float) Math.PI / 2;
                arm.yRot = head.yRot;
            }
            default -> {
            }
        }
    }

    public enum ArmPose {
        EMPTY, ITEM, BOW_AND_ARROW, CROSSBOW_CHARGE, CROSSBOW_HOLD
    }
}
