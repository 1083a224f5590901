/*
 * Tests dialogue and quest rules directly, by decoding JSON with the codecs and calling
 * QuestManager, DialogueActions and PlayerData on the test player dev with the NPC mark. start()
 * shares its game with DialogueQuestTest, whose run, spawn and reset helpers this class uses,
 * writes the quest templates and reloads them. reset(dev) runs before every test. parse, decode
 * and error turn single-quoted JSON into codec results, and check and run apply a decoded
 * condition or action to dev and mark.
 */
package com.welsaren;

import static com.welsaren.GameTestSupport.file;
import static com.welsaren.DialogueQuestTest.reset;
import static com.welsaren.DialogueQuestTest.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.welsaren.dialogue.DialogueAction;
import com.welsaren.dialogue.DialogueActions;
import com.welsaren.dialogue.DialogueCondition;
import com.welsaren.dialogue.DialogueTree;
import com.welsaren.entity.NpcEntity;
import com.welsaren.network.QuestActionPayload;
import com.welsaren.player.PlayerData;
import com.welsaren.quest.QuestDefinition;
import com.welsaren.quest.QuestManager;
import com.welsaren.quest.QuestObjective;
import com.welsaren.quest.QuestReward;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under dialogue and quests: decoding, condition checks, action effects, objectives, stages, rewards. */
class QuestRulesTest {
    static ServerPlayer dev;
    static NpcEntity mark;

    @BeforeAll
    static void start() throws Exception {
        // Sets DialogueQuestTest's static game, since that class's helpers are the ones called
        // here.
        DialogueQuestTest.game = GameTestSupport.game();
        dev = DialogueQuestTest.game.player;
        // Mark belongs to vampire_court, which the kill and faction checks below depend on.
        file("npcs/mark", "{'name':'Mark','factions':['vampire_court'],'behavior':{'flee':false}}");
        // The snippet ends with the brace that closes the whole quest object, so each file below
        // supplies only the opening fields. Every quest using it has one stage with a single
        // custom objective "z".
        String stages = "'stages':[{'objectives':[{'type':'custom','id':'z'}]}]}";
        file("quests/once", "{'title':'Once'," + stages);
        file("quests/again", "{'title':'Again','repeatable':true," + stages);
        file("quests/cool", "{'title':'Cool','repeatable':true,'cooldown_minutes':1," + stages);
        file("quests/gated", "{'title':'Gated','giver':'mark','requires':[{'type':'flag','flag':'ok'}]," + stages);
        file("quests/locked", "{'title':'Locked','abandonable':false," + stages);
        // Choice index 0 is the bone and index 1 is the apple.
        file("quests/pick", "{'title':'Pick','choose_one':[{'id':'minecraft:bone'},{'id':'minecraft:apple'}]," + stages);
        // Stage 1 needs 2 bread plus custom "a"; stage 2 needs "b" twice plus "c"; stage 3 needs
        // "d".
        file("quests/steps", "{'title':'Steps','stages':[{'objectives':[{'type':'collect','item':"
                + "'minecraft:bread','count':2},{'type':'custom','id':'a'}]},{'objectives':[{'type':'custom','id':'b','count':2},"
                + "{'type':'custom','id':'c'}]},{'objectives':[{'type':'custom','id':'d'}]}]}");
        DialogueQuestTest.run("/welsaren reload");
        mark = spawn("mark", 3, 3);
    }

    @BeforeEach
    void clean() {
        reset(dev);
    }

