/*
 * Wires the mod's shared client code into Fabric once, at client start-up. It runs the common
 * client init and gives the networking layer a way to send packets. It then registers the NPC
 * renderer, two HUD layers, the client-only bubble command, the payload receivers, the particle
 * providers and two key mappings. Nothing here keeps state of its own: every registration points
 * at static handlers in the client and network classes, so incoming packets, HUD draws, commands
 * and key presses all flow from Fabric events into those handlers.
 */
package com.welsaren.fabric;

import com.welsaren.client.CustomParticle;
import com.welsaren.client.NpcClientSettings;
import com.welsaren.client.NpcKeys;
import com.welsaren.client.WelsaRenClient;
import com.welsaren.client.NpcRenderer;
import com.welsaren.client.QuestHud;
import com.welsaren.client.ReputationCard;
import com.welsaren.custom.NpcParticles;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.network.CloseDialoguePayload;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.CustomPayloads;
import com.welsaren.network.DialoguePayloads;
import com.welsaren.network.EditorResultPayload;
import com.welsaren.network.FactionStandingsPayload;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.OpenDialoguePayload;
import com.welsaren.network.OpenEditorPayload;
import com.welsaren.network.QuestMarkersPayload;
import com.welsaren.network.QuestNoticePayload;
import com.welsaren.network.QuestOfferPayload;
import com.welsaren.network.QuestSyncPayload;
import com.welsaren.network.ReputationNoticePayload;
import com.welsaren.network.RewardChoicePayload;
import com.welsaren.network.SkinPayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

/**
 * Client-side Fabric init. Registers the Fabric pieces: renderers via
 * EntityRendererRegistry, particle providers via ParticleProviderRegistry,
 * key mappings via KeyMappingHelper, the /npcbubbles command, the HUD
 * elements via HudElementRegistry, and network payload receivers.
 *
 * Each payload's receiver is registered by hand here, forwarding into the
 * {@link NpcNetworking} handlers.
 */
