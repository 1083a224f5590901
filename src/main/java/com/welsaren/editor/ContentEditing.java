package com.welsaren.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welsaren.NpcPermissions;
import com.welsaren.content.ContentFolder;
import com.welsaren.content.NpcContent;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.EditorResultPayload;
import com.welsaren.network.NpcNetworking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Lets any editor author factions and quests in game: the server
 * lists them ({@link ContentPayloads.Index}), ships one raw file out to edit
 * ({@link #request}), and writes it back through the same content folder it was
 * read from ({@link #save}).
 *
 * <p>Saves are <em>whole-file</em>: the editor sends the file's JSON and we persist it,
 * rather than holding a server-side draft.</p>
 */
public final class ContentEditing {

    private ContentEditing() {}

    /** The lists of NPCs, factions and quests, for the editor. */
    public static void sendIndex(ServerPlayer player) {
        if (!NpcPermissions.canEdit(player)) return;

        List<ContentPayloads.Entry> npcs = new ArrayList<>();
        NpcContent.NPCS.all().forEach((id, def) -> npcs.add(new ContentPayloads.Entry(id, def.displayName(), "")));

        List<ContentPayloads.Entry> factions = new ArrayList<>();
        NpcContent.FACTIONS.all().forEach((id, def) -> factions.add(new ContentPayloads.Entry(id, def.name(), def.color())));

        List<ContentPayloads.Entry> quests = new ArrayList<>();
        NpcContent.QUESTS.all().forEach((id, def) -> quests.add(new ContentPayloads.Entry(id, def.title(), def.giver().orElse(""))));

        NpcNetworking.sendToPlayer(player, new ContentPayloads.Index(npcs, factions, quests));
    }

    /** Send one file's raw JSON for editing. */
    public static void request(ServerPlayer player, ContentPayloads.Request request) {
        ContentFolder<?> folder = folder(request.kind());
        if (!NpcPermissions.canEdit(player) || folder == null) return;
        // The raw JsonElement's toString is the JSON text.
        String raw = !folder.all().containsKey(request.id()) ? ""
                : folder.readRaw(request.id()).map(e -> e.toString()).orElse("");
        NpcNetworking.sendToPlayer(player, new ContentPayloads.File(request.kind(), request.id(), raw));
    }

    /** Persist an edited file, and push the refreshed lists so menus and sheets follow. */
    public static void save(ServerPlayer player, ContentPayloads.Save save) {
        ContentFolder<?> folder = folder(save.kind());
        if (!NpcPermissions.canEdit(player) || folder == null) return;
        // Editing an existing file requires its id to be listed. Creating skips this check because
        // it always writes under a fresh id from freeId.
        if (!save.create() && !folder.all().containsKey(save.id())) {
            reply(player, false, "Not saved: no " + save.kind() + " '" + save.id() + "'.");
            return;
        }

        JsonElement raw;
        try {
            // The JSON is parsed before anything is written, so bad data leaves the stored file
            // untouched. Gson reports syntax errors as runtime exceptions.
            raw = JsonParser.parseString(save.rawJson());
        } catch (Exception e) {
            reply(player, false, "Couldn't read the editor's data: " + e.getMessage());
            return;
        }

        // A new file gets a free id made from the one asked for.
        String id = save.create() ? freeId(folder, slug(save.id())) : save.id();

        try {
            // The parsed element is written, not the raw text.
            folder.saveRaw(id, raw);
        } catch (IOException e) {
            reply(player, false, "Not saved: " + e.getMessage());
            return;
        }

        // folder() only admits "quest" and "faction", so anything that isn't a quest is a faction.
        String what = save.kind().equals("quest") ? "quest" : "faction";
        reply(player, true, (save.create() ? "Created " : "Saved ") + what + " '" + id + "'.");
        NpcNetworking.sendToPlayer(player, new ContentPayloads.Saved(save.kind(), id));

        // Push the now-changed lists back out; a faction change also resends every
        // online player's standings.
        sendIndex(player);
        if (save.kind().equals("faction")) {
            player.level().getServer().getPlayerList().getPlayers().forEach(PlayerFactions::sendStandings);
        }
    }

    /**
     * Only quests and factions can be requested or saved here. Any other kind, "npc" included,
     * returns null, and the caller drops the packet without a reply.
     */
    private static @Nullable ContentFolder<?> folder(String kind) {
        return switch (kind) {
            case "quest" -> NpcContent.QUESTS;
            case "faction" -> NpcContent.FACTIONS;
            default -> null;
        };
    }

    /** A filesystem-safe id from a title: "The Ash Wardens" -> "the_ash_wardens". */
    private static String slug(String wanted) {
        // Runs of non [a-z0-9] characters, accented letters included, become one underscore, and
        // edge underscores are trimmed. For example, "  Ash--Wardens! " becomes "ash_wardens".
        String s = wanted.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // The cut at 40 can land just after an underscore, so trailing underscores are stripped
        // again.
        if (s.length() > 40) s = s.substring(0, 40).replaceAll("_+$", "");
        // Input made only of symbols slugs to an empty string and falls back to "new". A second
        // such create then gets "new_2".
        return s.isEmpty() ? "new" : s;
    }

    /** `base`, or `base_2`, `base_3`, … — the first id that isn't already a file. */
    private static String freeId(ContentFolder<?> folder, String base) {
        if (!folder.exists(base)) return base;
        int n = 2;
        while (folder.exists(base + "_" + n)) n++;
        return base + "_" + n;
    }

    private static void reply(ServerPlayer player, boolean ok, String message) {
        NpcNetworking.sendToPlayer(player, new EditorResultPayload(ok, message));
    }
}