    static <T> DataResult<T> parse(Codec<T> codec, String json) {
        // Every single quote is turned into a double quote so the JSON can be written in Java
        // strings without escaping; an apostrophe inside a text value would be changed as well.
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json.replace('\'', '"')));
    }

    static <T> T decode(Codec<T> codec, String json) {
        return parse(codec, json).getOrThrow();
    }

    static String error(Codec<?> codec, String json) {
        // Fails the test with an exception when parsing succeeded, since there is then no error to
        // return.
        return parse(codec, json).error().orElseThrow().message();
    }

    static void check(boolean expected, String condition) {
        // The condition JSON doubles as the failure message, so a failing line names itself.
        assertEquals(expected, decode(DialogueCondition.CODEC, condition).test(dev, mark), condition);
    }

    static void run(String... actions) {
        for (String action : actions) decode(DialogueAction.CODEC, action).run(dev, mark);
    }

    static int count(Item item) {
        return DialogueActions.countItem(dev, item);
    }

    static PlayerData data() {
        return PlayerData.get(dev);
    }

    static List<Integer> progress() {
        // Per-objective counts of the current stage of "steps"; throws if dev has no record of
        // that quest.
        return data().quest("steps").orElseThrow().progress();
    }

    @Test
    void decodingNamesUnknownTypesAndRejectsBadValues() {
        // Each entry of the map must fail to decode: an unknown state, stage 0, a reputation
        // change with no amount, 0 xp, and a stage with no objectives. A tree's error lists every
        // reply pointing at a missing node, joined by "; ".
        assertTrue(error(DialogueCondition.CODEC, "{'type':'moon'}").contains("Known: "));
        assertTrue(error(QuestObjective.CODEC, "{'type':'kill','count':2}").contains("needs \"entity\""));
        Map.of("{'type':'quest','quest':'q','state':'done'}", DialogueCondition.CODEC, "{'type':'quest','quest':'q','stage':0}",
                DialogueCondition.CODEC, "{'type':'change_reputation','faction':'f'}", DialogueAction.CODEC,
                "{'type':'xp','amount':0}", QuestReward.CODEC, "{'title':'t','stages':[{'objectives':[]}]}", QuestDefinition.CODEC)
                .forEach((json, codec) -> assertTrue(parse(codec, json).error().isPresent(), json));
        assertEquals("node 'a' has a reply going to missing node 'x'; node 'a' has a reply going to missing node 'y'",
                error(DialogueTree.CODEC, "{'start':'a','nodes':{'a':{'text':'A','replies':[{'text':'1','goto':'x'},{'text':'2','goto':'y'}]}}}"));
        // Plain text becomes a single page.
        assertEquals(List.of("One"), decode(DialogueTree.CODEC, "{'start':'a','nodes':{'a':{'text':'One'}}}").nodes().get("a").pages());
    }

    @Test
    void conditionsCheckQuestStateAndStage() {
        String once = "{'type':'quest','quest':'once','state':'";
        check(true, once + "not_started'}");
        check(true, once + "can_start'}");
        QuestManager.start(dev, "once", null, false);
        // Stages count from 1, so the first stage of a running quest is stage 1.
        check(true, once + "active','stage':1}");
        check(false, once + "active','stage':2}");
        check(false, once + "not_started'}");
        QuestManager.completeCustom(dev, "once", Optional.empty());
        check(true, once + "completed'}");
        // After completion, "once" can no longer start because it is not repeatable.
        check(false, once + "can_start'}");
        QuestManager.start(dev, "again", null, false);
        QuestManager.completeCustom(dev, "again", Optional.empty());
        QuestManager.start(dev, "again", null, false);
        // Once repeatable "again" has been started a second time, its state reads as active rather
        // than completed.
        check(false, "{'type':'quest','quest':'again','state':'completed'}");
    }

    @Test
    void conditionsCheckFlagsItemsBoundsStandingsAndFactions() {
        // A flag condition expects true unless a value is given, and an absent flag counts as
        // false.
        check(true, "{'type':'flag','flag':'absent','value':false}");
        check(false, "{'type':'flag','flag':'absent'}");
        DialogueActions.give(dev, new ItemStack(Items.EMERALD, 3));
        check(true, "{'type':'has_item','item':'minecraft:emerald','count':3}");
        check(false, "{'type':'has_item','item':'minecraft:emerald','count':4}");
        data().setReputation("dawnguard", 50);
        // Both bounds are inclusive: 50 passes min 10, max 50, and fails max 49.
        check(true, "{'type':'reputation','faction':'dawnguard','min':10,'max':50}");
        check(false, "{'type':'reputation','faction':'dawnguard','max':49}");
        data().setReputation("dawnguard", 45);
        // Reputation 45 is friendly. 'Friendly' with a capital letter matches too, while honored
        // is too high, neutral too low, and an unknown name or faction never matches.
        check(true, "{'type':'standing','faction':'dawnguard','at_least':'friendly','at_most':'Friendly'}");
        for (String bound : List.of("'at_least':'honored'", "'at_most':'neutral'", "'at_least':'nobody'")) {
            check(false, "{'type':'standing','faction':'dawnguard'," + bound + "}");
        }
        check(false, "{'type':'standing','faction':'nowhere'}");
        check(true, "{'type':'can_join_faction','faction':'vampire_court'}");
        // Being in dawnguard blocks joining vampire_court, and a faction already joined cannot be
        // joined again.
        data().addFaction("dawnguard");
        check(false, "{'type':'can_join_faction','faction':'vampire_court'}");
        check(false, "{'type':'can_join_faction','faction':'dawnguard'}");
        data().removeFaction("dawnguard");
        check(false, "{'type':'can_join_faction','faction':'nowhere'}");
        check(true, "{'type':'is_companion','value':false}");
        check(false, "{'type':'chance','chance':0}");
        check(true, "{'type':'chance','chance':1}");
        check(true, "{'type':'can_edit'}");
    }

    @Test
    void everyActionKindHasItsEffect() {
        // Running the same decoded action twice gives 2 emeralds each time; take_item with no
        // count then takes one, which leaves 3.
        DialogueAction emeralds = decode(DialogueAction.CODEC, "{'type':'give_item','item':{'id':'minecraft:emerald','count':2}}");
        emeralds.run(dev, mark);
        emeralds.run(dev, mark);
        run("{'type':'set_flag','flag':'f'}", "{'type':'take_item','item':'minecraft:emerald'}",
                "{'type':'run_command','command':'give {player} minecraft:paper'}", "{'type':'become_companion'}",
                "{'type':'join_faction','faction':'dawnguard'}", "{'type':'change_reputation','faction':'dawnguard','amount':25}",
                "{'type':'start_quest','quest':'locked'}", "{'type':'start_quest','quest':'again'}",
                "{'type':'complete_objective','quest':'again'}", "{'type':'play_animation','animation':'wave'}");
        // Each action is checked by its own effect, such as the flag, companionship, membership,
        // paper given through {player}, reputation 25, the started and completed quests, and
        // mark's animation.
        assertTrue(data().hasFlag("f") && mark.isCompanionOf(dev) && data().isMember("dawnguard"));
        assertEquals(3, count(Items.EMERALD), "each run gives a fresh stack");
        assertEquals(1, count(Items.PAPER));
        assertEquals(25, data().reputation("dawnguard"));
        assertTrue(QuestManager.isActive(dev, "locked") && QuestManager.hasCompleted(dev, "again"));
        assertEquals("wave", mark.currentAnimation());
        GameTestSupport.output();
        // The second batch reverses the first and sends the offer, sound and particle packets,
        // which are found by name in the output.
        run("{'type':'dismiss_companion'}", "{'type':'leave_faction','faction':'dawnguard'}",
                "{'type':'abandon_quest','quest':'locked'}", "{'type':'offer_quest','quest':'once'}",
                "{'type':'play_sound','sound':{'sound':'minecraft:block.bell.use'}}", "{'type':'particles','particle':'minecraft:heart'}");
        String out = GameTestSupport.output();
        assertTrue(out.contains("welsaren:quest_offer") && out.contains("[sound] server -> Dev: minecraft:block.bell.use")
                && out.contains("[particle] server -> Dev: minecraft:heart x6"), out);
        assertTrue(QuestManager.holdsConversation(dev, mark));
        assertFalse(mark.isCompanionOf(dev) || data().isMember("dawnguard"));
        // abandon_quest removes "locked" even though that quest is not abandonable.
        assertFalse(QuestManager.isActive(dev, "locked"), "the action abandons even what the player may not");
    }

    @Test
    void killObjectivesMatchByTemplateThenFactionThenEntity() {
        LivingEntity zombie = EntityType.ZOMBIE.create(dev.level(), EntitySpawnReason.COMMAND);
        LivingEntity spider = EntityType.SPIDER.create(dev.level(), EntitySpawnReason.COMMAND);
        // The zombie matches by id with or without namespace, by the undead tag, and by the undead
        // faction. It does not match a bare "#", an invalid id, an npc filter or vampire_court.
        // Mark matches only the specs naming it or its faction, and the spider matches none.
        for (String spec : List.of("'entity':'zombie'", "'entity':'minecraft:zombie'", "'entity':'#minecraft:undead'", "'faction':'undead'",
                "'entity':'#'", "'entity':'Bad Id'", "'npc':'mark','entity':'zombie'", "'npc':'mark','faction':'undead'",
                "'faction':'vampire_court'")) {
            QuestObjective.Kill kill = (QuestObjective.Kill) decode(QuestObjective.CODEC, "{'type':'kill'," + spec + "}");
            assertEquals(!spec.contains("mark") && !spec.contains("#'") && !spec.contains("Bad") && !spec.contains("vampire"),
                    kill.matches(zombie), spec);
            assertFalse(kill.matches(spider), spec);
            assertEquals(spec.contains("mark") || spec.contains("vampire"), kill.matches(mark), spec);
        }
    }

    @Test
    void progressIsCappedAndStagesAdvanceUntilTheLastFinishes() {
        // Five bread are already held when the quest starts.
        DialogueActions.give(dev, new ItemStack(Items.BREAD, 5));
        QuestManager.start(dev, "steps", null, false);
        assertEquals(List.of(2, 0), progress(), "bread already held counts at once, capped at the count");
        // "c" belongs to stage 2, so while stage 1 runs it changes nothing.
        QuestManager.completeCustom(dev, "steps", Optional.of("c"));
        assertEquals(List.of(2, 0), progress(), "an objective of a later stage does not count yet");
        QuestManager.completeCustom(dev, "steps", Optional.of("a"));
        assertEquals(List.of(0, 0), progress(), "the next stage starts fresh");
        // With no id, every custom objective of the stage advances by one, so b and c both go from
        // 0 to 1. One more "b" then finishes b at 2 of 2 with c already done, which moves the
        // quest to stage 3.
        QuestManager.completeCustom(dev, "steps", Optional.empty());
        assertEquals(List.of(1, 1), progress(), "no id advances every custom objective");
        QuestManager.completeCustom(dev, "steps", Optional.of("b"));
        assertEquals(3, QuestManager.stageOf(dev, "steps"));
        QuestManager.completeCustom(dev, "steps", Optional.of("d"));
        assertTrue(QuestManager.hasCompleted(dev, "steps") && !QuestManager.isActive(dev, "steps"));
    }

    @Test
    void availabilityFollowsRepeatCooldownRequirementsAndAbandonRules() {
        for (String q : List.of("once", "again", "cool")) {
            QuestManager.start(dev, q, null, false);
            QuestManager.completeCustom(dev, q, Optional.empty());
        }
        assertFalse(QuestManager.canStart(dev, "once", null), "not repeatable");
        assertTrue(QuestManager.canStart(dev, "again", null));
        assertFalse(QuestManager.canStart(dev, "cool", null), "cooling down");
        // A completion 61 seconds ago is past the 1-minute cooldown.
        data().markCompleted("cool", System.currentTimeMillis() - 61_000);
        assertTrue(QuestManager.canStart(dev, "cool", null));
        assertTrue(QuestManager.canStart(dev, "gated", null), "no giver: its requirements are not checked");
        assertFalse(QuestManager.canStart(dev, "gated", mark));
        data().setFlag("ok", true);
        assertTrue(QuestManager.canStart(dev, "gated", mark));
        QuestManager.start(dev, "locked", null, false);
        // Even with force set, start refuses a quest that is already running and returns false.
        assertFalse(QuestManager.start(dev, "locked", null, true), "forcing never restarts a running quest");
        // The player's abandon request is ignored for a quest that is not abandonable;
        // abandon(..., true) still removes it.
        QuestManager.handleAction(dev, new QuestActionPayload("locked", QuestActionPayload.ABANDON));
        assertTrue(QuestManager.isActive(dev, "locked"), "not abandonable");
        assertTrue(QuestManager.abandon(dev, "locked", true));
    }

    @Test
    void rewardsAreGivenAndOneChoiceIsClaimedOnce() {
        int levels = dev.experienceLevel;
        int points = dev.totalExperience;
        QuestReward diamonds = decode(QuestReward.CODEC, "{'type':'item','item':{'id':'minecraft:diamond','count':2}}");
        // Giving the same decoded reward twice yields 4 diamonds, so the reward's stack is reused
        // intact.
        diamonds.give(dev);
        diamonds.give(dev);
        // Xp without levels adds 5 points and with levels adds 2 levels. The set_flag pair leaves
        // "r" unset. The command may start with a slash and gets {player} replaced.
        for (String r : List.of("{'type':'xp','amount':5}", "{'type':'xp','amount':2,'levels':true}",
                "{'type':'reputation','faction':'dawnguard','amount':-30}", "{'type':'join_faction','faction':'dawnguard'}",
                "{'type':'set_flag','flag':'r'}", "{'type':'set_flag','flag':'r','value':false}",
                "{'type':'start_quest','quest':'gated'}", "{'type':'command','command':'/give {player} minecraft:book 2'}")) {
            decode(QuestReward.CODEC, r).give(dev);
        }
        assertEquals(4, count(Items.DIAMOND));
        assertEquals(points + 5, dev.totalExperience);
        assertEquals(levels + 2, dev.experienceLevel);
        assertEquals(-30, data().reputation("dawnguard"));
        assertTrue(data().isMember("dawnguard") && !data().hasFlag("r"));
        assertTrue(QuestManager.isActive(dev, "gated"), "a reward starts its quest without the requirements");
        assertEquals(2, count(Items.BOOK));

        QuestManager.start(dev, "pick", null, false);
        // Completing a quest with choose_one leaves it among the pending rewards until a choice is
        // made.
        QuestManager.forceComplete(dev, "pick");
        assertEquals(List.of("pick"), List.copyOf(data().pendingRewards()));
        // Index 2 is out of range and gives nothing; index 1 claims the apple, so the later index
        // 0 gets no bone, which leaves apple 1 and bone 0.
        for (int index : new int[] {2, 1, 0}) {
            QuestManager.handleAction(dev, new QuestActionPayload("pick", QuestActionPayload.CHOOSE_REWARD, index));
        }
        assertEquals(List.of(1, 0), List.of(count(Items.APPLE), count(Items.BONE)), "one pick a completion, in range");
    }
}
