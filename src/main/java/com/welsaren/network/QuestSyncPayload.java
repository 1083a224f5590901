/*
 * Server snapshot of one player's quests: the active quests with their stage and objective
 * progress, the titles of completed quests, and the id of the tracked quest. Objective and Quest
 * are nested records with their own codecs. The top-level CODEC nests them as lists, so each Quest
 * is written whole before the next. Caps apply at each level: 256 active quests, 1024 completed
 * titles and 16 objectives per quest.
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

/** S→C: the player's full quest state. */
public record QuestSyncPayload(List<QuestSyncPayload.Quest> active, List<Component> completed, String tracked)
        implements CustomPacketPayload {

    /**
     * One objective line with its two counters; both counts travel as VAR_INT.
     */
    public record Objective(Component label, int progress, int needed) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Objective> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, Objective::label,
                ByteBufCodecs.VAR_INT, Objective::progress,
                ByteBufCodecs.VAR_INT, Objective::needed,
                Objective::new);

        /**
         * Done once progress reaches needed: 3 of 3 or 4 of 3 counts as done, 2 of 3 does not, and
         * an objective needing 0 is done from the start.
         */
        public boolean done() {
            return progress >= needed;
        }
    }

    public record Quest(String id, Component title, Component description, Component giver,
                        Component stageText, int stage, int stages, List<Objective> objectives,
                        boolean abandonable) {
        /**
         * Written by hand in field order; the decoder's constructor arguments are read left to
         * right, so both sides must change together when a field is added.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Quest> CODEC = StreamCodec.of(
                (buf, q) -> {
                    ByteBufCodecs.STRING_UTF8.encode(buf, q.id);
                    ComponentSerialization.STREAM_CODEC.encode(buf, q.title);
                    ComponentSerialization.STREAM_CODEC.encode(buf, q.description);
                    ComponentSerialization.STREAM_CODEC.encode(buf, q.giver);
                    ComponentSerialization.STREAM_CODEC.encode(buf, q.stageText);
                    ByteBufCodecs.VAR_INT.encode(buf, q.stage);
                    ByteBufCodecs.VAR_INT.encode(buf, q.stages);
                    // A list codec capped at 16 is built afresh on each encode and decode call; a
                    // quest with more objectives fails here.
                    Objective.CODEC.apply(ByteBufCodecs.list(16)).encode(buf, q.objectives);
                    ByteBufCodecs.BOOL.encode(buf, q.abandonable);
                },
                buf -> new Quest(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        Objective.CODEC.apply(ByteBufCodecs.list(16)).decode(buf),
                        ByteBufCodecs.BOOL.decode(buf))
        );
    }

    public static final Type<QuestSyncPayload> TYPE = new Type<>(Constants.id("quest_sync"));
    /**
     * Active quests are written before the completed titles and the tracked id; the completed list
     * holds only display components, not quest ids.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestSyncPayload> CODEC = StreamCodec.composite(
            Quest.CODEC.apply(ByteBufCodecs.list(256)), QuestSyncPayload::active,
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), QuestSyncPayload::completed,
            ByteBufCodecs.STRING_UTF8, QuestSyncPayload::tracked,
            QuestSyncPayload::new);

    @Override
    public Type<QuestSyncPayload> type() {
        return TYPE;
    }
}
