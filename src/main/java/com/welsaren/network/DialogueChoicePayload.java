package com.welsaren.network;

import com.welsaren.Constants;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: the player answered from a dialogue.
 * {@link #CLOSE} means they closed the dialogue.
 *
 * @param entityId the NPC the dialogue was with
 * @param choice   reply index, or {@link #CLOSE}
 */
public record DialogueChoicePayload(int entityId, int choice) implements CustomPacketPayload {

    /**
     * Negative, so it falls outside the replies list, which OpenDialoguePayload caps at 9 entries.
     * As a VAR_INT it costs 5 bytes.
     */
    public static final int CLOSE = -1;

    public static final CustomPacketPayload.Type<DialogueChoicePayload> TYPE = new CustomPacketPayload.Type<>(Constants.id("dialogue_choice"));
    /**
     * entityId is written before choice, and both sides must use this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DialogueChoicePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DialogueChoicePayload::entityId,
            ByteBufCodecs.VAR_INT, DialogueChoicePayload::choice,
            DialogueChoicePayload::new);

    @Override
    public CustomPacketPayload.Type<DialogueChoicePayload> type() {
        return TYPE;
    }
}
