/*
 * Carries no fields: the unit codec writes nothing and decodes every message back to the shared
 * INSTANCE. The type id close_dialogue is the whole signal for the client to close its dialogue
 * screen.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S→C: the conversation is over; close the dialogue screen. */
public record CloseDialoguePayload() implements CustomPacketPayload {
    public static final CloseDialoguePayload INSTANCE = new CloseDialoguePayload();

    public static final Type<CloseDialoguePayload> TYPE = new Type<>(Constants.id("close_dialogue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloseDialoguePayload> CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<CloseDialoguePayload> type() {
        return TYPE;
    }
}
