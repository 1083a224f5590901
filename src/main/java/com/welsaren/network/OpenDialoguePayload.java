package com.welsaren.network;

import com.welsaren.Constants;
import com.welsaren.data.Voice;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: opens the dialogue screen for an NPC.
 *
 * @param entityId numeric id of the {@link com.welsaren.entity.NpcEntity} the dialogue is with
 * @param name     the speaking NPC display name
 * @param pages    text pages of the dialogue
 * @param replies  reply options
 * @param voice    voice settings of the NPC
 */
public record OpenDialoguePayload(
        int entityId,
        Component name,
        List<Component> pages,
        List<Component> replies,
        Voice voice
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenDialoguePayload> TYPE = new CustomPacketPayload.Type<>(Constants.id("open_dialogue"));

    /**
     * Fields are written in the order sound, pitch, volume, enabled, which must match the argument
     * order of the Voice constructor. The codec is private, so only this payload uses this layout.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Voice> VOICE_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, Voice::sound,
            ByteBufCodecs.FLOAT, Voice::pitch,
            ByteBufCodecs.FLOAT, Voice::volume,
            ByteBufCodecs.BOOL, Voice::enabled,
            Voice::new
    );

    /**
     * pages is capped at 64 and replies at 9. A longer list makes the list codec throw, so the
     * server must trim both before sending. The choice index returned in DialogueChoicePayload
     * refers to replies.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDialoguePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OpenDialoguePayload::entityId,
            ComponentSerialization.STREAM_CODEC, OpenDialoguePayload::name,
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(64)), OpenDialoguePayload::pages,
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(9)), OpenDialoguePayload::replies,
            VOICE_CODEC, OpenDialoguePayload::voice,
            OpenDialoguePayload::new
    );

    @Override
    public CustomPacketPayload.Type<OpenDialoguePayload> type() {
        return TYPE;
    }
}
