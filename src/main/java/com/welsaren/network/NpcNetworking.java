/*
 * Connects the loader-specific packet plumbing to this module's game logic. Loader modules
 * register each payload and call the matching handleX method. Client-bound handlers forward to a
 * ClientHandlers record that a client module installs with setClientHandlers. Server-bound
 * handlers pass the sending ServerPlayer and the payload to the owning manager. Outbound traffic
 * goes through sendToPlayer on the server and sendToServer on the client, and sendToServer works
 * only after setClientSender has run.
 */
package com.welsaren.network;

import com.welsaren.custom.CustomContent;
import com.welsaren.dialogue.DialogueManager;
import com.welsaren.editor.ContentEditing;
import com.welsaren.editor.NpcEditing;
import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.platform.Services;
import com.welsaren.quest.QuestManager;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Network API of this module.
 *
 * <p>Sending to a player goes through the platform service ({@link #sendToPlayer}).
 * Packet registration lives in the loader modules, which call the {@code handleX}
 * methods below. Client handlers and the client sender are installed by the
 * loaders' client modules.</p>
 */
public final class NpcNetworking {

    /** Client-side reactions to NPC server packets; each loader's client module registers its own. */
    public record ClientHandlers(
            Consumer<OpenDialoguePayload> openDialogue,
            Runnable closeDialogue,
            Consumer<ReputationNoticePayload> reputation,
            Consumer<FactionStandingsPayload> standings,
            Consumer<QuestSyncPayload> questSync,
            Consumer<QuestNoticePayload> questNotice,
            Consumer<QuestOfferPayload> questOffer,
            Consumer<RewardChoicePayload> rewardChoice,
            Consumer<QuestMarkersPayload> questMarkers,
            Consumer<OpenEditorPayload> openEditor,
            Consumer<EditorResultPayload> editorResult,
            Consumer<SkinPayloads.Data> skinData,
            Consumer<SkinPayloads.Library> skinLibrary,
            Consumer<DialoguePayloads.Data> dialogueData,
            Consumer<ContentPayloads.Index> contentIndex,
            Consumer<ContentPayloads.File> contentFile,
            Consumer<ContentPayloads.Saved> contentSaved,
            Consumer<CustomPayloads.Manifest> customManifest,
            Consumer<CustomPayloads.FilePart> customFile) {}

    // Defaults are no-ops so a module that does not override them stays harmless.
    private static ClientHandlers client = new ClientHandlers(
            p -> {}, () -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {},
            p -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {}, p -> {});

    /**
     * All members are static; the class is never instantiated.
     */
    private NpcNetworking() {}

    /** Replaces the client-side handlers. Called by each loader's client module. */
    public static void setClientHandlers(ClientHandlers handlers) {
        // Swaps all nineteen client reactions at once. A handler left as a no-op in the passed
        // record simply drops its packet, while passing null makes every later handleX call throw
        // NullPointerException.
        client = handlers;
    }

    /** Server → client, dispatched through the platform service. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Does no sending itself; delivery is left to the platform implementation behind
        // Services.PLATFORM.
        Services.PLATFORM.sendToPlayer(player, payload);
    }

    // ---- Client packet handlers (called by each loader's registration) ----

    public static void handleOpen(OpenDialoguePayload payload) { client.openDialogue().accept(payload); }
    /**
     * The close packet carries no data, so this uses the Runnable slot rather than a Consumer.
     */
    public static void handleClose() { client.closeDialogue().run(); }
    public static void handleReputation(ReputationNoticePayload payload) { client.reputation().accept(payload); }
    public static void handleStandings(FactionStandingsPayload payload) { client.standings().accept(payload); }
    public static void handleQuestSync(QuestSyncPayload payload) { client.questSync().accept(payload); }
    public static void handleQuestNotice(QuestNoticePayload payload) { client.questNotice().accept(payload); }
    public static void handleQuestOffer(QuestOfferPayload payload) { client.questOffer().accept(payload); }
    public static void handleRewardChoice(RewardChoicePayload payload) { client.rewardChoice().accept(payload); }
    public static void handleQuestMarkers(QuestMarkersPayload payload) { client.questMarkers().accept(payload); }
    public static void handleOpenEditor(OpenEditorPayload payload) { client.openEditor().accept(payload); }
    public static void handleEditorResult(EditorResultPayload payload) { client.editorResult().accept(payload); }
    public static void handleSkinData(SkinPayloads.Data payload) { client.skinData().accept(payload); }
    public static void handleSkinLibrary(SkinPayloads.Library payload) { client.skinLibrary().accept(payload); }
    public static void handleDialogueData(DialoguePayloads.Data payload) { client.dialogueData().accept(payload); }
    public static void handleContentIndex(ContentPayloads.Index payload) { client.contentIndex().accept(payload); }
    public static void handleContentFile(ContentPayloads.File payload) { client.contentFile().accept(payload); }
    public static void handleContentSaved(ContentPayloads.Saved payload) { client.contentSaved().accept(payload); }
    public static void handleCustomManifest(CustomPayloads.Manifest payload) { client.customManifest().accept(payload); }
    /**
     * File parts are passed on one at a time; putting the parts of a file together is up to the
     * installed customFile handler.
     */
    public static void handleCustomFile(CustomPayloads.FilePart payload) { client.customFile().accept(payload); }

    // ---- Server packet handlers ----

    public static void handleCustomRequest(ServerPlayer player, CustomPayloads.RequestFiles payload) {
        // The hash list arrives capped at 512 entries by the RequestFiles codec, and picking and
        // sending the matching files is left to CustomContent.sendFiles.
        CustomContent.sendFiles(player, payload.sha1s());
    }

    public static void handleCustomUpload(ServerPlayer player, CustomPayloads.UploadPart payload) {
        // Each call delivers one piece of at most UP_CHUNK (30000) bytes. With parts = 3 the
        // server sees three separate calls, and any reassembly happens in
        // CustomContent.receivePart.
        CustomContent.receivePart(player, payload);
    }

    public static void handleCustomDelete(ServerPlayer player, CustomPayloads.Delete payload) {
        CustomContent.delete(player, payload.path());
    }

    public static void handleRequestContent(ServerPlayer player, ContentPayloads.Request payload) {
        ContentEditing.request(player, payload);
    }

    public static void handleSaveContent(ServerPlayer player, ContentPayloads.Save payload) {
        ContentEditing.save(player, payload);
    }

    public static void handleRequestDialogue(ServerPlayer player, DialoguePayloads.Request payload) {
        // getEntity looks the id up in the player's current level. An unknown id gives null, and
        // an entity of any other type also fails the pattern, so in both cases this method opens
        // nothing and sends nothing. For example, a Request carrying the id of a nearby zombie has
        // no effect.
        if (player.level().getEntity(payload.entityId()) instanceof NpcEntity npc) {
            NpcEditing.openDialogue(player, npc);
        }
    }

    public static void handleSaveDialogue(ServerPlayer player, DialoguePayloads.Save payload) {
        NpcEditing.saveDialogue(player, payload);
    }

    public static void handleUploadSkin(ServerPlayer player, SkinPayloads.Upload payload) {
        NpcEditing.uploadSkin(player, payload);
    }

    public static void handleRequestSkin(ServerPlayer player, SkinPayloads.Request payload) {
        // Only the name field of the request is forwarded.
        NpcEditing.requestSkin(player, payload.name());
    }

    public static void handleSaveNpc(ServerPlayer player, SaveNpcPayload payload) {
        NpcEditing.save(player, payload);
    }

    public static void handleQuestAction(ServerPlayer player, QuestActionPayload payload) {
        QuestManager.handleAction(player, payload);
    }

    public static void handleChoice(ServerPlayer player, DialogueChoicePayload payload) {
        // choice is passed on unchanged, so DialogueChoicePayload.CLOSE (-1) reaches
        // DialogueManager.choose like any reply index.
        DialogueManager.choose(player, payload.entityId(), payload.choice());
    }

    public static void handleRequestFactions(ServerPlayer player) {
        // The request has no payload body; answering it is left to PlayerFactions.sendStandings.
        PlayerFactions.sendStandings(player);
    }

    // ---- Client → server ----

    private static Consumer<CustomPacketPayload> clientSender =
            payload -> { throw new IllegalStateException("sendToServer called before the client set up networking"); };

    /** Registers the client→server send (called by each loader's client module). */
    public static void setClientSender(Consumer<CustomPacketPayload> sender) {
        // Replaces the default sender, which throws IllegalStateException, so sendToServer works
        // only once a client module has called this.
        clientSender = sender;
    }

    /** Client → server. */
    public static void sendToServer(CustomPacketPayload payload) {
        // Unlike the client handlers, whose defaults silently drop packets, this fails loudly if
        // no sender was installed.
        clientSender.accept(payload);
    }
}
