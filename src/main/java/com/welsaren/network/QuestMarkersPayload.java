package com.welsaren.network;

import com.welsaren.Constants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: quest markers for the receiving player, one mark per NPC entity id.
 */
public record QuestMarkersPayload(Map<Integer, Integer> markers) implements CustomPacketPayload {
    /** Something is offered. */
    public static final int AVAILABLE = 1;
    /** A quest is in progress. */
    public static final int IN_PROGRESS = 2;
    /** Ready to be turned in. */
    public static final int TURN_IN = 3;

    public static final Type<QuestMarkersPayload> TYPE = new Type<>(Constants.id("quest_markers"));
    /**
     * At most 4096 entries, as VarInt id/mark pairs. The map codec is typed to HashMap, so the
     * getter copies whatever Map the record holds into one. Decoding always yields a HashMap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestMarkersPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.VAR_INT, ByteBufCodecs.VAR_INT, 4096),
            p -> new HashMap<>(p.markers()),
            QuestMarkersPayload::new);

    @Override
    public Type<QuestMarkersPayload> type() {
        return TYPE;
    }
}
