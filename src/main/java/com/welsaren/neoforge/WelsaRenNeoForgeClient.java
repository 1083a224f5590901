/*
 * Client-only counterpart of the common entry point, constructed only on a physical client. It
 * runs the shared client init and gives NpcNetworking the NeoForge function for sending payloads
 * to the server. It then registers the NPC renderer, particle sprite providers, a resource pack
 * source, two HUD layers, two key mappings and the /npcbubbles client command. Registration
 * listeners go on the mod bus, while the per-tick key polling and client command registration go
 * on the game bus.
 */
package com.welsaren.neoforge;

import com.welsaren.client.ClientCustom;
import com.welsaren.client.CustomParticle;
import com.welsaren.client.NpcClientSettings;
import com.welsaren.client.NpcKeys;
import com.welsaren.client.WelsaRenClient;
import com.welsaren.client.NpcRenderer;
import com.welsaren.client.QuestHud;
import com.welsaren.client.ReputationCard;
import com.welsaren.custom.NpcParticles;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.network.NpcNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.packs.PackType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;

@Mod(value = "welsaren", dist = Dist.CLIENT)
public class WelsaRenNeoForgeClient {
    public WelsaRenNeoForgeClient(IEventBus modBus) {
        WelsaRenClient.init();
        // Hands the shared networking code its server-bound sender. Setting it in the constructor
        // means it is in place before any screen or key handler tries to send a payload.
        NpcNetworking.setClientSender(ClientPacketDistributor::sendToServer);

        // Entités
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
            e.registerEntityRenderer(NpcEntityTypes.npc(), NpcRenderer::new));

        // Particules: un provider de sprites par type custom (voir CustomParticle).
        modBus.addListener((RegisterParticleProvidersEvent e) -> {
            // Walks the same NpcParticles.CUSTOM list the common side registers, so every custom
            // particle type gets a sprite-set provider.
            for (SimpleParticleType type : NpcParticles.CUSTOM) {
                e.registerSpriteSet(type, CustomParticle.Provider::new);
            }
        });

        // The pack generated from the server's custom content, among the client's resources.
        modBus.addListener((AddPackFindersEvent e) -> {
            // The event is posted for both client resources and server data; the check adds
            // ClientCustom.SOURCE only as a resource pack source.
            if (e.getPackType() == PackType.CLIENT_RESOURCES) e.addRepositorySource(ClientCustom.SOURCE);
        });

        // Calques HUD au-dessus de tout: carte de réputation, puis HUD des quêtes.
        modBus.addListener((RegisterGuiLayersEvent e) -> {
            e.registerAboveAll(WelsaRenClient.REPUTATION_CARD_LAYER, ReputationCard::render);
            // Registered after the reputation card, so the quest HUD is drawn on top where the two
            // overlap.
            e.registerAboveAll(WelsaRenClient.QUEST_HUD_LAYER, QuestHud::render);
        });

        // Touches client-only — les mappings se registrent au mod bus, le tick au bus du jeu.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.register(NpcKeys.FACTIONS);
            e.register(NpcKeys.QUESTS);
        });
        // Checks the two key mappings registered above once per client tick, after that tick has
        // run.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) ->
            NpcKeys.onClientTick(Minecraft.getInstance()));

        // Commande client /npcbubbles, avec on/off en option.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
            e.getDispatcher().register(
                Commands.literal("npcbubbles")
                    .executes(ctx -> {
                        // The setting is changed inside the feedback supplier, and the component
                        // it returns becomes the feedback message. The bare command passes null,
                        // while the on and off forms pass true or false. Returning 1 reports one
                        // success to Brigadier.
                        ctx.getSource().sendSuccess(
                            () -> NpcClientSettings.setSpeechBubbles(null), false);
                        return 1;
                    })
                    .then(Commands.literal("on")
                        .executes(ctx -> {
                            ctx.getSource().sendSuccess(
                                () -> NpcClientSettings.setSpeechBubbles(true), false);
                            return 1;
                        }))
                    .then(Commands.literal("off")
                        .executes(ctx -> {
                            ctx.getSource().sendSuccess(
                                () -> NpcClientSettings.setSpeechBubbles(false), false);
                            return 1;
                        }))));
    }
}
