package com.welsaren.client;

import com.welsaren.entity.NpcEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityAttachment;

/** Renders an NPC built from a custom Bedrock model. */
public class CustomModelRenderer extends LivingEntityRenderer<NpcEntity, CustomModelState, BedrockModel> {
    private final Identifier texture;

    public CustomModelRenderer(EntityRendererProvider.Context context, BedrockModel model, String modelName) {
        super(context, model, 0.5f);
        // For example, the model name "guard" reads welsaren_custom:textures/entity/guard.png.
        this.texture = Identifier.fromNamespaceAndPath("welsaren_custom", "textures/entity/" + modelName + ".png");
    }

    @Override
    public CustomModelState createRenderState() {
        return new CustomModelState();
    }

    @Override
    public void extractRenderState(NpcEntity npc, CustomModelState state, float partialTicks) {
        super.extractRenderState(npc, state, partialTicks);
        // The state carries its renderer so later render stages can reach it.
        state.renderer = this;
        NpcRenderer.previewClock(npc, state);
        // the body follows the NPC's own facing; the head keeps its world yaw
        float headYaw = state.bodyRot + state.yRot;
        state.bodyRot = npc.facingYaw(partialTicks);
        state.yRot = Mth.wrapDegrees(headYaw - state.bodyRot);
        // only pack clips ("custom:" ids) are played by this renderer
        String playing = npc.currentAnimation();
        boolean custom = playing != null && playing.startsWith("custom:");
        state.animation = custom ? playing : null;
        state.animationAge = custom ? npc.emoteAge(partialTicks) : 0;
        // Held at least 1 so a playing clip unknown to CustomModels never yields a zero length.
        state.animationLength = custom ? Math.max(1, CustomModels.lengthTicks(playing)) : 0;
        String pose = npc.idlePoseId();
        state.idlePose = pose.startsWith("custom:") ? pose : null;
        // speech and quest markers draw at the name tag, so make sure there is an anchor for either
        Component speech = npc.speech();
        // Bubbles show within 16 blocks; the squared distance limit is 256.
        boolean speaking = speech != null
                && NpcClientSettings.showSpeechBubbles()
                && state.distanceToCameraSq <= NpcRenderer.SPEECH_DISTANCE * NpcRenderer.SPEECH_DISTANCE;
        Component marker = NpcRenderer.markerFor(npc, state.distanceToCameraSq);
        // Looked up only when extraction left no anchor, for example when the name itself is
        // hidden.
        if ((speaking || marker != null) && state.nameTagAttachment == null) {
            state.nameTagAttachment = npc.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, npc.getYRot(partialTicks));
        }
        if (speaking) {
            // the speech takes the name tag's place and the name moves to the score line
            state.scoreText = state.nameTag;
            state.nameTag = speech;
        }
        QuestMarkerRenderer.setMarker(state, marker);
    }

    @Override
    public Identifier getTextureLocation(CustomModelState state) {
        return texture;
    }
}
