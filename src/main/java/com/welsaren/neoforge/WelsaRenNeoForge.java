/*
 * Wires the platform-independent mod code into NeoForge. The constructor runs the shared init,
 * then adds listeners on the mod bus for registry entries, the creative tab, entity attributes and
 * network payloads. It also adds listeners on the game bus for server lifecycle, ticks, commands,
 * logins, deaths and damage. Each listener unpacks its NeoForge event and calls a static method on
 * WelsaRen, NpcNetworking or a content holder class. Mod bus events fire during loading, before
 * any world exists, so the entity type, item, particles and payloads are registered before any
 * game-bus hook can run.
 */
package com.welsaren.neoforge;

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

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("welsaren")
public class WelsaRenNeoForge {
    public WelsaRenNeoForge(IEventBus modBus) {
        // Runs first, so whatever shared state WelsaRen sets up exists before any listener added
        // below can fire.
        WelsaRen.init();

        // Entité, item et types de particules custom enregistrés via RegisterEvent.
        modBus.addListener((RegisterEvent e) -> {
            // RegisterEvent is posted once per registry, and each register call only runs its
            // lambda when the event is for the matching registry key. So NpcEntityTypes.create()
            // and NpcItems.createWand() are each called once, when their registry opens.
            e.register(Registries.ENTITY_TYPE, h -> h.register(NpcEntityTypes.NPC_KEY.identifier(),
                NpcEntityTypes.create()));
            e.register(Registries.ITEM, h -> h.register(NpcItems.WAND_KEY.identifier(),
                NpcItems.createWand()));
            e.register(Registries.PARTICLE_TYPE, h -> {
                // Registers each entry of NpcParticles.CUSTOM under the identifier NpcParticles.id
                // gives for its index, so a particle's position in that list decides its registry
                // name. The client entry point walks the same list to attach sprite providers.
                for (int i = 0; i < NpcParticles.CUSTOM.size(); i++) {
                    h.register(NpcParticles.id(i), NpcParticles.CUSTOM.get(i));
                }
            });
        });

        // La baguette est ajoutée à l'onglet outils.
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // The event fires once per creative tab, so the key check adds the wand only to the
            // tab NpcItems.TOOLS_TAB names. PARENT_AND_SEARCH_TABS shows it both there and in
            // creative search.
            if (e.getTabKey().equals(NpcItems.TOOLS_TAB)) {
                e.accept(new ItemStack(NpcItems.wand()),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        });

        // Gives the NPC entity type its default attribute set, built from
        // NpcEntity.createAttributes(), for the type registered through RegisterEvent above.
        modBus.addListener((EntityAttributeCreationEvent e) ->
            e.put(NpcEntityTypes.npc(), NpcEntity.createAttributes().build()));

        modBus.addListener((RegisterPayloadHandlersEvent e) -> {
            // Opens a registrar with network version "1". NeoForge compares this string between
            // client and server, so a change to any payload format below goes with a new version
            // string to keep mismatched sides from connecting.
            var registrar = e.registrar("1");
            // playToClient entries are sent by the server and handled on the client, so their
            // handlers ignore the context. playToServer entries pass ctx.player(), the sending
            // player, cast to ServerPlayer because server-bound payloads are only handled on the
            // server. Both sides run this same chain, so they agree on every TYPE and codec.
            registrar
                .playToClient(OpenDialoguePayload.TYPE, OpenDialoguePayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleOpen(payload))
                .playToClient(CloseDialoguePayload.TYPE, CloseDialoguePayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleClose())
                .playToClient(ReputationNoticePayload.TYPE, ReputationNoticePayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleReputation(payload))
                .playToClient(FactionStandingsPayload.TYPE, FactionStandingsPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleStandings(payload))
                .playToClient(QuestSyncPayload.TYPE, QuestSyncPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleQuestSync(payload))
                .playToClient(QuestNoticePayload.TYPE, QuestNoticePayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleQuestNotice(payload))
                .playToClient(QuestOfferPayload.TYPE, QuestOfferPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleQuestOffer(payload))
                .playToClient(RewardChoicePayload.TYPE, RewardChoicePayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleRewardChoice(payload))
                .playToClient(QuestMarkersPayload.TYPE, QuestMarkersPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleQuestMarkers(payload))
                .playToClient(OpenEditorPayload.TYPE, OpenEditorPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleOpenEditor(payload))
                .playToClient(EditorResultPayload.TYPE, EditorResultPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleEditorResult(payload))
                .playToClient(SkinPayloads.Data.TYPE, SkinPayloads.Data.CODEC,
                    (payload, ctx) -> NpcNetworking.handleSkinData(payload))
                .playToClient(SkinPayloads.Library.TYPE, SkinPayloads.Library.CODEC,
                    (payload, ctx) -> NpcNetworking.handleSkinLibrary(payload))
                .playToClient(DialoguePayloads.Data.TYPE, DialoguePayloads.Data.CODEC,
                    (payload, ctx) -> NpcNetworking.handleDialogueData(payload))
                .playToServer(DialoguePayloads.Request.TYPE, DialoguePayloads.Request.CODEC,
                    (payload, ctx) -> NpcNetworking.handleRequestDialogue((ServerPlayer) ctx.player(), payload))
                .playToServer(DialoguePayloads.Save.TYPE, DialoguePayloads.Save.CODEC,
                    (payload, ctx) -> NpcNetworking.handleSaveDialogue((ServerPlayer) ctx.player(), payload))
                .playToClient(ContentPayloads.Index.TYPE, ContentPayloads.Index.CODEC,
                    (payload, ctx) -> NpcNetworking.handleContentIndex(payload))
                .playToClient(ContentPayloads.File.TYPE, ContentPayloads.File.CODEC,
                    (payload, ctx) -> NpcNetworking.handleContentFile(payload))
                .playToClient(ContentPayloads.Saved.TYPE, ContentPayloads.Saved.CODEC,
                    (payload, ctx) -> NpcNetworking.handleContentSaved(payload))
                .playToServer(ContentPayloads.Request.TYPE, ContentPayloads.Request.CODEC,
                    (payload, ctx) -> NpcNetworking.handleRequestContent((ServerPlayer) ctx.player(), payload))
                .playToServer(ContentPayloads.Save.TYPE, ContentPayloads.Save.CODEC,
                    (payload, ctx) -> NpcNetworking.handleSaveContent((ServerPlayer) ctx.player(), payload))
                .playToClient(CustomPayloads.Manifest.TYPE, CustomPayloads.Manifest.CODEC,
                    (payload, ctx) -> NpcNetworking.handleCustomManifest(payload))
                .playToClient(CustomPayloads.FilePart.TYPE, CustomPayloads.FilePart.CODEC,
                    (payload, ctx) -> NpcNetworking.handleCustomFile(payload))
                .playToServer(CustomPayloads.RequestFiles.TYPE, CustomPayloads.RequestFiles.CODEC,
                    (payload, ctx) -> NpcNetworking.handleCustomRequest((ServerPlayer) ctx.player(), payload))
                .playToServer(CustomPayloads.UploadPart.TYPE, CustomPayloads.UploadPart.CODEC,
                    (payload, ctx) -> NpcNetworking.handleCustomUpload((ServerPlayer) ctx.player(), payload))
                .playToServer(CustomPayloads.Delete.TYPE, CustomPayloads.Delete.CODEC,
                    (payload, ctx) -> NpcNetworking.handleCustomDelete((ServerPlayer) ctx.player(), payload))
                .playToServer(SkinPayloads.Upload.TYPE, SkinPayloads.Upload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleUploadSkin((ServerPlayer) ctx.player(), payload))
                .playToServer(SkinPayloads.Request.TYPE, SkinPayloads.Request.CODEC,
                    (payload, ctx) -> NpcNetworking.handleRequestSkin((ServerPlayer) ctx.player(), payload))
                .playToServer(SaveNpcPayload.TYPE, SaveNpcPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleSaveNpc((ServerPlayer) ctx.player(), payload))
                .playToServer(QuestActionPayload.TYPE, QuestActionPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleQuestAction((ServerPlayer) ctx.player(), payload))
                .playToServer(RequestFactionsPayload.TYPE, RequestFactionsPayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleRequestFactions((ServerPlayer) ctx.player()))
                .playToServer(DialogueChoicePayload.TYPE, DialogueChoicePayload.CODEC,
                    (payload, ctx) -> NpcNetworking.handleChoice((ServerPlayer) ctx.player(), payload));
        });

        // Cycle de vie/tick/combat au bus du jeu.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> WelsaRen.onServerStarting(e.getServer()));
        // Together with the about-to-start hook just above, WelsaRen gets the server once before
        // its worlds load and once as it begins stopping.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> WelsaRen.onServerStopping(e.getServer()));
        // Post fires after the server has ticked its levels, once per server tick, which is 20
        // times per second at normal speed.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> WelsaRen.onServerTick(e.getServer()));
        // Command registration is posted each time the dispatcher is rebuilt, such as at server
        // start and on data reload, so registerCommands can be called more than once.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> WelsaRen.registerCommands(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The login event carries a Player. The pattern match passes on only a ServerPlayer,
            // so onPlayerJoin receives the server-side entity.
            if (e.getEntity() instanceof ServerPlayer player) WelsaRen.onPlayerJoin(player);
        });
        // LOWEST: passe après les autres écouteurs.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDeathEvent e) -> {
            // This listener does not ask to receive cancelled events. Running at LOWEST, it is
            // skipped whenever an earlier listener cancels the death, so onLivingDeath only sees
            // deaths that go through. The client-side check keeps it on the logical server.
            if (!e.getEntity().level().isClientSide()) {
                WelsaRen.onLivingDeath(e.getEntity(), e.getSource());
            }
        });
        // Post: dégâts réellement retirés à la vie, absorption déduite.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> {
            // Skips the client copy of the entity, so each hit is reported once, on the logical
            // server. For example, 6 damage left after armour against 4 absorption reaches
            // onLivingDamaged as 2.
            if (!e.getEntity().level().isClientSide()) {
                WelsaRen.onLivingDamaged(e.getEntity(), e.getSource(), e.getHealthDamage());
            }
        });
    }
}
