/*
 * Sets up the NPC mod on the Fabric platform: it registers the NPC entity type with its default
 * attributes, the wand item, the custom particles and the wand's creative-tab entry. It then
 * declares every play payload type in both directions and attaches a server receiver to each
 * serverbound type. Each receiver forwards the sending player and the decoded payload to a static
 * handler in NpcNetworking. Finally it hooks server lifecycle, tick, join, death, damage and
 * command events into static methods on WelsaRen, so the shared state lives there and not in this
 * class.
 */
package com.welsaren.fabric;

import com.welsaren.WelsaRen;
import com.welsaren.custom.NpcParticles;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.item.NpcItems;
import com.welsaren.network.CloseDialoguePayload;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.CustomPayloads;
import com.welsaren.network.DialogueChoicePayload;
import com.welsaren.network.DialoguePayloads;
import com.welsaren.network.EditorResultPayload;
import com.welsaren.network.FactionStandingsPayload;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.OpenDialoguePayload;
import com.welsaren.network.OpenEditorPayload;
import com.welsaren.network.QuestActionPayload;
import com.welsaren.network.QuestMarkersPayload;
import com.welsaren.network.QuestNoticePayload;
import com.welsaren.network.QuestOfferPayload;
import com.welsaren.network.QuestSyncPayload;
import com.welsaren.network.ReputationNoticePayload;
import com.welsaren.network.RequestFactionsPayload;
import com.welsaren.network.RewardChoicePayload;
import com.welsaren.network.SaveNpcPayload;
import com.welsaren.network.SkinPayloads;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no fields; Fabric calls onInitialize once through the ModInitializer contract, and every
 * effect of this class comes from what that call registers.
 */
public class WelsaRenFabric implements ModInitializer {

    /**
     * Work runs in a fixed order: shared setup, then registry entries, then payload types with
     * their receivers, then event hooks. The registry and payload calls take effect immediately,
     * while the hooked methods only run later when the server raises those events.
     */
    @Override
    public void onInitialize() {
        // Runs ahead of every registration and hook below, so whatever WelsaRen.init prepares is
        // in place before any of the later WelsaRen callbacks can fire.
        WelsaRen.init();

        // Register the entity type and its default attributes.
        Registry.register(BuiltInRegistries.ENTITY_TYPE, NpcEntityTypes.NPC_KEY, NpcEntityTypes.create());
        // Comes after the entity type is registered, so the NPC type has an attribute supplier
        // before any NPC can be created.
        FabricDefaultAttributeRegistry.register(NpcEntityTypes.npc(), NpcEntity.createAttributes());

        // Register the wand item.
        Registry.register(BuiltInRegistries.ITEM, NpcItems.WAND_KEY, NpcItems.createWand());

        // Custom particles.
        for (int i = 0; i < NpcParticles.CUSTOM.size(); i++) {
            // The index supplies both the id and the entry, so reordering CUSTOM changes which id
            // each particle gets.
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, NpcParticles.id(i),
                    NpcParticles.CUSTOM.get(i));
        }

        // Add the wand to the tools creative tab.
        CreativeModeTabEvents.modifyOutputEvent(NpcItems.TOOLS_TAB).register(output ->
                output.accept(new ItemStack(NpcItems.wand()),
                        CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));

