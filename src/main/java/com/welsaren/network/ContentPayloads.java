/*
 * Defines the packets through which an editor client browses and edits NPC, faction and quest
 * content on the server. Going by the handlers in NpcNetworking, Index, File and Saved travel from
 * server to client. Request and Save travel from client to server and are handed to
 * ContentEditing. Each record pairs a TYPE, whose id must match the one the loader modules
 * register, with a StreamCodec that writes the fields in declared order, so both sides must share
 * this exact field order.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Content (NPC/quest/faction) editing over the network. */
public final class ContentPayloads {

    /**
     * Only a holder for the nested payload types and the kind constants; it is never instantiated.
     */
    private ContentPayloads() {}

    /** One entry of the content index. */
    public record Entry(String id, String label, String extra) {
        /**
         * Writes id, label, then extra as UTF-8 strings, and decoding reads them back in the same
         * order into the canonical constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::id, ByteBufCodecs.STRING_UTF8, Entry::label,
                ByteBufCodecs.STRING_UTF8, Entry::extra, Entry::new);
    }

    public record Index(List<Entry> npcs, List<Entry> factions, List<Entry> quests) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Index> TYPE = new CustomPacketPayload.Type<>(Constants.id("content_index"));
        /**
         * Three lists in the order npcs, factions, quests, each built with list() and no explicit
         * size cap, unlike the 256 and 512 caps used by other payloads.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Index> CODEC = StreamCodec.composite(
                Entry.CODEC.apply(ByteBufCodecs.list()), Index::npcs,
                Entry.CODEC.apply(ByteBufCodecs.list()), Index::factions,
                Entry.CODEC.apply(ByteBufCodecs.list()), Index::quests, Index::new);
        @Override public CustomPacketPayload.Type<Index> type() { return TYPE; }
    }

    public record Request(String kind, String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(Constants.id("request_content"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Request::kind, ByteBufCodecs.STRING_UTF8, Request::id, Request::new);
        @Override public CustomPacketPayload.Type<Request> type() { return TYPE; }
    }

    public record File(String kind, String id, String rawJson) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<File> TYPE = new CustomPacketPayload.Type<>(Constants.id("content_file"));
        /**
         * rawJson goes through OpenEditorPayload.BIG_STRING instead of STRING_UTF8, the same codec
         * the dialogue payloads use for their JSON bodies.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, File> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, File::kind, ByteBufCodecs.STRING_UTF8, File::id,
                OpenEditorPayload.BIG_STRING, File::rawJson, File::new);
        @Override public CustomPacketPayload.Type<File> type() { return TYPE; }
    }

    public record Save(String kind, String id, String rawJson, boolean create) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Save> TYPE = new CustomPacketPayload.Type<>(Constants.id("save_content"));
        /**
         * Field order on the wire is kind, id, rawJson, create, with the boolean read last; what
         * create changes is decided by ContentEditing.save.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Save::kind, ByteBufCodecs.STRING_UTF8, Save::id,
                OpenEditorPayload.BIG_STRING, Save::rawJson, ByteBufCodecs.BOOL, Save::create, Save::new);
        @Override public CustomPacketPayload.Type<Save> type() { return TYPE; }
    }

    public record Saved(String kind, String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Saved> TYPE = new CustomPacketPayload.Type<>(Constants.id("content_saved"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Saved> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Saved::kind, ByteBufCodecs.STRING_UTF8, Saved::id, Saved::new);
        @Override public CustomPacketPayload.Type<Saved> type() { return TYPE; }
    }

    /** Entry/file kinds exchanged with the editor. */
    public static final String QUEST = "quest";
    public static final String FACTION = "faction";
}
