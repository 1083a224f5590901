package com.welsaren.network;

import com.welsaren.Constants;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Sync of the shared custom assets to clients.
 * Files are identified by their SHA-1 and requested by hash,
 * and transfers are chunked to stay under the network packet size limit.
 */
public final class CustomPayloads {

    private CustomPayloads() {}

    /** File bytes per downstream packet. */
    public static final int DOWN_CHUNK = 500000;

    /** File entry in the manifest. */
    public record FileEntry(String path, String sha1, int size) {
        /**
         * size is a VAR_INT, so sizes up to Integer.MAX_VALUE bytes fit. sha1 is the same string a
         * client sends back in RequestFiles.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FileEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FileEntry::path,
                ByteBufCodecs.STRING_UTF8, FileEntry::sha1,
                ByteBufCodecs.VAR_INT, FileEntry::size, FileEntry::new);
    }

    /** A named particle slot. */
    public record Slot(String name, int slot) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Slot> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Slot::name,
                ByteBufCodecs.VAR_INT, Slot::slot, Slot::new);
    }

    /** Manifest: file list plus the particle slots. */
    public record Manifest(List<FileEntry> files, List<Slot> particles) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Manifest> TYPE = new CustomPacketPayload.Type<>(Constants.id("custom_manifest"));
        /**
         * Files come first, then particle slots. Neither list is capped, so the manifest grows
         * with the asset set.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Manifest> CODEC = StreamCodec.composite(
                FileEntry.CODEC.apply(ByteBufCodecs.list()), Manifest::files,
                Slot.CODEC.apply(ByteBufCodecs.list()), Manifest::particles,
                Manifest::new);
        @Override public CustomPacketPayload.Type<Manifest> type() { return TYPE; }
    }

    /** Client requests specific files by hash. */
    public record RequestFiles(List<String> sha1s) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestFiles> TYPE = new CustomPacketPayload.Type<>(Constants.id("custom_request"));
        /**
         * list(512) makes decoding fail when a request holds more than 512 hashes. A larger set
         * has to be split across several RequestFiles.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestFiles> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(512)), RequestFiles::sha1s, RequestFiles::new);
        @Override public CustomPacketPayload.Type<RequestFiles> type() { return TYPE; }
    }

    /** Download chunk of one file. */
    public record FilePart(String sha1, int part, int parts, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FilePart> TYPE = new CustomPacketPayload.Type<>(Constants.id("custom_file"));
        /**
         * byteArray(DOWN_CHUNK) rejects a chunk longer than 500000 bytes. A 1,200,000-byte file
         * therefore needs at least 3 parts. One chunk plus its header stays under the 1 MiB cap on
         * clientbound custom payloads.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FilePart> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FilePart::sha1,
                ByteBufCodecs.VAR_INT, FilePart::part,
                ByteBufCodecs.VAR_INT, FilePart::parts,
                ByteBufCodecs.byteArray(DOWN_CHUNK), FilePart::data, FilePart::new);
        @Override public CustomPacketPayload.Type<FilePart> type() { return TYPE; }
    }

    /** Raw file bytes per upload packet. Chunking avoids the packet limit. */
    public static final int UP_CHUNK = 30000;

    /** A piece of an uploaded file from the editor. */
    public record UploadPart(String fileName, int part, int parts, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UploadPart> TYPE = new CustomPacketPayload.Type<>(Constants.id("custom_upload"));
        /**
         * byteArray(UP_CHUNK) rejects pieces over 30000 bytes. Serverbound custom payloads are
         * capped at 32767 bytes, which leaves about 2.7 KB for fileName and the two part counters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UploadPart> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, UploadPart::fileName,
                ByteBufCodecs.VAR_INT, UploadPart::part,
                ByteBufCodecs.VAR_INT, UploadPart::parts,
                ByteBufCodecs.byteArray(UP_CHUNK), UploadPart::data, UploadPart::new);
        @Override public CustomPacketPayload.Type<UploadPart> type() { return TYPE; }
    }

    /** Deletion of a file from the shared assets. */
    public record Delete(String path) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Delete> TYPE = new CustomPacketPayload.Type<>(Constants.id("custom_delete"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Delete> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Delete::path, Delete::new);
        @Override public CustomPacketPayload.Type<Delete> type() { return TYPE; }
    }
}
