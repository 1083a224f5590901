/*
 * Defines the conditions that gate dialogue replies and openers, each a record that decodes from a
 * map tagged by a "type" string and answers a yes or no test for one player talking to one NPC.
 * Decoding goes through CODEC, which reads "type", checks it against TYPES and hands the rest of
 * the map to that entry's record codec. Each record's type() returns the same key, so encoding can
 * find the codec again. Tests read player data, quest progress, faction definitions, the NPC
 * itself, or a random roll.
 */
package com.welsaren.dialogue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.NpcPermissions;
import com.welsaren.content.NpcContent;
import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.FactionDefinition;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.player.PlayerData;
import com.welsaren.quest.QuestManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * A requirement a player must meet for a reply or opener to be shown. Conditions only LOOK at
 * the game; nothing here changes anything.
 */
public sealed interface DialogueCondition {

    /**
     * Each record needs an entry here and a type() returning the same key, or CODEC cannot decode
     * or encode it. Map.of rejects duplicate keys when built, and its overloads stop at the ten
     * pairs listed here, so an eleventh type needs Map.ofEntries.
     */
    static Map<String, MapCodec<? extends DialogueCondition>> TYPES = Map.of(
            "quest", Quest.CODEC,
            "flag", Flag.CODEC,
            "has_item", HasItem.CODEC,
            "can_edit", CanEdit.CODEC,
            "chance", Chance.CODEC,
            "is_companion", IsCompanion.CODEC,
            "faction_member", FactionMember.CODEC,
            "reputation", Reputation.CODEC,
            "can_join_faction", CanJoinFaction.CODEC,
            "standing", Standing.CODEC);
    /**
     * Checking the string first turns an unknown type into an error listing the known keys, before
     * dispatch ever calls TYPES::get.
     */
    Codec<String> TYPE_CODEC = Codec.STRING.validate(t -> TYPES.containsKey(t)
            ? com.mojang.serialization.DataResult.success(t)
            : com.mojang.serialization.DataResult.error(() -> "Unknown condition type '" + t + "'. Known: " + TYPES.keySet()));
    /**
     * dispatch decodes "type" with TYPE_CODEC and then decodes the same map with the matching
     * record codec; encoding calls type() to pick the codec back.
     */
    Codec<DialogueCondition> CODEC = TYPE_CODEC.dispatch("type", DialogueCondition::type, TYPES::get);

    String type();

    boolean test(ServerPlayer player, NpcEntity npc);

    // --- built-in types ---

