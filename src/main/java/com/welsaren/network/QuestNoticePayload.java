/*
 * Server message announcing a quest change: a kind code, a title component and up to 16 body
 * lines, encoded by one composite codec in that order.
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

/** S→C: announce a quest change. */
public record QuestNoticePayload(int kind, Component title, List<Component> lines) implements CustomPacketPayload {
    /** What changed: started, advanced to the next stage, completed, or abandoned. */
    public static final int STARTED = 0;
    public static final int NEXT_STAGE = 1;
    public static final int COMPLETED = 2;
    public static final int ABANDONED = 3;

    public static final Type<QuestNoticePayload> TYPE = new Type<>(Constants.id("quest_notice"));
    /**
     * The lines go through list(16), so a notice with 17 or more lines fails to encode or decode;
     * the kind is not checked against the constants above.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestNoticePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, QuestNoticePayload::kind,
            ComponentSerialization.STREAM_CODEC, QuestNoticePayload::title,
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(16)), QuestNoticePayload::lines,
            QuestNoticePayload::new);

    @Override
    public Type<QuestNoticePayload> type() {
        return TYPE;
    }
}
