/*
 * Samples an AnimationClip at a playback time and writes it onto a model's bones, one layer per
 * call. apply resolves the clip time once, shares one Molang context across the clip's bones, and
 * passes each bone with a matching part to applyBone; bones without a part are skipped. Rotation
 * and position are added and scale multiplied, so layers stack in call order. humanoid supplies
 * the bone map for humanoid models.
 */
package com.welsaren.client;

import com.welsaren.custom.AnimationClip;
import com.welsaren.custom.Molang;

import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** The Molang-driven side of animations: samples an {@link AnimationClip} and writes the result onto
 *  a rendered model's bones. */
public final class CustomAnimator {
    private CustomAnimator() {}

    /** Applies one animation layer onto the bones, scaled by {@code weight} (0..1). */
    public static void apply(AnimationClip clip, Map<String, ModelPart> bones,
                             double seconds, double groundSpeed, double lifeSeconds, float weight) {
        // The same resolved time feeds both the Molang context and every channel sample below.
        double time = clip.timeAt(seconds);
        Molang.Context ctx = new Molang.Context(time, lifeSeconds, groundSpeed);
        for (Map.Entry<String, AnimationClip.Bone> e : clip.bones().entrySet()) {
            ModelPart part = bones.get(e.getKey());
            if (part != null) {
                applyBone(part, e.getValue(), time, ctx, weight);
            }
        }
    }

    /**
     * A null channel leaves that property of the part untouched.
     */
    private static void applyBone(ModelPart part, AnimationClip.Bone bone, double time, Molang.Context ctx, float weight) {
        if (bone.rotation() != null) { // bedrock degrees -> vanilla radians
            double[] r = bone.rotation().sample(time, ctx);
            part.xRot += (float) Math.toRadians(r[0]) * weight;
            part.yRot += (float) Math.toRadians(r[1]) * weight;
            part.zRot += (float) Math.toRadians(r[2]) * weight;
        }
        if (bone.position() != null) { // y flipped between bedrock and vanilla
            double[] p = bone.position().sample(time, ctx);
            part.x += (float) p[0] * weight;
            part.y -= (float) p[1] * weight;
            part.z += (float) p[2] * weight;
        }
        if (bone.scale() != null) {
            double[] s = bone.scale().sample(time, ctx);
            // Scale lerps from 1 toward the sample, so weight 0 keeps the part's scale and weight
            // 0.5 with a sample of 2 multiplies it by 1.5.
            part.xScale *= Mth.lerp(weight, 1.0f, (float) s[0]);
            part.yScale *= Mth.lerp(weight, 1.0f, (float) s[1]);
            part.zScale *= Mth.lerp(weight, 1.0f, (float) s[2]);
        }
    }

    /** Bone name -> part on a humanoid model. */
    public static Map<String, ModelPart> humanoid(HumanoidModel<?> model) {
        return Map.of(
                AnimationClip.key("head"), model.head,
                AnimationClip.key("body"), model.body,
                AnimationClip.key("rightArm"), model.rightArm,
                AnimationClip.key("leftArm"), model.leftArm,
                AnimationClip.key("rightLeg"), model.rightLeg,
                AnimationClip.key("leftLeg"), model.leftLeg);
    }
}
