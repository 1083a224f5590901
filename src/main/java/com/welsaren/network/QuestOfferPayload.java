/*
 * Server message for the quest offer dialog: text for the title, description, giver and current
 * step, the stage count, objective lines, fixed reward items and lines, and a choose-one item
 * list. CODEC is written by hand with StreamCodec.of, encoding ten fields in order and decoding
 * them by position into the constructor. TEXTS and ITEMS are each shared by two list fields.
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

/** S→C: open the accept/decline dialog for one quest. */
public record QuestOfferPayload(String quest, Component title, Component description, Component giver,
                                int stages, Component stepText, List<Component> objectives,
                                List<ItemStack> rewardItems, List<Component> rewardLines,
                                List<ItemStack> chooseOne)
        implements CustomPacketPayload {
    // ItemStack.OPTIONAL_STREAM_CODEC, so empty stacks can travel in the lists.
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Component>> TEXTS =
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(32));
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> ITEMS =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(32));

    public static final Type<QuestOfferPayload> TYPE = new Type<>(Constants.id("quest_offer"));
    /**
     * The encoder and the decoder must list the fields in exactly the same order. Objectives and
     * rewardLines share TEXTS, and rewardItems and chooseOne share ITEMS, so swapping two of them
     * would still decode without error but fill the wrong fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestOfferPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, p.quest);
                ComponentSerialization.STREAM_CODEC.encode(buf, p.title);
                ComponentSerialization.STREAM_CODEC.encode(buf, p.description);
                ComponentSerialization.STREAM_CODEC.encode(buf, p.giver);
                // stages is a plain VAR_INT count; nothing here ties it to the number of
                // objectives.
                ByteBufCodecs.VAR_INT.encode(buf, p.stages);
                ComponentSerialization.STREAM_CODEC.encode(buf, p.stepText);
                TEXTS.encode(buf, p.objectives);
                // Each item list, like each text list, is capped at 32 entries; an empty list
                // writes only its zero length.
                ITEMS.encode(buf, p.rewardItems);
                TEXTS.encode(buf, p.rewardLines);
                ITEMS.encode(buf, p.chooseOne);
            },
            buf -> new QuestOfferPayload(
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ComponentSerialization.STREAM_CODEC.decode(buf),
                    ComponentSerialization.STREAM_CODEC.decode(buf),
                    ComponentSerialization.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ComponentSerialization.STREAM_CODEC.decode(buf),
                    TEXTS.decode(buf),
                    ITEMS.decode(buf),
                    TEXTS.decode(buf),
                    ITEMS.decode(buf))
    );

    @Override
    public Type<QuestOfferPayload> type() {
        return TYPE;
    }
}
