package com.welsaren.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.dialogue.DialogueCondition;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * One quest definition. Each stage has an optional text and a list of
 * objectives.
 *
 * @param giver the NPC id that offers this quest, if any
 * @param chooseOne item rewards the player can pick one of (at most nine)
 * @param repeatable whether the quest can be taken again after completion
 * @param cooldownMinutes minimum wait between completions; 0 = none
 * @param abandonable whether the player may abandon this quest while active
 */
public record QuestDefinition(
        String title,
        String description,
        Optional<String> giver,
        List<DialogueCondition> requires,
        List<Stage> stages,
        List<QuestReward> rewards,
        List<ItemStack> chooseOne,
        boolean repeatable,
        int cooldownMinutes,
        boolean abandonable
) {

    /**
     * title and stages are required. Decoding fails for a stages list outside 1 to 64, more than
     * nine choose_one stacks, or a cooldown outside 0 to 525,600 minutes (365 days). Omitted flags
     * default to not repeatable and abandonable.
     */
    public static final Codec<QuestDefinition> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("title").forGetter(QuestDefinition::title),
            Codec.STRING.optionalFieldOf("description", "").forGetter(QuestDefinition::description),
            Codec.STRING.optionalFieldOf("giver").forGetter(QuestDefinition::giver),
            DialogueCondition.CODEC.listOf().optionalFieldOf("requires", List.of()).forGetter(QuestDefinition::requires),
            Stage.CODEC.listOf(1, 64).fieldOf("stages").forGetter(QuestDefinition::stages),
            QuestReward.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(QuestDefinition::rewards),
            ItemStack.CODEC.listOf(0, 9).optionalFieldOf("choose_one", List.of()).forGetter(QuestDefinition::chooseOne),
            Codec.BOOL.optionalFieldOf("repeatable", false).forGetter(QuestDefinition::repeatable),
            Codec.intRange(0, 525_600).optionalFieldOf("cooldown_minutes", 0).forGetter(QuestDefinition::cooldownMinutes),
            Codec.BOOL.optionalFieldOf("abandonable", true).forGetter(QuestDefinition::abandonable)
    ).apply(i, QuestDefinition::new));

    /** One quest stage: optional text and its objectives. */
    public record Stage(Optional<String> text, List<QuestObjective> objectives) {

        /**
         * A stage needs 1 to 16 objectives; an empty objectives list fails decoding.
         */
        public static final Codec<Stage> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("text").forGetter(Stage::text),
                QuestObjective.CODEC.listOf(1, 16).fieldOf("objectives").forGetter(Stage::objectives)
        ).apply(i, Stage::new));
    }
}
