/*
 * Holds one data-driven NPC behaviour rule: a trigger (when), an optional numeric or word value, a
 * list of conditions, and an action (then) with the action-specific fields it may use. CODEC reads
 * a rule from data, filling defaults for omitted fields; number and word pull the value in the
 * form a trigger expects, and cooldownTicks turns the cooldown into ticks. AiRules.check and
 * AiRules.fire read these fields when matching and performing a rule.
 */
package com.welsaren.ai;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.data.SoundSpec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

public record AiRule(
        Trigger when,
        Optional<Either<Double, String>> value,
        List<AiCondition> conditions,
        Action then,
        List<String> text,
        Optional<SoundSpec> sound,
        Optional<Identifier> particle,
        int count,
        Optional<Item> item,
        Optional<Vec3> pos,
        Optional<String> command,
        /** Per-rule cooldown override in seconds; defaulted per action when absent. */
        Optional<Integer> cooldown,
        /** play_animation: the animation to play. */
        Optional<String> animation
) {

    /**
     * The serialized names are the strings written in a rule's when field, so renaming one makes
     * existing rule data fail to decode.
     */
    public enum Trigger implements StringRepresentable {
        ALWAYS("always"),
        PLAYER_NEAR("player_near"),
        ENTITY_NEAR("entity_near"),
        ATTACKED("attacked"),
        ALLY_ATTACKED("ally_attacked"),
        HEALTH_BELOW("health_below"),
        TIME_IS("time_is"),
        WEATHER_IS("weather_is");

        public static final Codec<Trigger> CODEC = StringRepresentable.fromEnum(Trigger::values);
        private final String name;

        Trigger(final String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * The movement flag separates actions that move the NPC from those AiRules.fire performs; fire
     * does nothing for the movement ones.
     */
    public enum Action implements StringRepresentable {
        ATTACK("attack", false),
        // Movement.
        FLEE("flee", true),
        GO_HOME("go_home", true),
        GO_TO("go_to", true),
        FOLLOW("follow", true),
        STOP("stop", true),
        // Non-moving.
        LOOK_AT("look_at", false),
        SAY("say", false),
        PLAY_SOUND("play_sound", false),
        EMIT_PARTICLES("emit_particles", false),
        USE_ITEM("use_item", false),
        PLACE_BLOCK("place_block", false),
        /** "{npc}", "{npc_name}", "{target}", and "{target_name}" placeholders are filled per firing. */
        RUN_COMMAND("run_command", false),
        /** Plays the rule's animation. */
        PLAY_ANIMATION("play_animation", false);

        public static final Codec<Action> CODEC = StringRepresentable.fromEnum(Action::values);
        private final String name;
        private final boolean movement;

        Action(final String name, final boolean movement) {
            this.name = name;
            this.movement = movement;
        }

        /** Whether this action moves the NPC. */
        public boolean isMovement() {
            return movement;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * text accepts either a list or a single string, the latter wrapped via List::of, while
     * encoding uses the list form; count defaults to 8 within 1..200, and cooldown, when given,
     * must be 0..86400 seconds.
     */
    public static final Codec<AiRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            Trigger.CODEC.fieldOf("when").forGetter(AiRule::when),
            Codec.either(Codec.DOUBLE, Codec.STRING).optionalFieldOf("value").forGetter(AiRule::value),
            AiCondition.CODEC.listOf().optionalFieldOf("if", List.of()).forGetter(AiRule::conditions),
            Action.CODEC.fieldOf("then").forGetter(AiRule::then),
            Codec.withAlternative(Codec.STRING.listOf(), Codec.STRING.xmap(List::of, l -> l.isEmpty() ? "" : l.get(0)))
                    .optionalFieldOf("text", List.of()).forGetter(AiRule::text),
            SoundSpec.CODEC.optionalFieldOf("sound").forGetter(AiRule::sound),
            Identifier.CODEC.optionalFieldOf("particle").forGetter(AiRule::particle),
            Codec.intRange(1, 200).optionalFieldOf("count", 8).forGetter(AiRule::count),
            BuiltInRegistries.ITEM.byNameCodec().optionalFieldOf("item").forGetter(AiRule::item),
            Vec3.CODEC.optionalFieldOf("pos").forGetter(AiRule::pos),
            Codec.STRING.optionalFieldOf("command").forGetter(AiRule::command),
            Codec.intRange(0, 86400).optionalFieldOf("cooldown").forGetter(AiRule::cooldown),
            Codec.STRING.optionalFieldOf("animation").forGetter(AiRule::animation)
    ).apply(i, AiRule::new));

    /**
     * The left side of the either is the numeric form; a word or absent value yields fallback, so
     * "value": "night" gives number(8) = 8.
     */
    public double number(final double fallback) {
        return value.flatMap(v -> v.left()).orElse(fallback);
    }

    /**
     * Mirror of number: returns the string side, falling back when the value is numeric or absent.
     */
    public String word(final String fallback) {
        return value.flatMap(v -> v.right()).orElse(fallback);
    }

    /** Effective cooldown in ticks (default chosen per action). */
    public int cooldownTicks() {
        // Speech, sound, item, block, command and animation actions default to 10 seconds,
        // particles to 2, and attack, look_at and movement actions to none.
        final int defaultSeconds = switch (then) {
            case SAY, PLAY_SOUND, USE_ITEM, PLACE_BLOCK, RUN_COMMAND, PLAY_ANIMATION -> 10;
            case EMIT_PARTICLES -> 2;
            default -> 0;
        };
        // Seconds times 20 ticks: a say rule without cooldown gives 10 * 20 = 200 ticks, and an
        // explicit cooldown of 0 overrides the default to 0.
        return cooldown.orElse(defaultSeconds) * 20;
    }
}
