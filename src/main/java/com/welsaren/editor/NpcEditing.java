package com.welsaren.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.NpcPermissions;
import com.welsaren.content.NpcContent;
import com.welsaren.content.SkinLibrary;
import com.welsaren.data.NpcDefinition;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.entity.NpcInstance;
import com.welsaren.network.DialoguePayloads;
import com.welsaren.network.EditorResultPayload;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.OpenEditorPayload;
import com.welsaren.network.SaveNpcPayload;
import com.welsaren.network.SkinPayloads;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side half of the in-game editor: builds the editor's data and writes it back.
 *
 * <p><b>Save semantics.</b> A save has one of two scopes:</p>
 * <ul>
 *   <li><em>Just this one</em> (scope 1) — the NPC gets its own fresh template file and
 *   diverges.</li>
 *   <li><em>Every NPC that uses this template</em> — edits the shared file in place
 *   and reapplies it to every bound instance.</li>
 * </ul>
 */
public final class NpcEditing {

    /** How far {@link #lookedAt} reaches, in blocks. */
    private static final double LOOK_RANGE = 24.0;

    private NpcEditing() {}

    /** The NPC the player is looking at, or null. Ray plus a little girth, nearest wins. */
    public static @Nullable NpcEntity lookedAt(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(LOOK_RANGE));

        NpcEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (NpcEntity npc : player.level().getEntities(
                NpcEntityTypes.npc(), new AABB(eye, end).inflate(1.0), LivingEntity::isAlive)) {
            // Each hitbox is grown by 0.3 blocks so a near miss still counts. The clip gives the
            // entry point on the ray.
            Optional<Vec3> hit = npc.getBoundingBox().inflate(0.3).clip(eye, end);
            // Squared distances are enough to compare, so no square root is taken. The hit nearest
            // the eye wins, which means an NPC behind another one is never chosen.
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < bestDistance) {
                bestDistance = eye.distanceToSqr(hit.get());
                best = npc;
            }
        }
        return best;
    }

    public static Component nothingLookedAt() {
        return Component.literal("Look at an NPC (within " + (int) LOOK_RANGE
                + " blocks), or name one: /welsaren edit <npc>").withStyle(ChatFormatting.GRAY);
    }

    /** Open the editor on {@code npc}. */
    public static void open(ServerPlayer player, NpcEntity npc) {
        NpcInstance instance = npc.instance();
        // Without permission or a bound instance, this returns silently without telling the
        // player.
        if (!NpcPermissions.canEdit(player) || instance == null) return;

        String template = instance.template();
        Optional<NpcDefinition> def = NpcContent.NPCS.get(template);

        // The parsed record, encoded again; it stands in for the raw file when there is none.
        JsonElement effective = def.flatMap(NpcContent.NPCS::encode).orElseGet(JsonObject::new);
        JsonElement raw = NpcContent.NPCS.readRaw(template).orElse(effective);

        // Skin names first, then the editor itself.
        NpcNetworking.sendToPlayer(player, new SkinPayloads.Library(SkinLibrary.names(), ""));
        // The content lists, for the editor's pickers.
        ContentEditing.sendIndex(player);

        NpcNetworking.sendToPlayer(player, new OpenEditorPayload(
                npc.getId(),
                template,
                raw.toString(),
                effective.toString(),
                usersOf(player.level().getServer(), template),
                instance.home(),
                instance.yaw(),
                instance.pitch()));
    }

    // ---- dialogue tab ----

    /** Everything the conversation tab needs: the file, its raw JSON, and how shared it is. */
    public static void openDialogue(ServerPlayer player, NpcEntity npc) {
        NpcInstance instance = npc.instance();
        if (!NpcPermissions.canEdit(player) || instance == null) return;

        Optional<NpcDefinition> def = NpcContent.NPCS.get(instance.template());
        String dialogueId = def.flatMap(NpcDefinition::dialogue).orElse("");
        String raw = dialogueId.isEmpty() ? ""
                : NpcContent.DIALOGUES.readRaw(dialogueId).map(JsonElement::toString).orElse("");
        // The template's greeting lines, one per line.
        String greeting = def.map(d -> String.join("\n", d.greeting())).orElse("");
        // An NPC without a conversation reports zero users without scanning the levels.
        int users = dialogueId.isEmpty() ? 0 : dialogueUsers(player.level().getServer(), dialogueId);

        NpcNetworking.sendToPlayer(player,
                new DialoguePayloads.Data(npc.getId(), dialogueId, raw, greeting, users));
    }

    /**
     * Save a conversation. The two scopes behave like the character save's:
     * <em>Just this one</em> forks the file before writing, so any other user keeps the
     * old story; the shared scope writes the one file.
     */
    public static void saveDialogue(ServerPlayer player, DialoguePayloads.Save payload) {
        if (!NpcPermissions.canEdit(player)) return;
        // The entity id is resolved only in the player's current level.
        if (!(player.level().getEntity(payload.entityId()) instanceof NpcEntity npc) || npc.instance() == null) {
            reply(player, false, "That NPC is gone.");
            return;
        }

        JsonElement raw;
        try {
            raw = JsonParser.parseString(payload.rawJson());
        } catch (Exception e) {
            reply(player, false, "Couldn't read the conversation: " + e.getMessage());
            return;
        }

        MinecraftServer server = player.level().getServer();
        String template = npc.instance().template();
        String current = NpcContent.NPCS.get(template).flatMap(NpcDefinition::dialogue).orElse("");

        String savedAs;
        try {
            // Without a current conversation there is no file to write in place, so even the
            // shared scope takes the fork path.
            if (payload.scope() == 1 || current.isEmpty()) {
                // Fork the conversation: a fresh file under a free id based on what
                // this NPC is using, and point the template at it.
                String base = current.isEmpty() ? template : current;
                // A first conversation reuses the template id when no dialogue file has that name.
                // Otherwise the id comes from freeDialogueId, for example "npc_brim_6" becomes
                // "npc_brim_2" when that id is free.
                savedAs = current.isEmpty() && !NpcContent.DIALOGUES.exists(base) ? base : freeDialogueId(base);
                NpcContent.DIALOGUES.saveRaw(savedAs, raw);

                // This count includes this NPC and is taken before any rebinding. More than 1
                // means another loaded NPC shares the template.
                boolean shared = usersOf(server, template) > 1;
                if (payload.scope() == 1 && shared) {
                    // Other NPCs keep their template untouched; only this one rebinds —
                    // and the new template records WHICH conversation it's using.
                    String copy = freeIdFor(template);
                    // withDialogue reads the old template's file, so the copy keeps every other
                    // field. Only this NPC moves to the copy.
                    NpcContent.NPCS.saveRaw(copy, withDialogue(template, savedAs));
                    npc.setTemplate(copy);
                } else {
                    // Unshared or shared scope: the template itself is repointed. Every loaded
                    // user is reapplied without restocking.
                    NpcContent.NPCS.saveRaw(template, withDialogue(template, savedAs));
                    refreshUsers(server, template, false);
                }
            } else {
                // Same id, new content — shared by every user of the story.
                savedAs = current;
                // The existing file is overwritten under the same id, so every template pointing
                // at it picks up the change.
                NpcContent.DIALOGUES.saveRaw(savedAs, raw);
            }
        } catch (IOException e) {
            reply(player, false, "Not saved: " + e.getMessage());
            return;
        }

        // This is counted after any rebinding, so a forked conversation usually reports 1.
        int users = dialogueUsers(server, savedAs);
        reply(player, true, "Saved conversation '" + savedAs + "' (" + users
                + " NPC" + (users == 1 ? "" : "s") + " use it).");
        // Refresh both the conversation tab and the editor.
        openDialogue(player, npc);
        open(player, npc);
    }

    /** The template's raw file with its dialogue field pointed at {@code dialogueId}. */
    private static JsonElement withDialogue(String template, String dialogueId) {
        JsonElement raw = NpcContent.NPCS.readRaw(template).orElseGet(JsonObject::new);
        // A template file that is not a JSON object is replaced by a new object holding only the
        // dialogue field.
        JsonObject copy = raw.isJsonObject() ? raw.getAsJsonObject().deepCopy() : new JsonObject();
        copy.addProperty("dialogue", dialogueId);
        return copy;
    }

    /** `npc_brim_6` → first free `npc_brim_2`, `npc_brim_3`, …. */
    private static String freeDialogueId(String base) {
        // Only one trailing "_digits" group is stripped, and numbering starts at 2 even when the
        // bare stem is free. For example, "talk_3_1" tries "talk_3_2" first.
        String stem = base.replaceAll("_\\d+$", "");
        for (int n = 2; ; n++) {
            String id = stem + "_" + n;
            if (!NpcContent.DIALOGUES.exists(id)) return id;
        }
    }

    /** How many loaded NPCs use dialogue {@code dialogueId}. */
    public static int dialogueUsers(MinecraftServer server, String dialogueId) {
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            count += level.getEntities(NpcEntityTypes.npc(),
                    npc -> npc.instance() != null
                            && NpcContent.NPCS.get(npc.instance().template()).flatMap(NpcDefinition::dialogue)
                                    .map(dialogueId::equals).orElse(false)).size();
        }
        return count;
    }

    /** A new skin arrived: keep it, hand it to everyone online, and select it for the uploader. */
    public static void uploadSkin(ServerPlayer player, SkinPayloads.Upload upload) {
        if (!NpcPermissions.canEdit(player)) return;
        String name;
        try {
            name = SkinLibrary.save(upload.fileName(), upload.png());
        } catch (IOException e) {
            reply(player, false, e.getMessage());
            return;
        }
        // The library may file the skin under a different name than the upload. Reading it back
        // sends exactly what is stored, and the uploaded bytes are used only if the read finds
        // nothing.
        byte[] png = SkinLibrary.read(name).orElse(upload.png()); // bytes as filed

        // Every client gets it: one skin catalogue for the whole server.
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            NpcNetworking.sendToPlayer(other, new SkinPayloads.Data(name, png));
        }
        // The uploader gets the skin on the drop-down they're looking at, not just the
        // cache, so it can be selected without reopening the editor.
        NpcNetworking.sendToPlayer(player, new SkinPayloads.Library(SkinLibrary.names(), name));
        reply(player, true, "Skin '" + name + "' is in the library and selected. Save to keep it.");
    }

    /** A client asked for the bytes of skin {@code name}. */
    public static void requestSkin(ServerPlayer player, String name) {
        NpcNetworking.sendToPlayer(player,
                new SkinPayloads.Data(name, SkinLibrary.read(name).orElse(new byte[0])));
    }

    /** Write the editor's draft back, honouring the scope the designer chose. */
    public static void save(ServerPlayer player, SaveNpcPayload payload) {
        if (!NpcPermissions.canEdit(player)) return;
        if (!(player.level().getEntity(payload.entityId()) instanceof NpcEntity npc)
                || npc.instance() == null
                || !npc.instance().template().equals(payload.template())) {
            reply(player, false, "That NPC is gone or has changed since the editor opened.");
            return;
        }

        JsonElement raw;
        try {
            raw = JsonParser.parseString(payload.rawJson());
        } catch (Exception e) {
            reply(player, false, "Couldn't read the editor's data: " + e.getMessage());
            return;
        }

        String template = payload.template();
        String savedAs;
        try {
            if (payload.scope() == SaveNpcPayload.ONLY_THIS) {
                // The fork gets a fresh id from freeIdFor. Other NPCs on the old template stay as
                // they were.
                savedAs = freeIdFor(template);
                NpcContent.NPCS.saveRaw(savedAs, raw);
                npc.setTemplate(savedAs);
                // Only when asked does the forked NPC reapply its template and restock.
                if (payload.resetGear()) {
                    npc.applyTemplate(true);
                    npc.restock();
                }
            } else {
                // The file is overwritten in place, then every loaded NPC on the template is
                // reapplied, this one included.
                NpcContent.NPCS.saveRaw(template, raw);
                savedAs = template;
                refreshUsers(player.level().getServer(), template, payload.resetGear());
            }
        } catch (IOException e) {
            reply(player, false, "Not saved: " + e.getMessage());
            return;
        }

        // Moved home is the instance's, never the template's.
        Vec3 home = payload.home();
        NpcInstance instance = npc.instance();
        // Home and facing are compared exactly, and moveHome runs only when one of them differs.
        if (!home.equals(instance.home()) || payload.yaw() != instance.yaw() || payload.pitch() != instance.pitch()) {
            npc.moveHome(home, payload.yaw(), payload.pitch());
        }

        // After a fork this is the new template's count. Only the shared-scope message shows it.
        int users = usersOf(player.level().getServer(), savedAs);
        reply(player, true, payload.scope() == SaveNpcPayload.ONLY_THIS
                ? "Saved as its own template '" + savedAs + "'."
                : "Saved '" + savedAs + "' (" + users + " NPC" + (users == 1 ? "" : "s") + " updated).");

        // Reopen so the editor holds the template now bound, which later saves are checked against.
        open(player, npc);
    }

    private static void reply(ServerPlayer player, boolean ok, String message) {
        NpcNetworking.sendToPlayer(player, new EditorResultPayload(ok, message));
    }

    /** `npc_brim_6` → first free `npc_brim_2`, `npc_brim_3`, …. */
    private static String freeIdFor(String template) {
        // Example: "npc_brim_6" gives base "npc_brim", then the first free id of "npc_brim_2",
        // "npc_brim_3", and so on.
        String base = template.replaceAll("_\\d+$", "");
        for (int n = 2; ; n++) {
            String id = base + "_" + n;
            if (!NpcContent.NPCS.exists(id)) return id;
        }
    }

    /** How many loaded NPCs bind {@code template} — the "used by N" figure. */
    public static int usersOf(MinecraftServer server, String template) {
        // Only entities loaded right now are counted. NPCs in unloaded chunks don't add to the
        // figure.
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            count += level.getEntities(NpcEntityTypes.npc(),
                    npc -> npc.instance() != null && npc.instance().template().equals(template)).size();
        }
        return count;
    }

    /**
     * Reapply the freshly saved file to every loaded NPC on the template; with
     * {@code resetGear}, also restock each of them.
     */
    private static void refreshUsers(MinecraftServer server, String template, boolean resetGear) {
        for (ServerLevel level : server.getAllLevels()) {
            for (NpcEntity npc : level.getEntities(NpcEntityTypes.npc(),
                    n -> n.instance() != null && n.instance().template().equals(template))) {
                // Each loaded user is reapplied one by one. NPCs that aren't loaded are not
                // touched here.
                npc.applyTemplate(resetGear);
                if (resetGear) npc.restock();
            }
        }
    }

}
