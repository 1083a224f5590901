/*
 * Defines quest rewards as a closed set of records, each decoded by its own map codec and joined
 * by a dispatch codec on the "type" field. When a quest pays out, give applies a reward to a
 * server player. It does so by calling into dialogue, faction, player-data and quest-manager code,
 * or into the server's command dispatcher. Meanwhile describe supplies the completion-screen line.
 * Four kinds (reputation, set_flag, start_quest, command) return no description and so show
 * nothing on that screen.
 */
package com.welsaren.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.dialogue.DialogueActions;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.player.PlayerData;

import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.item.ItemStack;

/**
 * What success pays. Each type is decoded from the quest file by its {@code type} token
 * through {@link #CODEC}.
 */
public sealed interface QuestReward permits QuestReward.Item, QuestReward.Xp, QuestReward.Reputation,
        QuestReward.JoinFaction, QuestReward.SetFlag, QuestReward.StartQuest, QuestReward.Command {

    /**
     * Must equal the record's key in TYPES, since CODEC encodes by looking up this token.
     */
    String type();

    /** Hand it over. */
    void give(ServerPlayer player);

    /** A readable line for the completion screen, or nothing for effects worth no mention. */
    Optional<Component> describe();

    /** An item stack. */
    record Item(ItemStack item) implements QuestReward {

        /**
         * A single item field; the stack codec supplies both item id and count.
         */
        static final MapCodec<Item> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ItemStack.CODEC.fieldOf("item").forGetter(Item::item)
        ).apply(i, Item::new));

        @Override
        public String type() {
            return "item";
        }

        @Override
        public void give(ServerPlayer player) {
            // Passes a copy, so the decoded stack keeps its own count for later payouts and for
            // describe.
            DialogueActions.give(player, item.copy());
        }

        @Override
        public Optional<Component> describe() {
            // Count then name, e.g. a stack of 3 diamonds reads "3× Diamond".
            return Optional.of(Component.literal(item.getCount() + "× ").append(item.getHoverName()));
        }
    }

    /** Experience, in points or levels. */
    record Xp(int amount, boolean levels) implements QuestReward {

        /**
         * The amount is required and limited to 1–1000000; levels defaults to false, meaning raw
         * points.
         */
        static final MapCodec<Xp> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 1_000_000).fieldOf("amount").forGetter(Xp::amount),
                Codec.BOOL.optionalFieldOf("levels", false).forGetter(Xp::levels)
        ).apply(i, Xp::new));

        @Override
        public String type() {
            return "xp";
        }

        @Override
        public void give(ServerPlayer player) {
            // With levels set, amount 5 grants five whole levels rather than five experience
            // points.
            if (levels) {
                player.giveExperienceLevels(amount);
            } else {
                player.giveExperiencePoints(amount);
            }
        }

        @Override
        public Optional<Component> describe() {
            return Optional.of(Component.literal("+" + amount + (levels ? " levels" : " XP"))
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /** Standing with a faction. */
    record Reputation(String faction, int amount) implements QuestReward {

        /**
         * The amount may be negative, within -200..200, so a quest can cost standing as well as
         * grant it.
         */
        static final MapCodec<Reputation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(Reputation::faction),
                Codec.intRange(-200, 200).fieldOf("amount").forGetter(Reputation::amount)
        ).apply(i, Reputation::new));

        @Override
        public String type() {
            return "reputation";
        }

        @Override
        public void give(ServerPlayer player) {
            PlayerFactions.changeReputation(player, faction, amount);
        }

        @Override
        public Optional<Component> describe() {
            return Optional.empty();
        }
    }

    /** Join a faction. */
    record JoinFaction(String faction) implements QuestReward {

        static final MapCodec<JoinFaction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(JoinFaction::faction)
        ).apply(i, JoinFaction::new));

        @Override
        public String type() {
            return "join_faction";
        }

        @Override
        public void give(ServerPlayer player) {
            PlayerFactions.join(player, faction);
        }

        @Override
        public Optional<Component> describe() {
            // The faction's display name comes from PlayerFactions.name and is appended after
            // "Joined ".
            return Optional.of(Component.literal("Joined ").append(PlayerFactions.name(faction)));
        }
    }

    /** Set a player flag. */
    record SetFlag(String flag, boolean value) implements QuestReward {

        /**
         * The value defaults to true, so a reward giving only a flag turns that flag on.
         */
        static final MapCodec<SetFlag> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("flag").forGetter(SetFlag::flag),
                Codec.BOOL.optionalFieldOf("value", true).forGetter(SetFlag::value)
        ).apply(i, SetFlag::new));

        @Override
        public String type() {
            return "set_flag";
        }

        @Override
        public void give(ServerPlayer player) {
            PlayerData.get(player).setFlag(flag, value);
        }

        @Override
        public Optional<Component> describe() {
            return Optional.empty();
        }
    }

    /** Chain to another quest. */
    record StartQuest(String quest) implements QuestReward {

        static final MapCodec<StartQuest> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("quest").forGetter(StartQuest::quest)
        ).apply(i, StartQuest::new));

        @Override
        public String type() {
            return "start_quest";
        }

        @Override
        public void give(ServerPlayer player) {
            // Begins the named quest for this player as the reward is given, chaining one quest
            // into the next.
            QuestManager.start(player, quest, null, true);
        }

        @Override
        public Optional<Component> describe() {
            return Optional.empty();
        }
    }

    /** Run a command as the player with full permissions; {@code {player}} becomes their name. */
    record Command(String command) implements QuestReward {

        static final MapCodec<Command> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("command").forGetter(Command::command)
        ).apply(i, Command::new));

        @Override
        public String type() {
            return "command";
        }

        @Override
        public void give(ServerPlayer player) {
            ServerLevel level = player.level();
            // Starts from the server's own source, then moves it to the player's entity, level and
            // position, so @s and relative coordinates resolve to the player; output is suppressed
            // so nothing is echoed.
            CommandSourceStack source = level.getServer()
                    .createCommandSourceStack()
                    .withEntity(player)
                    .withLevel(level)
                    .withPosition(player.position())
                    .withPermission(PermissionSet.ALL_PERMISSIONS)
                    .withSuppressedOutput();
            // Every "{player}" is replaced by the profile name before running, e.g. "give {player}
            // bread" for a player named p1 becomes "give p1 bread".
            level.getServer().getCommands().performPrefixedCommand(
                    source, command.replace("{player}", player.getGameProfile().name()));
        }

        @Override
        public Optional<Component> describe() {
            return Optional.empty();
        }
    }

    /**
     * Each key must equal the type() of the record its codec decodes, so encoding and decoding
     * choose the same codec.
     */
    Map<String, MapCodec<? extends QuestReward>> TYPES = Map.of(
            "item", Item.CODEC,
            "xp", Xp.CODEC,
            "reputation", Reputation.CODEC,
            "join_faction", JoinFaction.CODEC,
            "set_flag", SetFlag.CODEC,
            "start_quest", StartQuest.CODEC,
            "command", Command.CODEC
    );

    /**
     * Rejects unknown tokens before dispatch and names the known ones in the error message.
     */
    Codec<String> TYPE_CODEC = Codec.STRING.validate(t -> TYPES.containsKey(t)
            ? DataResult.success(t)
            : DataResult.error(() -> "Unknown reward type '" + t + "'. Known: " + TYPES.keySet()));

    /**
     * Reads "type" with TYPE_CODEC, then decodes the rest of the object with the codec found in
     * TYPES.
     */
    Codec<QuestReward> CODEC = TYPE_CODEC.dispatch("type", QuestReward::type, TYPES::get);
}
