/*
 * Client request to act on one quest, named by its string id, with the action given as one of the
 * int codes below and an index that the two-argument constructor sets to 0.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** C→S: act on a quest — track, untrack, abandon, accept, decline or choose a reward.
 *  {@code index} defaults to 0 when not given. */
public record QuestActionPayload(String quest, int action, int index) implements CustomPacketPayload {
    /**
     * Action codes travel as a VAR_INT and the codec does not check them, so any int arrives as
     * sent, including values outside 0 to 5.
     */
    public static final int TRACK = 0;
    public static final int UNTRACK = 1;
    public static final int ABANDON = 2;
    public static final int ACCEPT = 3;
    public static final int DECLINE = 4;
    public static final int CHOOSE_REWARD = 5;

    public QuestActionPayload(String quest, int action) {
        this(quest, action, 0);
    }

    public static final Type<QuestActionPayload> TYPE = new Type<>(Constants.id("quest_action"));
    /**
     * Fields go on the wire in the order quest, action, index; both ints are VAR_INT, so a small
     * code such as CHOOSE_REWARD = 5 takes one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, QuestActionPayload::quest,
            ByteBufCodecs.VAR_INT, QuestActionPayload::action,
            ByteBufCodecs.VAR_INT, QuestActionPayload::index,
            QuestActionPayload::new);

    @Override
    public Type<QuestActionPayload> type() {
        return TYPE;
    }
}
