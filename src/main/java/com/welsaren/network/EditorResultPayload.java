/*
 * Carries the outcome of an editor action from server to client as a success flag and a message,
 * encoded in that order, and is handed to the client's registered editorResult handler.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: result of an editor action. */
public record EditorResultPayload(boolean ok, String message) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EditorResultPayload> TYPE = new CustomPacketPayload.Type<>(Constants.id("editor_result"));
    /**
     * BOOL is written first, then the UTF-8 message; swapping them on one side breaks decoding on
     * the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EditorResultPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, EditorResultPayload::ok,
            ByteBufCodecs.STRING_UTF8, EditorResultPayload::message, EditorResultPayload::new);

    @Override
    public CustomPacketPayload.Type<EditorResultPayload> type() {
        return TYPE;
    }
}
