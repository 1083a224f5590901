// Stand-in (plain host) for what is extracted from a living entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;

import org.jspecify.annotations.Nullable;

public class LivingEntityRenderState extends EntityRenderState {
    /** Body yaw in degrees; {@link #yRot} is the head's yaw relative to it, {@link #xRot} its pitch. */
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0f;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isPassenger;
    public Pose pose = Pose.STANDING;
    public @Nullable Direction bedOrientation;
}