        // Clientbound payload types, plus the serverbound NPC save payload.
        PayloadTypeRegistry.clientboundPlay().register(OpenDialoguePayload.TYPE, OpenDialoguePayload.CODEC);
        // The clientbound types are only sent by the server, so no receiver is attached to any of
        // them in this method.
        PayloadTypeRegistry.clientboundPlay().register(CloseDialoguePayload.TYPE, CloseDialoguePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ReputationNoticePayload.TYPE, ReputationNoticePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FactionStandingsPayload.TYPE, FactionStandingsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(QuestSyncPayload.TYPE, QuestSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(QuestNoticePayload.TYPE, QuestNoticePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(QuestOfferPayload.TYPE, QuestOfferPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RewardChoicePayload.TYPE, RewardChoicePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(QuestMarkersPayload.TYPE, QuestMarkersPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenEditorPayload.TYPE, OpenEditorPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EditorResultPayload.TYPE, EditorResultPayload.CODEC);
        // SaveNpcPayload is the one serverbound type in this group, and its receiver is attached
        // further down beside the skin receivers.
        PayloadTypeRegistry.serverboundPlay().register(SaveNpcPayload.TYPE, SaveNpcPayload.CODEC);

        // Skin library + dialogue sync: server->client data, client->server requests/uploads.
        PayloadTypeRegistry.clientboundPlay().register(SkinPayloads.Data.TYPE, SkinPayloads.Data.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinPayloads.Library.TYPE, SkinPayloads.Library.CODEC);
        // Upload and Request are serverbound, and their receivers are registered later in this
        // method, after these type registrations.
        PayloadTypeRegistry.serverboundPlay().register(SkinPayloads.Upload.TYPE, SkinPayloads.Upload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SkinPayloads.Request.TYPE, SkinPayloads.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DialoguePayloads.Data.TYPE, DialoguePayloads.Data.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DialoguePayloads.Request.TYPE, DialoguePayloads.Request.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DialoguePayloads.Save.TYPE, DialoguePayloads.Save.CODEC);
        // Every serverbound type in this method is registered before its receiver is attached, and
        // each receiver unpacks the context only to pass context.player() along with the payload.
        ServerPlayNetworking.registerGlobalReceiver(DialoguePayloads.Request.TYPE,
                (payload, context) -> NpcNetworking.handleRequestDialogue(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(DialoguePayloads.Save.TYPE,
                (payload, context) -> NpcNetworking.handleSaveDialogue(context.player(), payload));

        // Content Library (raw file index / fetch / save).
        PayloadTypeRegistry.clientboundPlay().register(ContentPayloads.Index.TYPE, ContentPayloads.Index.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ContentPayloads.File.TYPE, ContentPayloads.File.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ContentPayloads.Saved.TYPE, ContentPayloads.Saved.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ContentPayloads.Request.TYPE, ContentPayloads.Request.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ContentPayloads.Save.TYPE, ContentPayloads.Save.CODEC);
        // Request and Save mirror the dialogue pair above: the client asks for a file or sends a
        // new version, and the server answers with the clientbound Index, File or Saved types.
        ServerPlayNetworking.registerGlobalReceiver(ContentPayloads.Request.TYPE,
                (payload, context) -> NpcNetworking.handleRequestContent(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(ContentPayloads.Save.TYPE,
                (payload, context) -> NpcNetworking.handleSaveContent(context.player(), payload));

        // Generic Custom Library. Server->client: manifests + chunks;
        // client->server: list requests, uploads and deletes.
        PayloadTypeRegistry.clientboundPlay().register(CustomPayloads.Manifest.TYPE, CustomPayloads.Manifest.CODEC);
        // FilePart carries one chunk of a file after the Manifest describes the set, and
        // UploadPart below does the same in the other direction.
        PayloadTypeRegistry.clientboundPlay().register(CustomPayloads.FilePart.TYPE, CustomPayloads.FilePart.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CustomPayloads.RequestFiles.TYPE, CustomPayloads.RequestFiles.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CustomPayloads.UploadPart.TYPE, CustomPayloads.UploadPart.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CustomPayloads.Delete.TYPE, CustomPayloads.Delete.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CustomPayloads.RequestFiles.TYPE,
                (payload, context) -> NpcNetworking.handleCustomRequest(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(CustomPayloads.UploadPart.TYPE,
                (payload, context) -> NpcNetworking.handleCustomUpload(context.player(), payload));
        // The delete requests go through the same per-player handler style as uploads, so
        // NpcNetworking receives the requesting player for each one.
        ServerPlayNetworking.registerGlobalReceiver(CustomPayloads.Delete.TYPE,
                (payload, context) -> NpcNetworking.handleCustomDelete(context.player(), payload));
        // Skin upload/request and NPC save handlers.
        ServerPlayNetworking.registerGlobalReceiver(SkinPayloads.Upload.TYPE,
                (payload, context) -> NpcNetworking.handleUploadSkin(context.player(), payload));
        // The skin receivers come after the custom-library block, but their types were already
        // registered in the skin group above, so the required order still holds.
        ServerPlayNetworking.registerGlobalReceiver(SkinPayloads.Request.TYPE,
                (payload, context) -> NpcNetworking.handleRequestSkin(context.player(), payload));
        // This receiver completes the editor round trip, in which OpenEditorPayload goes out and
        // SaveNpcPayload comes back. EditorResultPayload is available as a clientbound reply.
        ServerPlayNetworking.registerGlobalReceiver(SaveNpcPayload.TYPE,
                (payload, context) -> NpcNetworking.handleSaveNpc(context.player(), payload));

        // C2S dialogue choice.
        PayloadTypeRegistry.serverboundPlay().register(DialogueChoicePayload.TYPE, DialogueChoicePayload.CODEC);

        // Faction standings request + quest actions.
        PayloadTypeRegistry.serverboundPlay().register(RequestFactionsPayload.TYPE, RequestFactionsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(QuestActionPayload.TYPE, QuestActionPayload.CODEC);
        // The quest action receiver follows its type registration directly, and the quest sync,
        // notice, offer, reward and marker types registered earlier carry the server's replies.
        ServerPlayNetworking.registerGlobalReceiver(QuestActionPayload.TYPE,
                (payload, context) -> NpcNetworking.handleQuestAction(context.player(), payload));
        // Fires once per player when the connection enters play, and passes the ServerPlayer from
        // the packet listener to WelsaRen.onPlayerJoin.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                WelsaRen.onPlayerJoin(handler.getPlayer()));

        // The dialogue choice type was registered earlier in this method. Placing its receiver
        // after the join hook changes nothing, because the two register with separate mechanisms.
        ServerPlayNetworking.registerGlobalReceiver(DialogueChoicePayload.TYPE,
                (payload, context) -> NpcNetworking.handleChoice(context.player(), payload));

        // The payload is decoded but not passed on: handleRequestFactions takes only the player,
        // so the request carries no parameters the server reads.
        ServerPlayNetworking.registerGlobalReceiver(RequestFactionsPayload.TYPE,
                (payload, context) -> NpcNetworking.handleRequestFactions(context.player()));

        // Starting and stopping are paired so that anything WelsaRen sets up for a server run can
        // be released when that server stops.
        ServerLifecycleEvents.SERVER_STARTING.register(WelsaRen::onServerStarting);
        ServerLifecycleEvents.SERVER_STOPPING.register(WelsaRen::onServerStopping);
        // Runs once per server tick after the tick's normal work, which makes it the place for
        // periodic updates in WelsaRen.
        ServerTickEvents.END_SERVER_TICK.register(WelsaRen::onServerTick);
        // The death hook and the damage hook below both receive each living entity, not only NPCs,
        // so any filtering happens inside WelsaRen.
        ServerLivingEntityEvents.AFTER_DEATH.register(WelsaRen::onLivingDeath);
        // Forward damage events with the damage actually taken.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) ->
                WelsaRen.onLivingDamaged(entity, source, damageTaken));
        // The registry context and the environment argument are not forwarded, so the same command
        // set is registered whether the server is dedicated or integrated.
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, env) -> WelsaRen.registerCommands(dispatcher));
    }
}