    /** @param state one of: not_started, active, completed, can_start */
    record Quest(String quest, String state, Optional<Integer> stage) implements DialogueCondition {
        /**
         * state defaults to "active" when omitted; stage, when given, must lie in 1 to 64.
         */
        static final MapCodec<Quest> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("quest").forGetter(Quest::quest),
                Codec.STRING.validate(s -> List.of("not_started", "active", "completed", "can_start").contains(s)
                        ? com.mojang.serialization.DataResult.success(s)
                        : com.mojang.serialization.DataResult.error(() -> "Quest state must be not_started, active, completed or can_start"))
                        .optionalFieldOf("state", "active").forGetter(Quest::state),
                Codec.intRange(1, 64).optionalFieldOf("stage").forGetter(Quest::stage)
        ).apply(i, Quest::new));

        @Override public String type() { return "quest"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // The codec admits only four states, so default handles "active".
            return switch (state) {
                case "not_started" -> !QuestManager.isActive(player, quest) && !QuestManager.hasCompleted(player, quest);
                // A quest that is completed but active again fails here, because completion alone
                // is not enough.
                case "completed" -> !QuestManager.isActive(player, quest) && QuestManager.hasCompleted(player, quest);
                case "can_start" -> QuestManager.canStart(player, quest, npc);
                // With no stage any active stage passes; with stage 2 a player on stage 3 fails.
                default -> QuestManager.isActive(player, quest)
                        && (stage.map(s -> QuestManager.stageOf(player, quest) == s).orElse(true));
            };
        }
    }

    record Flag(String flag, boolean value) implements DialogueCondition {
        static final MapCodec<Flag> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("flag").forGetter(Flag::flag),
                Codec.BOOL.optionalFieldOf("value", true).forGetter(Flag::value)
        ).apply(i, Flag::new));

        @Override public String type() { return "flag"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // Compares presence with value, so value false passes only while the flag is absent.
            return PlayerData.get(player).hasFlag(flag) == value;
        }
    }

    record HasItem(Item item, int count) implements DialogueCondition {
        static final MapCodec<HasItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(HasItem::item),
                Codec.intRange(1, 10_000).optionalFieldOf("count", 1).forGetter(HasItem::count)
        ).apply(i, HasItem::new));

        @Override public String type() { return "has_item"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // Passes at or above count; with count 3, holding 5 passes and holding 2 fails.
            return DialogueActions.countItem(player, item) >= count;
        }
    }

    record CanEdit() implements DialogueCondition {
        /**
         * Carries no fields, so the map holds only its "type".
         */
        static final MapCodec<CanEdit> CODEC = MapCodec.unit(new CanEdit());

        @Override public String type() { return "can_edit"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            return NpcPermissions.canEdit(player);
        }
    }

    /** A random roll — can vary between visits. */
    record Chance(float chance) implements DialogueCondition {
        static final MapCodec<Chance> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 1f).fieldOf("chance").forGetter(Chance::chance)
        ).apply(i, Chance::new));

        @Override public String type() { return "chance"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // nextFloat returns values in [0, 1), so chance 0 never passes and chance 1 always
            // does. Each call rolls again, so a reply shown by DialogueManager.show can fail the
            // re-check in choose and be re-shown instead of run.
            return player.getRandom().nextFloat() < chance;
        }
    }

    record IsCompanion(boolean value) implements DialogueCondition {
        static final MapCodec<IsCompanion> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("value", true).forGetter(IsCompanion::value)
        ).apply(i, IsCompanion::new));

        @Override public String type() { return "is_companion"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // value false passes only when the NPC is not this player's companion.
            return npc.isCompanionOf(player) == value;
        }
    }

    /** Whether the player is a member of the given faction. */
    record FactionMember(String faction, boolean value) implements DialogueCondition {
        static final MapCodec<FactionMember> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(FactionMember::faction),
                Codec.BOOL.optionalFieldOf("value", true).forGetter(FactionMember::value)
        ).apply(i, FactionMember::new));

        @Override public String type() { return "faction_member"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // value false passes only for a non-member.
            return PlayerData.get(player).isMember(faction) == value;
        }
    }

    record Reputation(String faction, int min, int max) implements DialogueCondition {
        /**
         * Omitted bounds fall back to the FactionDefinition limits, so a bare faction matches any
         * reputation in that range, and a min above max matches nothing.
         */
        static final MapCodec<Reputation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(Reputation::faction),
                Codec.INT.optionalFieldOf("min", FactionDefinition.MIN_REPUTATION).forGetter(Reputation::min),
                Codec.INT.optionalFieldOf("max", FactionDefinition.MAX_REPUTATION).forGetter(Reputation::max)
        ).apply(i, Reputation::new));

        @Override public String type() { return "reputation"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            int rep = PlayerData.get(player).reputation(faction);
            // Both bounds are inclusive: with min 10 and max 50, reputation 10 and 50 pass and 51
            // fails.
            return rep >= min && rep <= max;
        }
    }

    /** Whether the player could join the given faction right now. */
    record CanJoinFaction(String faction) implements DialogueCondition {
        static final MapCodec<CanJoinFaction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(CanJoinFaction::faction)
        ).apply(i, CanJoinFaction::new));

        @Override public String type() { return "can_join_faction"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // The joining rules live in PlayerFactions.canJoin; this only forwards the faction id.
            return PlayerFactions.canJoin(player, faction);
        }
    }

    /**
     * Where the player stands with a faction, by STANDING TIER NAME rather than a raw
     * rep number — lets one dialogue tree speak about hostile/neutral/friendly/honored by name.
     * A missing bound leaves that side open, so either, both, or neither can be set.
     * An unknown faction or tier name fails the condition.
     */
    record Standing(String faction, Optional<String> atLeast, Optional<String> atMost) implements DialogueCondition {
        static final MapCodec<Standing> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(Standing::faction),
                Codec.STRING.optionalFieldOf("at_least").forGetter(Standing::atLeast),
                Codec.STRING.optionalFieldOf("at_most").forGetter(Standing::atMost)
        ).apply(i, Standing::new));

        @Override public String type() { return "standing"; }

        @Override
        public boolean test(ServerPlayer player, NpcEntity npc) {
            // The faction id is looked up in the loaded content, and an unknown id fails before
            // any tier name is read.
            Optional<FactionDefinition> def = NpcContent.FACTIONS.get(faction);
            if (def.isEmpty()) return false;
            // collapse the whole tier range to its minimum, so comparisons against another
            // tier's own minimum are always consistent
            int playerTierMin = def.get().standingFor(PlayerData.get(player).reputation(faction)).min();
            if (atLeast.isPresent()) {
                // Example with tiers starting at -100, 0 and 50: a player at reputation 30 sits in
                // the tier starting at 0, so at_least naming that tier passes and at_least naming
                // the tier at 50 fails. An unknown tier name fails at once.
                OptionalInt min = def.get().minFor(atLeast.get());
                if (min.isEmpty() || playerTierMin < min.getAsInt()) return false;
            }
            if (atMost.isPresent()) {
                // The named tier's minimum also serves as the upper bound; since the player's
                // value is a tier minimum too, passing means the player's tier is the named one or
                // lower. In the example above, at_most naming the tier at 0 passes and at_most
                // naming the tier at -100 fails.
                OptionalInt max = def.get().minFor(atMost.get());
                if (max.isEmpty() || playerTierMin > max.getAsInt()) return false;
            }
            // Reached when every given bound held, including when neither bound is set.
            return true;
        }
    }
}
