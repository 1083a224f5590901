package com.welsaren.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.welsaren.client.CustomModelState;
import com.welsaren.client.CustomModels;
import com.welsaren.client.MobDisguises;
import com.welsaren.client.QuestMarkerRenderer;
import com.welsaren.entity.NpcEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws an NPC through its custom model or its mob disguise, whose states no NPC renderer override
 * can return, and a quest marker above the name of every NPC, disguised or not.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    @Shadow
    public abstract <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick);

    @Inject(method = "extractEntity", at = @At("HEAD"), cancellable = true)
    private void welsaren$npcLook(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
        if (!(entity instanceof NpcEntity npc)) return;
        EntityRenderState custom = CustomModels.extract(npc, partialTick);
        LivingEntity standIn = custom == null ? MobDisguises.standInFor(npc) : null;
        EntityRenderState state = standIn == null ? custom : extractEntity(standIn, partialTick);
        if (standIn != null && state != null) MobDisguises.decorate(npc, standIn, state, partialTick);
        // When neither path yields a state, the return value is left unset and the normal
        // extraction for the NPC runs.
        if (state != null) cir.setReturnValue(state);
    }

    @Inject(method = "getRenderer(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)Lnet/minecraft/client/renderer/entity/EntityRenderer;",
            at = @At("HEAD"), cancellable = true)
    private void welsaren$customRenderer(EntityRenderState state, CallbackInfoReturnable<EntityRenderer<?, ?>> cir) {
        // Only a CustomModelState that holds a renderer is redirected; one whose renderer is null
        // falls through to the normal lookup by state type.
        if (state instanceof CustomModelState custom && custom.renderer != null) cir.setReturnValue(custom.renderer);
    }

    @Inject(method = "submit", at = @At("TAIL"))
    private void welsaren$questMarker(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
            PoseStack poseStack, SubmitNodeCollector collector, CallbackInfo ci) {
        QuestMarkerRenderer.submit(state, camera, x, y, z, poseStack, collector);
    }
}
