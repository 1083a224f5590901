/*
 * Server message that a reward choice is pending for a quest id, with a title and the items to
 * pick from, encoded in that order by one composite codec.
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
import net.minecraft.world.item.ItemStack;

/**
 * S→C: a choice reward is waiting — choose one from {@code items}.
 */
public record RewardChoicePayload(String quest, Component title, List<ItemStack> items) implements CustomPacketPayload {
    public static final Type<RewardChoicePayload> TYPE = new Type<>(Constants.id("reward_choice"));
    /**
     * Items go through OPTIONAL_STREAM_CODEC, which accepts empty stacks, and list(9) caps the
     * choice at nine items; a tenth makes the list fail to encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RewardChoicePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RewardChoicePayload::quest,
            ComponentSerialization.STREAM_CODEC, RewardChoicePayload::title,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(9)), RewardChoicePayload::items,
            RewardChoicePayload::new);

    @Override
    public Type<RewardChoicePayload> type() {
        return TYPE;
    }
}
