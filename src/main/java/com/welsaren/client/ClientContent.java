package com.welsaren.client;

import com.welsaren.network.ContentPayloads;
import com.welsaren.network.NpcNetworking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** The shared client-side state behind the content editor screens: cached
 *  content indexes, and the pending file requests. */
public final class ClientContent {

    /** Implemented by the result screens so responses can find them. */
    public interface Listener {
        void showResult(boolean ok, String text);
        default void contentSaved(String kind, String id) {}
    }

    /**
     * Replaced wholesale on each index; empty until the first one arrives.
     */
    private static List<ContentPayloads.Entry> npcs = List.of();
    private static List<ContentPayloads.Entry> factions = List.of();
    private static List<ContentPayloads.Entry> quests = List.of();

    /** kind/id -> pending consumer of the raw JSON. */
    private static final Map<String, Consumer<String>> PENDING = new HashMap<>();

    private ClientContent() {}

    public static List<ContentPayloads.Entry> npcs() {
        return npcs;
    }

    public static List<ContentPayloads.Entry> factions() {
        return factions;
    }

    public static List<ContentPayloads.Entry> quests() {
        return quests;
    }

    /** An entry's display label, or the raw id when it is unknown. */
    public static String label(List<ContentPayloads.Entry> list, String id) {
        // The first entry with this id wins.
        return list.stream().filter(e -> e.id().equals(id))
                .map(ContentPayloads.Entry::label).findFirst().orElse(id);
    }

    public static void request(String kind, String id, Consumer<String> onRaw) {
        // One consumer per kind/id: a second request before the reply replaces the first, which
        // then never runs.
        PENDING.put(kind + "/" + id, onRaw);
        NpcNetworking.sendToServer(new ContentPayloads.Request(kind, id));
    }

    public static void onIndex(ContentPayloads.Index index) {
        // Copied so the cached lists can't change along with the payload; List.copyOf also rejects
        // null entries.
        npcs = List.copyOf(index.npcs());
        factions = List.copyOf(index.factions());
        quests = List.copyOf(index.quests());
    }

    public static void onFile(ContentPayloads.File file) {
        // Removed before the call, so each consumer runs at most once; files nobody asked for are
        // ignored.
        Consumer<String> callback = PENDING.remove(file.kind() + "/" + file.id());
        if (callback != null) {
            callback.accept(file.rawJson());
        }
    }

    public static void onSaved(ContentPayloads.Saved saved) {
        // Only the open screen is told, and only if it implements Listener; otherwise the notice
        // is dropped.
        if (Minecraft.getInstance().gui.screen() instanceof Listener listener) {
            listener.contentSaved(saved.kind(), saved.id());
        }
    }
}
