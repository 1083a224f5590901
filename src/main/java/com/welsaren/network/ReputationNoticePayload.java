/*
 * Server notice listing reputation changes, one Entry per faction with the change, the new total
 * and the standing text. The payload only wraps a list of entries, so CODEC reuses the list codec
 * and maps it to and from the record.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: reputation changed with the listed factions — the change, the new value
 * and the resulting standing per faction.
 */
public record ReputationNoticePayload(List<ReputationNoticePayload.Entry> entries) implements CustomPacketPayload {
    /**
     * delta and now are VAR_INT; a negative delta such as -5 still round-trips but takes the full
     * five bytes.
     */
    public record Entry(Component faction, int delta, int now, Component standing) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, Entry::faction,
                ByteBufCodecs.VAR_INT, Entry::delta,
                ByteBufCodecs.VAR_INT, Entry::now,
                ComponentSerialization.STREAM_CODEC, Entry::standing,
                Entry::new);
    }

    public static final Type<ReputationNoticePayload> TYPE = new Type<>(Constants.id("reputation_notice"));
    /**
     * Caps the list at 32 entries; map builds the record from the decoded list with the
     * constructor and takes the list back out with entries() when encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReputationNoticePayload> CODEC =
            Entry.CODEC.apply(ByteBufCodecs.list(32))
                    .map(ReputationNoticePayload::new, ReputationNoticePayload::entries);

    @Override
    public Type<ReputationNoticePayload> type() {
        return TYPE;
    }
}
