/*
 * Client request with no fields, asking for the faction list.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** C→S: ask for the faction list. */
public record RequestFactionsPayload() implements CustomPacketPayload {
    public static final RequestFactionsPayload INSTANCE = new RequestFactionsPayload();

    public static final Type<RequestFactionsPayload> TYPE = new Type<>(Constants.id("request_factions"));
    /**
     * StreamCodec.unit writes no bytes and decodes to the shared INSTANCE, so the packet type
     * alone carries the request.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFactionsPayload> CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<RequestFactionsPayload> type() {
        return TYPE;
    }
}
