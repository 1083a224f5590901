/*
 * Sends a player's full list of faction standings to the client in one packet, which NpcNetworking
 * passes to the standings client handler. Each Row is encoded field by field, and the list is
 * wrapped into the record through map.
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

/** The player's standings with all factions. */
public record FactionStandingsPayload(List<FactionStandingsPayload.Row> rows) implements CustomPacketPayload {

    /**
     * @param standing title of the reputation tier, shown with {@code tierColor}
     */
    public record Row(Component name, boolean member, int reputation, Component standing,
                      int tierColor, String relation) {
        /**
         * tierColor is a fixed four-byte INT while reputation is a VarInt, so a color with its top
         * byte set takes four bytes instead of the five a VarInt would need.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Row> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, Row::name,
                ByteBufCodecs.BOOL, Row::member,
                ByteBufCodecs.VAR_INT, Row::reputation,
                ComponentSerialization.STREAM_CODEC, Row::standing,
                ByteBufCodecs.INT, Row::tierColor,
                ByteBufCodecs.STRING_UTF8, Row::relation, Row::new);
    }

    public static final CustomPacketPayload.Type<FactionStandingsPayload> TYPE = new CustomPacketPayload.Type<>(Constants.id("faction_standings"));
    /**
     * list(256) makes decoding fail when more than 256 rows arrive; map builds the record from the
     * decoded list and reads rows() back when encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FactionStandingsPayload> CODEC = Row.CODEC
            .apply(ByteBufCodecs.list(256))
            .map(FactionStandingsPayload::new, FactionStandingsPayload::rows);

    @Override
    public CustomPacketPayload.Type<FactionStandingsPayload> type() {
        return TYPE;
    }
}
