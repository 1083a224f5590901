/*
 * Defines the closed set of actions a dialogue choice can trigger, how each is read from data and
 * how it runs. Decoding reads the "type" string, checks it against TYPES, then hands the rest of
 * the same map to that entry's MapCodec; encoding goes back through each record's type() to pick
 * the key and codec. Each record's run forwards to player data, faction, quest, companion, sound
 * or particle helpers with the choosing player and the speaking NPC. A new action needs a record,
 * a permits entry, a TYPES entry and a type() string equal to its key.
 */
package com.welsaren.dialogue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.data.ParticleSpec;
import com.welsaren.data.SoundSpec;
import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.player.PlayerData;
import com.welsaren.quest.QuestManager;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Something a dialogue node does when it's chosen: hand over an item, set a
 * flag, play a sound, run a command. The set of action types is closed.
 */
public sealed interface DialogueAction
        permits DialogueAction.SetFlag, DialogueAction.GiveItem, DialogueAction.TakeItem,
        DialogueAction.RunCommand, DialogueAction.PlaySound, DialogueAction.BecomeCompanion,
        DialogueAction.DismissCompanion, DialogueAction.JoinFaction, DialogueAction.LeaveFaction,
        DialogueAction.ChangeReputation, DialogueAction.StartQuest, DialogueAction.OfferQuest,
        DialogueAction.CompleteObjective, DialogueAction.AbandonQuest, DialogueAction.PlayAnimation,
        DialogueAction.Particles {

    /**
     * Key-to-codec table used in both directions; each key must equal the type() string of the
     * record its codec builds, or an action could decode under one key but fail to encode.
     * Map.ofEntries throws at class initialisation if a key is repeated.
     */
    Map<String, MapCodec<? extends DialogueAction>> TYPES = Map.ofEntries(
            Map.entry("play_animation", PlayAnimation.CODEC),
            Map.entry("particles", Particles.CODEC),
            Map.entry("start_quest", StartQuest.CODEC),
            Map.entry("offer_quest", OfferQuest.CODEC),
            Map.entry("complete_objective", CompleteObjective.CODEC),
            Map.entry("abandon_quest", AbandonQuest.CODEC),
            Map.entry("set_flag", SetFlag.CODEC),
            Map.entry("give_item", GiveItem.CODEC),
            Map.entry("take_item", TakeItem.CODEC),
            Map.entry("run_command", RunCommand.CODEC),
            Map.entry("play_sound", PlaySound.CODEC),
            Map.entry("become_companion", BecomeCompanion.CODEC),
            Map.entry("dismiss_companion", DismissCompanion.CODEC),
            Map.entry("join_faction", JoinFaction.CODEC),
            Map.entry("leave_faction", LeaveFaction.CODEC),
            Map.entry("change_reputation", ChangeReputation.CODEC)
    );

    /**
     * Rejects an unknown type before dispatch, so a typo such as "give_items" yields an error
     * listing all sixteen known keys rather than reaching TYPES::get with a key it has no entry
     * for.
     */
    Codec<String> TYPE_CODEC = Codec.STRING.validate(t -> TYPES.containsKey(t)
            ? DataResult.success(t)
            : DataResult.error(() -> "Unknown action type '" + t + "'. Known: " + TYPES.keySet()));

    /** Dispatches on the "type" field to the matching action codec. */
    Codec<DialogueAction> CODEC = TYPE_CODEC.dispatch("type", DialogueAction::type, TYPES::get);

    /**
     * Key written to the "type" field on encode; it must match this record's key in TYPES.
     */
    String type();

    /**
     * Performs the action for the player who picked the node, with npc as the speaker whose state
     * some actions change; the void return gives callers no success or failure signal.
     */
    void run(ServerPlayer player, NpcEntity npc);

    /**
     * A named boolean in the player's data; value defaults to true, so
     * {"type":"set_flag","flag":"met"} sets met to true, and "value": false is needed to clear it.
     */
    record SetFlag(String flag, boolean value) implements DialogueAction {
        static final MapCodec<SetFlag> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("flag").forGetter(SetFlag::flag),
                Codec.BOOL.optionalFieldOf("value", true).forGetter(SetFlag::value)
        ).apply(i, SetFlag::new));

        @Override public String type() { return "set_flag"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            PlayerData.get(player).setFlag(flag, value);
        }
    }

    /**
     * Holds a full decoded stack, so its count and any item data come straight from the dialogue
     * file.
     */
    record GiveItem(ItemStack item) implements DialogueAction {
        static final MapCodec<GiveItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ItemStack.CODEC.fieldOf("item").forGetter(GiveItem::item)
        ).apply(i, GiveItem::new));

        @Override public String type() { return "give_item"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            // Passes a copy so the stored stack, reused on every run of this action, is never the
            // instance handed to give.
            DialogueActions.give(player, item.copy());
        }
    }

    record TakeItem(Item item, int count) implements DialogueAction {
        /**
         * The item is looked up by registry name; count defaults to 1 and must lie in 1..10000, so
         * a count of 0 or below fails at load instead of at run time.
         */
        static final MapCodec<TakeItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(TakeItem::item),
                Codec.intRange(1, 10000).optionalFieldOf("count", 1).forGetter(TakeItem::count)
        ).apply(i, TakeItem::new));

        @Override public String type() { return "take_item"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            DialogueActions.take(player, item, count);
        }
    }

    record RunCommand(String command) implements DialogueAction {
        /**
         * Only requires a string; this codec does not check command syntax, so a malformed command
         * is only seen when runCommand is called with both the player and the NPC.
         */
        static final MapCodec<RunCommand> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("command").forGetter(RunCommand::command)
        ).apply(i, RunCommand::new));

        @Override public String type() { return "run_command"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            DialogueActions.runCommand(player, npc, command);
        }
    }

    record PlaySound(SoundSpec sound) implements DialogueAction {
        static final MapCodec<PlaySound> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                SoundSpec.CODEC.fieldOf("sound").forGetter(PlaySound::sound)
        ).apply(i, PlaySound::new));

        @Override public String type() { return "play_sound"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            // Sound comes from the NPC rather than the player, using the volume and pitch carried
            // in the spec.
            npc.playSound(sound.event(), sound.volume(), sound.pitch());
        }
    }

    record BecomeCompanion() implements DialogueAction {
        /**
         * Has no fields; MapCodec.unit turns any object with this type into the same shared
         * instance.
         */
        static final MapCodec<BecomeCompanion> CODEC = MapCodec.unit(new BecomeCompanion());

        @Override public String type() { return "become_companion"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            // Sets the owner to the choosing player's UUID with no check here on whether another
            // player already owns the NPC.
            npc.setOwner(Optional.of(player.getUUID()));
        }
    }

    record DismissCompanion() implements DialogueAction {
        static final MapCodec<DismissCompanion> CODEC = MapCodec.unit(new DismissCompanion());

        @Override public String type() { return "dismiss_companion"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            // Clears ownership only when npc.isCompanionOf(player) holds, so a node reached by a
            // different player leaves the NPC's owner unchanged.
            if (npc.isCompanionOf(player)) npc.setOwner(Optional.empty());
        }
    }

    record JoinFaction(String faction) implements DialogueAction {
        /**
         * The faction name is a plain string and is not checked against known factions at load.
         */
        static final MapCodec<JoinFaction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(JoinFaction::faction)
        ).apply(i, JoinFaction::new));

        @Override public String type() { return "join_faction"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            PlayerFactions.join(player, faction);
        }
    }

    record LeaveFaction(String faction) implements DialogueAction {
        static final MapCodec<LeaveFaction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(LeaveFaction::faction)
        ).apply(i, LeaveFaction::new));

        @Override public String type() { return "leave_faction"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            PlayerFactions.leave(player, faction);
        }
    }

    record ChangeReputation(String faction, int amount) implements DialogueAction {
        /**
         * Unlike the other numeric fields, amount has no default, so omitting it fails at load; it
         * is limited to -200..200 per action, so 250 is rejected.
         */
        static final MapCodec<ChangeReputation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(ChangeReputation::faction),
                Codec.intRange(-200, 200).fieldOf("amount").forGetter(ChangeReputation::amount)
        ).apply(i, ChangeReputation::new));

        @Override public String type() { return "change_reputation"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            PlayerFactions.changeReputation(player, faction, amount);
        }
    }

    record StartQuest(String quest) implements DialogueAction {
        /**
         * Quest ids here and in the other quest actions are plain strings, resolved only when
         * QuestManager runs.
         */
        static final MapCodec<StartQuest> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("quest").forGetter(StartQuest::quest)
        ).apply(i, StartQuest::new));

        @Override public String type() { return "start_quest"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            // Calls start directly with the NPC and false as its final argument, whereas
            // OfferQuest calls offer instead.
            QuestManager.start(player, quest, npc, false);
        }
    }

    record OfferQuest(String quest) implements DialogueAction {
        static final MapCodec<OfferQuest> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("quest").forGetter(OfferQuest::quest)
        ).apply(i, OfferQuest::new));

        @Override public String type() { return "offer_quest"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            QuestManager.offer(player, quest, npc);
        }
    }

    /**
     * Completes an objective of a quest for the player. {@code objective}
     * optionally names which one.
     */
    record CompleteObjective(String quest, Optional<String> objective) implements DialogueAction {
        /**
         * A missing "objective" key decodes to Optional.empty, and that Optional is passed on to
         * completeCustom unchanged.
         */
        static final MapCodec<CompleteObjective> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("quest").forGetter(CompleteObjective::quest),
                Codec.STRING.optionalFieldOf("objective").forGetter(CompleteObjective::objective)
        ).apply(i, CompleteObjective::new));

        @Override public String type() { return "complete_objective"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            QuestManager.completeCustom(player, quest, objective);
        }
    }

    record AbandonQuest(String quest) implements DialogueAction {
        static final MapCodec<AbandonQuest> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("quest").forGetter(AbandonQuest::quest)
        ).apply(i, AbandonQuest::new));

        @Override public String type() { return "abandon_quest"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            // Calls abandon with true as its final argument; the quest id is passed as decoded.
            QuestManager.abandon(player, quest, true);
        }
    }

    record PlayAnimation(String animation) implements DialogueAction {
        /**
         * Any string decodes; the animation name is only interpreted when npc.playAnimation
         * receives it.
         */
        static final MapCodec<PlayAnimation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("animation").forGetter(PlayAnimation::animation)
        ).apply(i, PlayAnimation::new));

        @Override public String type() { return "play_animation"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            npc.playAnimation(animation);
        }
    }

    record Particles(ParticleSpec particle) implements DialogueAction {
        static final MapCodec<Particles> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ParticleSpec.CODEC.fieldOf("particle").forGetter(Particles::particle)
        ).apply(i, Particles::new));

        @Override public String type() { return "particles"; }
        @Override public void run(ServerPlayer player, NpcEntity npc) {
            // Spawns in the player's level at the NPC, so the spec's own position and count
            // handling apply relative to the speaker.
            particle.spawn(player.level(), npc);
        }
    }
}
