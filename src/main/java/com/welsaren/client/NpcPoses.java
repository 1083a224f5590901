package com.welsaren.client;

import com.welsaren.custom.AnimationClip;
import com.welsaren.data.Emote;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

/**
 * Renders non-walking idle poses and one-shot emotes on NPCs. It <em>blends</em> into the humanoid
 * rig (read the current pose, write the target).
 */
public final class NpcPoses {

    /** Ticks to ease an emote in and back out, so it never pops. */
    private static final int EASE_TICKS = 6;

    private NpcPoses() {}

    public static void apply(HumanoidModel<?> model, AvatarRenderState state) {
        // Only NPC render states carry pose fields; any other avatar is left as is.
        if (!(state instanceof NpcRenderer.NpcAvatarState npc)) return;
        // A custom model's own clip wins: a one-shot emote, else the looping idle.
        String customId = npc.customAnimation != null ? npc.customAnimation : npc.customIdle;
        AnimationClip clip = customId != null ? CustomModels.animation(customId) : null;
        if (clip != null) {
            boolean oneShot = npc.customAnimation != null;
            float age = oneShot ? npc.customAge : state.ageInTicks; // ticks into the one-shot, or global age
            // Linear ramp over 4 ticks at each end, clamped to 0..1: in a 40-tick clip age 2 and
            // age 38 both give 0.5, ages 4 to 36 give 1.
            float weight = oneShot ? Math.max(0f, Math.min(1f, Math.min(age / 4f, (npc.customLength - age) / 4f)))
                    : 1f; // a looping idle always plays full
            // Ages are converted from ticks to seconds by dividing by 20.
            CustomAnimator.apply(clip, CustomAnimator.humanoid(model), age / 20.0,
                    state.walkAnimationSpeed, state.ageInTicks / 20.0, weight);
            // A custom clip replaces the built-in emotes entirely.
            return;
        }
        // Pick the animation: a one-shot emote, else the idle pose.
        Emote emote = npc.emote != null ? npc.emote : npc.idlePose;
        if (emote == null) return;
        boolean oneShot = npc.emote != null;
        float t = oneShot ? npc.emoteAge : state.ageInTicks; // ticks into the one-shot, or global age for idles
        // Example with EASE_TICKS 6: t = 3 gives v = 0.5 and k = 0.5; t = 0 or t = length gives 0.
        float k = oneShot ? ease(t, emote.ticks()) : 1f;

        switch (emote) {
            case WAVE -> blend(model.rightArm, -2.9f, 0f, 0.30f + Mth.sin(t * 0.8f) * 0.35f, k);
            case BOW -> {
                bend(model, 0.65f * k);
                model.rightArm.xRot += 0.25f * k;
                model.leftArm.xRot += 0.25f * k;
            }
            case CHEER -> {
                blend(model.rightArm, -2.8f, 0f, 0.35f, k);
                blend(model.leftArm, -2.8f, 0f, -0.35f, k);
                model.root().y -= Math.abs(Mth.sin(t * 0.45f)) * 2f * k; // hop
            }
            // The arm's yaw follows the head's, so the point tracks where the NPC looks.
            case POINT -> blend(model.rightArm, -1.55f, model.head.yRot, 0f, k);
            case SALUTE -> blend(model.rightArm, -2.3f, -0.55f, 0f, k);
            case SIT -> {
                blend(model.rightLeg, -1.4137f, 0.3142f, 0f, k);
                blend(model.leftLeg, -1.4137f, -0.3142f, 0f, k);
                model.root().y += 10f * k;
            }
            case SLEEP -> {
                // Drop the head pitch/yaw so it doesn't droop oddly.
                model.head.xRot = 0f;
                model.head.yRot = 0f;
            }
            case READ -> {
                blend(model.rightArm, -0.95f, -0.35f, 0f, k);
                blend(model.leftArm, -0.95f, 0.35f, Mth.sin(t * 0.05f) * 0.05f, k);
                model.head.xRot = Mth.lerp(k, model.head.xRot, 0.45f);
            }
            case WORK -> {
                // A hammering swing: raise the arm, then drive it down.
                float swing = (Mth.sin(t * 0.4f) + 1f) * 0.5f; // 0 → 1
                blend(model.rightArm, -2.4f + swing * 1.6f, 0f, 0f, k);
                bend(model, 0.15f * k);
                model.head.xRot = Mth.lerp(k, model.head.xRot, 0.35f);
            }
            default -> { }
        }
    }

    /** Ease 0→1 into the start and back to 0 at the end of a {@code length}-tick animation. */
    private static float ease(float t, int length) {
        float in = Mth.clamp(t / EASE_TICKS, 0f, 1f);
        float out = Mth.clamp((length - t) / EASE_TICKS, 0f, 1f);
        float v = Math.min(in, out);
        // Smoothstep has zero slope at 0 and 1, so the pose starts and stops without a jerk.
        return v * v * (3f - 2f * v); // smoothstep
    }

    /** Lerp a limb toward an authored pose by {@code k}. */
    private static void blend(ModelPart part, float x, float y, float z, float k) {
        part.xRot = Mth.lerp(k, part.xRot, x);
        part.yRot = Mth.lerp(k, part.yRot, y);
        part.zRot = Mth.lerp(k, part.zRot, z);
    }

    /** Rotates the torso + head + arms as one about the hip, for a bow/work hinge. */
    private static void bend(HumanoidModel<?> model, float angle) {
        float cos = Mth.cos(angle), sin = Mth.sin(angle);
        // 12 is taken as the hip line the upper body hinges around.
        float pivotY = 12f;
        for (ModelPart part : new ModelPart[]{model.head, model.body, model.rightArm, model.leftArm}) {
            // Each part's pivot swings about the hip: dy shrinks by cos and moves forward by sin.
            // Head at y 0 with angle 0.65 ends near y 2.45, z - 7.26.
            float dy = pivotY - part.y;
            part.y = pivotY - dy * cos;
            part.z -= dy * sin;
            part.xRot += angle;
        }
    }
}