public class WelsaRenFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        WelsaRenClient.init();
        // Hands NpcNetworking the Fabric send method as a function reference, so the shared code
        // can send client-to-server payloads without calling Fabric itself; it is set before any
        // receiver below is registered.
        NpcNetworking.setClientSender(ClientPlayNetworking::send);
        // Every entity of the NPC type is drawn by an NpcRenderer built from the renderer context
        // Fabric passes in.
        EntityRendererRegistry.register(NpcEntityTypes.npc(), NpcRenderer::new);
        // addLast appends to the end of the HUD element list, so the reputation card is drawn
        // after the existing elements, and the quest HUD added on the next line is drawn over it.
        HudElementRegistry.addLast(WelsaRenClient.REPUTATION_CARD_LAYER, ReputationCard::render);
        HudElementRegistry.addLast(WelsaRenClient.QUEST_HUD_LAYER, QuestHud::render);

        // /npcbubbles on|off — client-only; without an argument it passes null.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                ClientCommands.literal("npcbubbles")
                        .executes(ctx -> { ctx.getSource().sendFeedback(NpcClientSettings.setSpeechBubbles(null)); return 1; })
                        .then(ClientCommands.literal("on").executes(ctx -> {
                            // Brigadier counts the returned 1 as one successful run; the setter's
                            // return value is what the player sees as chat feedback.
                            ctx.getSource().sendFeedback(NpcClientSettings.setSpeechBubbles(true));
                            return 1;
                        }))
                        .then(ClientCommands.literal("off").executes(ctx -> {
                            // Takes the same path as "on" and differs only in the value given to
                            // the setter.
                            ctx.getSource().sendFeedback(NpcClientSettings.setSpeechBubbles(false));
                            return 1;
                        }))));

        // Network payload receivers — see class Javadoc.
        ClientPlayNetworking.registerGlobalReceiver(OpenDialoguePayload.TYPE, (payload, context) -> NpcNetworking.handleOpen(payload));
        // The close handler takes no argument, so the payload is dropped here; like every receiver
        // in this block, the lambda ignores the context, so handlers never see the player or the
        // response sender and must reply through the sender set above.
        ClientPlayNetworking.registerGlobalReceiver(CloseDialoguePayload.TYPE, (payload, context) -> NpcNetworking.handleClose());
        ClientPlayNetworking.registerGlobalReceiver(ReputationNoticePayload.TYPE, (payload, context) -> NpcNetworking.handleReputation(payload));
        ClientPlayNetworking.registerGlobalReceiver(FactionStandingsPayload.TYPE, (payload, context) -> NpcNetworking.handleStandings(payload));
        ClientPlayNetworking.registerGlobalReceiver(QuestSyncPayload.TYPE, (payload, context) -> NpcNetworking.handleQuestSync(payload));
        ClientPlayNetworking.registerGlobalReceiver(QuestNoticePayload.TYPE, (payload, context) -> NpcNetworking.handleQuestNotice(payload));
        ClientPlayNetworking.registerGlobalReceiver(QuestOfferPayload.TYPE, (payload, context) -> NpcNetworking.handleQuestOffer(payload));
        ClientPlayNetworking.registerGlobalReceiver(RewardChoicePayload.TYPE, (payload, context) -> NpcNetworking.handleRewardChoice(payload));
        ClientPlayNetworking.registerGlobalReceiver(QuestMarkersPayload.TYPE, (payload, context) -> NpcNetworking.handleQuestMarkers(payload));
        ClientPlayNetworking.registerGlobalReceiver(OpenEditorPayload.TYPE, (payload, context) -> NpcNetworking.handleOpenEditor(payload));
        ClientPlayNetworking.registerGlobalReceiver(EditorResultPayload.TYPE, (payload, context) -> NpcNetworking.handleEditorResult(payload));
        // Each nested record of SkinPayloads, DialoguePayloads, ContentPayloads and CustomPayloads
        // carries its own TYPE, so each one needs a separate receiver line pointing at its own
        // handler.
        ClientPlayNetworking.registerGlobalReceiver(SkinPayloads.Data.TYPE, (payload, context) -> NpcNetworking.handleSkinData(payload));
        ClientPlayNetworking.registerGlobalReceiver(SkinPayloads.Library.TYPE, (payload, context) -> NpcNetworking.handleSkinLibrary(payload));
        ClientPlayNetworking.registerGlobalReceiver(DialoguePayloads.Data.TYPE, (payload, context) -> NpcNetworking.handleDialogueData(payload));
        ClientPlayNetworking.registerGlobalReceiver(ContentPayloads.Index.TYPE, (payload, context) -> NpcNetworking.handleContentIndex(payload));
        ClientPlayNetworking.registerGlobalReceiver(ContentPayloads.File.TYPE, (payload, context) -> NpcNetworking.handleContentFile(payload));
        ClientPlayNetworking.registerGlobalReceiver(ContentPayloads.Saved.TYPE, (payload, context) -> NpcNetworking.handleContentSaved(payload));
        ClientPlayNetworking.registerGlobalReceiver(CustomPayloads.Manifest.TYPE, (payload, context) -> NpcNetworking.handleCustomManifest(payload));
        ClientPlayNetworking.registerGlobalReceiver(CustomPayloads.FilePart.TYPE, (payload, context) -> NpcNetworking.handleCustomFile(payload));

        // Custom particle providers.
        for (net.minecraft.core.particles.SimpleParticleType type : NpcParticles.CUSTOM) {
            // Every particle type in NpcParticles.CUSTOM shares one provider factory, which Fabric
            // calls with the sprite set loaded for that particular type.
            ParticleProviderRegistry.getInstance().register(type, CustomParticle.Provider::new);
        }

        // Key mappings — see NpcKeys.
        KeyMappingHelper.registerKeyMapping(NpcKeys.FACTIONS);
        // Both mappings are registered before the tick listener below, which reads them at the end
        // of each client tick; registering them also lists them in the controls screen.
        KeyMappingHelper.registerKeyMapping(NpcKeys.QUESTS);
        ClientTickEvents.END_CLIENT_TICK.register(NpcKeys::onClientTick);
    }
}
