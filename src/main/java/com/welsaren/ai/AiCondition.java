/*
 * Defines the conditions an AI rule can require, each a record that tests the NPC and an optional
 * target and reports its own type name. Conditions are read from data through a dispatch codec:
 * the "type" field picks a record's codec from TYPES, and an unknown type fails decoding with a
 * message listing the known ones. Conditions that examine the target fail whenever no target is
 * given, so on self-only rules they never pass.
 */
package com.welsaren.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.Factions;
import com.welsaren.faction.Relation;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/** A predicate evaluated against the NPC and (optionally) its target. */
public sealed interface AiCondition {

    /**
     * Keys must equal each record's type() result, because CODEC calls type() when encoding and
     * looks up this map when decoding; Map.of rejects duplicate keys when the interface is
     * initialized.
     */
    Map<String, MapCodec<? extends AiCondition>> TYPES = Map.of(
            "target_relation", TargetRelation.CODEC,
            "target_type", TargetType.CODEC,
            "is_player", IsPlayer.CODEC,
            "has_item", HasItem.CODEC,
            "chance", Chance.CODEC
    );

    /**
     * Validating first turns an unknown type into a readable error before TYPES::get would be
     * asked for a codec it does not have.
     */
    Codec<String> TYPE_CODEC = Codec.STRING.validate(type ->
            TYPES.containsKey(type)
                    ? DataResult.success(type)
                    : DataResult.error(
                            () -> "Unknown AI condition '" + type + "'. Known: " + TYPES.keySet()));

    Codec<AiCondition> CODEC = TYPE_CODEC.dispatch("type", AiCondition::type, TYPES::get);

    String type();

    /** @param target the entity the action would apply to, or null for self-only rules */
    boolean test(NpcEntity npc, @Nullable LivingEntity target);

    /** Target's faction relation to the NPC matches. */
    record TargetRelation(Relation relation, boolean value) implements AiCondition {
        static final MapCodec<TargetRelation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Relation.CODEC.fieldOf("relation").forGetter(TargetRelation::relation),
                Codec.BOOL.optionalFieldOf("value", true).forGetter(TargetRelation::value)
        ).apply(i, TargetRelation::new));

        @Override
        public String type() {
            return "target_relation";
        }

        @Override
        public boolean test(final NpcEntity npc, final @Nullable LivingEntity target) {
            // The relation equality is compared against value, so value false inverts it: relation
            // ALLIED with value false passes for any target whose relation is not ALLIED.
            return target != null && (Factions.relation(npc, target) == relation) == value;
        }
    }

    /** Target entity type (id or #tag) matches. */
    record TargetType(String entity) implements AiCondition {
        static final MapCodec<TargetType> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("entity").forGetter(TargetType::entity)
        ).apply(i, TargetType::new));

        @Override
        public String type() {
            return "target_type";
        }

        @Override
        public boolean test(final NpcEntity npc, final @Nullable LivingEntity target) {
            if (target == null) return false;
            // A leading # marks an entity type tag, so "#minecraft:raiders" tests tag membership;
            // an id that fails to parse makes the test fail instead of throwing.
            if (entity.startsWith("#")) {
                final Identifier tag = Identifier.tryParse(entity.substring(1));
                return tag != null && target.is(TagKey.create(Registries.ENTITY_TYPE, tag));
            }
            // Otherwise the full registry id string is compared, so the namespace must be written:
            // "minecraft:zombie" matches but "zombie" does not.
            return BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString().equals(entity);
        }
    }

    /** Target is (or isn't) a player. */
    record IsPlayer(boolean value) implements AiCondition {
        static final MapCodec<IsPlayer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("value", true).forGetter(IsPlayer::value)
        ).apply(i, IsPlayer::new));

        @Override
        public String type() {
            return "is_player";
        }

        @Override
        public boolean test(final NpcEntity npc, final @Nullable LivingEntity target) {
            return target != null && (target instanceof Player) == value;
        }
    }

    /** The NPC's inventory holds at least {@code count} of the item. */
    record HasItem(Item item, int count) implements AiCondition {
        /**
         * count is limited to 1..10000 and defaults to 1, so a rule giving only the item means at
         * least one of it.
         */
        static final MapCodec<HasItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(HasItem::item),
                Codec.intRange(1, 10000).optionalFieldOf("count", 1).forGetter(HasItem::count)
        ).apply(i, HasItem::new));

        @Override
        public String type() {
            return "has_item";
        }

        @Override
        public boolean test(final NpcEntity npc, final @Nullable LivingEntity target) {
            // The target is ignored and the NPC's own inventory is counted, so this condition also
            // works on self-only rules.
            return npc.inventory().countItem(item) >= count;
        }
    }

    /** Passes with the given probability. */
    record Chance(float chance) implements AiCondition {
        static final MapCodec<Chance> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 1f).fieldOf("chance").forGetter(Chance::chance)
        ).apply(i, Chance::new));

        @Override
        public String type() {
            return "chance";
        }

        @Override
        public boolean test(final NpcEntity npc, final @Nullable LivingEntity target) {
            // nextFloat returns values in [0,1), so chance 0 never passes and chance 1 always
            // passes; the codec keeps chance within 0..1.
            return npc.getRandom().nextFloat() < chance;
        }
    }
}
