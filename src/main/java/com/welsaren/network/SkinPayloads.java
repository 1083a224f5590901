package com.welsaren.network;

import com.welsaren.Constants;
import com.welsaren.content.SkinLibrary;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The skin sharing payloads.
 *
 * <pre>
 *   upload    the PNG bytes go to the server
 *   library   the server lists the available names
 *   request   you ask for the bytes of a name
 *   data      the server sends them
 * </pre>
 */
public final class SkinPayloads {
    /**
     * A holder for the nested payload types only; it is never instantiated.
     */
    private SkinPayloads() {}

    /** C→S: here is a PNG, store it. */
    public record Upload(String fileName, byte[] png) implements CustomPacketPayload {
        public static final Type<Upload> TYPE = new Type<>(Constants.id("upload_skin"));
        /**
         * The PNG is limited to 30,000 bytes; a larger file fails to encode or decode. Data uses
         * the same limit, so any upload that got through can be sent back out.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Upload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Upload::fileName,
                // The PNG travels as raw file bytes.
                ByteBufCodecs.byteArray(SkinLibrary.MAX_BYTES), Upload::png,
                Upload::new);

        @Override
        public Type<Upload> type() {
            return TYPE;
        }
    }

    /** S→C: the names you may ask for. */
    public record Library(List<String> names, String added) implements CustomPacketPayload {
        public static final Type<Library> TYPE = new Type<>(Constants.id("skin_library"));
        /**
         * Up to 4096 names, each within the plain STRING_UTF8 limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Library> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(4096)), Library::names,
                ByteBufCodecs.STRING_UTF8, Library::added,
                Library::new);

        @Override
        public Type<Library> type() {
            return TYPE;
        }
    }

    /** C→S: the bytes of this one, please. */
    public record Request(String name) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Constants.id("request_skin"));
        /**
         * Only the name travels; the server answers with Data.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Request::name, Request::new);

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /** S→C: the bytes. */
    public record Data(String name, byte[] png) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(Constants.id("skin_data"));
        /**
         * Same 30,000-byte limit as Upload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Data::name,
                ByteBufCodecs.byteArray(SkinLibrary.MAX_BYTES), Data::png,
                Data::new);

        @Override
        public Type<Data> type() {
            return TYPE;
        }
    }
}
