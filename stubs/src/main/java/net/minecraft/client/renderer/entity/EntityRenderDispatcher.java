// Stand-in (plain host) for the game's entity render dispatcher: each frame, every entity near the
// camera that has a renderer is extracted into a render state and submitted; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher {
    /** Entities are drawn within 64 blocks of the camera. */
    private static final double RENDER_DISTANCE_SQ = 64.0 * 64.0;

    private @Nullable Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
    private final CameraRenderState camera = new CameraRenderState();
    private Map<Entity, EntityRenderState> lastFrame = Map.of();
    private SubmitNodeCollector lastSubmits = new SubmitNodeCollector();

    /** Creates every registered renderer anew, as a resource reload does; the first frame does it too. */
    public void reload() {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this));
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> @Nullable EntityRenderer<? super E, ?> getRenderer(E entity) {
        if (renderers == null) reload();
        return (EntityRenderer<? super E, ?>) renderers.get(entity.getType());
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> @Nullable EntityRenderer<?, ? super S> getRenderer(S state) {
        if (renderers == null) reload();
        return (EntityRenderer<?, ? super S>) renderers.get(state.entityType);
    }

    /** Squared distance from the camera of the last frame (0 before the first). */
    public double distanceToSqr(Entity entity) {
        return entity.distanceToSqr(camera.pos);
    }

    public <E extends Entity> @Nullable EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<? super E, ?> renderer = getRenderer(entity);
        return renderer == null ? null : renderer.createRenderState(entity, partialTick);
    }

    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
            PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer<?, ? super S> renderer = getRenderer(state);
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** One frame: extracts then submits each entity other than the camera within 64 blocks. */
    public void renderAll(ClientLevel level, Entity camera, float partialTick) {
        this.camera.pos = camera.getEyePosition(partialTick);
        Map<Entity, EntityRenderState> frame = new LinkedHashMap<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity != camera && distanceToSqr(entity) <= RENDER_DISTANCE_SQ) {
                EntityRenderState state = extractEntity(entity, partialTick);
                if (state != null) frame.put(entity, state);
            }
        }
        PoseStack poseStack = new PoseStack();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        var pos = this.camera.pos;
        frame.values().forEach(s -> submit(s, this.camera, s.x - pos.x, s.y - pos.y, s.z - pos.z, poseStack, collector));
        lastFrame = frame;
        lastSubmits = collector;
    }

    /** The host's view of the last frame: each entity's render state, and what was submitted. */
    public Map<Entity, EntityRenderState> lastFrame() { return lastFrame; }
    public SubmitNodeCollector lastSubmits() { return lastSubmits; }
}
