// Stand-in (plain host) for the game's entity renderer: extracts a render state from an entity, then
// submits it; nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;

/**
 * Extracts a frame's render state from an entity and then submits only its name tag and score
 * line. Here the score text is always left null, and the lighting, shadow and leash state that the
 * game also extracts are not filled.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Name tags show within 64 blocks. */
    private static final double NAME_DISTANCE_SQ = 64.0 * 64.0;

    protected final EntityRenderDispatcher entityRenderDispatcher;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.distanceToCameraSq = entityRenderDispatcher.distanceToSqr(entity);
        state.nameTag = entity.shouldShowName() && state.distanceToCameraSq < NAME_DISTANCE_SQ ? entity.getDisplayName() : null;
        state.nameTagAttachment = state.nameTag == null ? null
                : entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot(partialTick));
        state.scoreText = null;
    }

    /** The name tag, and the score line under it, at the name-tag attachment. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTagAttachment == null) return;
        if (state.nameTag != null) collector.submitNameTag(poseStack, state.nameTagAttachment, state.nameTag);
        if (state.scoreText != null) collector.submitNameTag(poseStack, state.nameTagAttachment, state.scoreText);
    }
}
