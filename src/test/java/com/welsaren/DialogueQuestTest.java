/*
 * Drives dialogue and quests end to end in one shared game: setup writes three NPCs, one dialogue
 * and five quests as JSON and reloads, and before each test the player is reset and every NPC
 * removed. Tests act through console lines (use, press, click, key, wait and /welsaren commands)
 * and check the payload trace in the output alongside server state in QuestManager,
 * DialogueManager and PlayerData and client state in ClientQuests and the open screen. Private
 * screen and HUD fields are read by reflection to see exactly what the server sent. restart
 * replaces the game with a new one on the same directory, so only saved data comes back.
 */
package com.welsaren;

import static com.welsaren.GameTestSupport.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welsaren.client.ClientQuests;
import com.welsaren.client.DialogueScreen;
import com.welsaren.client.QuestHud;
import com.welsaren.client.QuestJournalScreen;
import com.welsaren.client.QuestOfferScreen;
import com.welsaren.client.RewardChoiceScreen;
import com.welsaren.content.NpcContent;
import com.welsaren.dialogue.DialogueActions;
import com.welsaren.dialogue.DialogueManager;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.network.OpenDialoguePayload;
import com.welsaren.network.QuestNoticePayload;
import com.welsaren.player.PlayerData;
import com.welsaren.quest.QuestManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Game;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dialogue and quests in the running game, one test a job: right-click, screens, the payloads they send. */
class DialogueQuestTest {
    /**
     * Not final: restart swaps in a new Game.
     */
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = GameTestSupport.game();
        // talker opens the talk dialogue, greeter only has two greeting pages with a {player}
        // placeholder, and dummy can be hurt, doesn't respawn and belongs to vampire_court, so it
        // can be killed for hunt.
        file("npcs/talker", "{'name':'Talker','dialogue':'talk','behavior':{'flee':false}}");
        file("npcs/greeter", "{'name':'Greeter','greeting':['Hello {player}.','Bye now.'],'behavior':{'flee':false}}");
        file("npcs/dummy", "{'name':'Dummy','factions':['vampire_court'],'greeting':['...'],"
                + "'behavior':{'invulnerable':false,'flee':false,'respawn':false}}");
        // The talk dialogue starts at node a unless the is_companion opener sends it to b. Node
        // a's replies need an emerald or a chance of 0, which never passes; node b's need
        // dawnguard membership or dawnguard reputation of at least 10.
        file("dialogues/talk", "{'start':'a','openers':[{'if':[{'type':'is_companion'}],'goto':'b'}],'nodes':{'a':{'text':"
                + "'A.','replies':[{'text':'has_item','if':[{'type':'has_item','item':'minecraft:emerald'}]},{'text':'chance',"
                + "'if':[{'type':'chance','chance':0}]}]},'b':{'text':'B.','replies':[{'text':'faction_member','if':[{'type':"
                + "'faction_member','faction':'dawnguard'}]},{'text':'reputation','if':[{'type':'reputation','faction':'dawnguard',"
                + "'min':10}]}]}}}");
        // errands runs three stages in order: collect 2 bread; deliver 2 emeralds to talker and
        // talk to greeter; reach a point and finish the custom objective bell.
        file("quests/errands", "{'title':'Errands','giver':'talker','stages':[{'objectives':[{'type':'collect',"
                + "'item':'minecraft:bread','count':2}]},{'objectives':[{'type':'deliver','item':'minecraft:emerald',"
                + "'count':2,'npc':'talker'},{'type':'talk','npc':'greeter'}]},{'objectives':[{'type':'reach',"
                + "'pos':[40.5,64,0.5],'radius':2},{'type':'custom','id':'bell'}]}]}");
        // hunt needs one kill counted by faction and one by NPC template, tracked as separate
        // progress slots.
        file("quests/hunt", "{'title':'Hunt','stages':[{'objectives':[{'type':'kill','faction':'undead'},"
                + "{'type':'kill','npc':'dummy'}]}]}");
        // payday has one reward of each kind plus a choose_one of two item stacks, all given when
        // its custom objective x is completed.
        file("quests/payday", "{'title':'Payday','stages':[{'objectives':[{'type':'custom','id':'x'}]}],'rewards':["
                + "{'type':'item','item':{'id':'minecraft:diamond','count':2}},{'type':'xp','amount':3,'levels':true},"
                + "{'type':'reputation','faction':'dawnguard','amount':15},{'type':'join_faction','faction':'dawnguard'},"
                + "{'type':'set_flag','flag':'paid'},{'type':'start_quest','quest':'bound'},"
                + "{'type':'command','command':'give {player} minecraft:book'}],"
                + "'choose_one':[{'id':'minecraft:iron_sword'},{'id':'minecraft:golden_apple','count':2}]}");
        // bound cannot be abandoned; spare is a plain quest used for tracking, abandoning and
        // completing.
        file("quests/bound", "{'title':'Bound','stages':[{'objectives':[{'type':'custom','id':'stay'}]}],'abandonable':false}");
        file("quests/spare", "{'title':'Spare','stages':[{'objectives':[{'type':'custom','id':'y'}]}]}");
        run("/welsaren reload");
    }

    /** Each test starts with a bare player and no NPC. */
    @BeforeEach
    void clean() {
        reset(dev());
        // Removing every NPC lets spawn take the last match of a template as the one just made.
        run("/welsaren remove @e[type=welsaren:npc]");
    }

    /**
     * Empties the inventory, clears quest tracking, resets every loaded quest and its pending
     * reward, drops every faction, zeroes each known reputation and turns off the flags these
     * tests set.
     */
    static void reset(ServerPlayer player) {
        PlayerData data = PlayerData.get(player);
        player.getInventory().clearContent();
        QuestManager.forgetPlayer(player);
        for (String quest : NpcContent.QUESTS.all().keySet()) {
            QuestManager.reset(player, quest);
            data.setPendingReward(quest, false);
        }
        // Iterates a snapshot, so removing factions doesn't change the collection being walked.
        List.copyOf(data.factions()).forEach(data::removeFaction);
        List.copyOf(data.allReputation().keySet()).forEach(f -> data.setReputation(f, 0));
        for (String flag : List.of("f", "ok", "r", "paid", "kept")) data.setFlag(flag, false);
    }

    /**
     * Runs every line in order, then returns the output gathered across all of them.
     */
    static String run(String... lines) {
        for (String line : lines) game.runNow(line);
        return GameTestSupport.output();
    }

    static ServerPlayer dev() {
        return game.player;
    }

    /**
     * Spawns at y 64 and returns the last overworld NPC of that template, taken to be the one just
     * made.
     */
    static NpcEntity spawn(String template, int x, int z) {
        run("/welsaren spawn " + template + " " + x + " 64 " + z);
        List<NpcEntity> all = game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.templateId().equals(template));
        return all.get(all.size() - 1);
    }

    static Screen screen() {
        return game.minecraft.gui.screen();
    }

    /**
     * Reflective read of a private field; with of null it reads a static field, as done for
     * QuestHud.
     */
    static Object field(Class<?> type, String name, Object of) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** The replies the open dialogue shows, as the server sent them. */
    static List<String> replies() throws Exception {
        // Casts the screen's payload, so it fails if the open screen isn't a DialogueScreen.
        return ((OpenDialoguePayload) field(DialogueScreen.class, "content", screen())).replies().stream().map(Component::getString).toList();
    }

    /** Right-click, then the typing skipped and the page turned (space) up to the replies. */
    static String talk(NpcEntity npc) {
        return run("use " + npc.getStringUUID(), "wait 1", "press 44", "press 44", "press 44");
    }

    /** Reply {@code n} (key 1 to 9), the server's answer shown and typed out. */
    static String pick(int n) {
        // The key code is 29 + n, so reply 1 is press 30 and reply 9 is press 38.
        return run("press " + (29 + n), "wait 1", "press 44");
    }

    /**
     * Spawned at 20, 64, 20, away from the NPCs placed near the origin.
     */
    static LivingEntity mob(EntityType<? extends LivingEntity> type) {
        LivingEntity mob = type.create(game.server.overworld(), EntitySpawnReason.COMMAND);
        mob.snapTo(20, 64, 20, 0, 0);
        game.server.overworld().addFreshEntity(mob);
        return mob;
    }

    /**
     * 1000 damage kills outright; the source is a player attack for a player and a mob attack
     * otherwise, which decides who gets kill credit.
     */
    static void kill(LivingEntity victim, LivingEntity by) {
        var sources = game.server.overworld().damageSources();
        victim.hurtServer(game.server.overworld(), by instanceof ServerPlayer p ? sources.playerAttack(p) : sources.mobAttack(by), 1000f);
    }

    /**
     * Stops the game and builds a new one on the same game directory and loader, then waits for it
     * to settle.
     */
    static void restart() throws IOException {
        game.stop();
        game = new Game(game.gameDir, game.loader, true);
        run("wait 1");
    }

    @Test
    void theExampleGuardTypesItsPagesAndItsRepliesPickHideAndGoOn() throws Exception {
        NpcEntity guard = spawn("example_guard", 3, 0);
        assertTrue(run("use " + guard.getStringUUID(), "wait 1").contains("server -> Dev: welsaren:open_dialogue"));
        DialogueScreen screen = assertInstanceOf(DialogueScreen.class, screen());
        // only the replies whose conditions pass: "How goes the hunt?" needs the quest active
        assertEquals(List.of("I can help with the dead.", "Farewell."), replies());
        assertFalse(run("press 30").contains("dialogue_choice"), "no pick while the first page types out");
        run("press 44", "press 44", "press 44");
        String out = run("click 540 248", "wait 1");
        assertTrue(out.contains("Dev -> server: welsaren:dialogue_choice") && out.contains("welsaren:close_dialogue"), out);
        assertNull(screen());

        // With restless_dead active, the offer reply fails its condition and "How goes the hunt?"
        // passes.
        run("/welsaren quest start Dev restless_dead");
        talk(guard);
        screen = assertInstanceOf(DialogueScreen.class, screen());
        assertEquals(List.of("How goes the hunt?", "Farewell."), replies());
        pick(1);
        assertSame(screen, screen(), "the goto swaps the page on the same screen");
        assertEquals(List.of("Farewell."), replies());
        assertTrue(pick(1).contains("welsaren:close_dialogue"));
        assertNull(screen());
        assertFalse(DialogueManager.isTalking(dev(), guard));
    }

    @Test
    void talkEndsOnEscWalkingAwayOrDeathAndAGreetingAloneIsATalk() {
        NpcEntity greeter = spawn("greeter", -3, 0);
        talk(greeter);
        assertInstanceOf(DialogueScreen.class, screen());
        assertTrue(run("press 44").contains("Dev -> server: welsaren:dialogue_choice"), "the last greeting page closes");
        assertNull(screen());
        assertFalse(DialogueManager.isTalking(dev(), greeter));
        run("use " + greeter.getStringUUID(), "wait 1");
        assertTrue(run("press 41").contains("Dev -> server: welsaren:dialogue_choice"), "Esc sends -1");
        assertFalse(DialogueManager.isTalking(dev(), greeter));

        // Teleporting 12 blocks away mid-talk makes the server close the dialogue within 21 waits.
        run("use " + greeter.getStringUUID(), "/tp @s 12 64 0.5");
        assertTrue(run("wait 21").contains("server -> Dev: welsaren:close_dialogue"));
        assertNull(screen());
        run("/tp @s 0.5 64 0.5");
        NpcEntity dummy = spawn("dummy", 0, -3);
        run("use " + dummy.getStringUUID(), "wait 1");
        assertTrue(DialogueManager.isTalking(dev(), dummy));
        // The NPC's death ends the talk as well.
        run("/kill " + dummy.getStringUUID(), "wait 21");
        assertNull(screen());
        assertFalse(DialogueManager.isTalking(dev(), dummy));
    }

    @Test
    void conditionsDecideWhichRepliesShowAndOpenersWhichNode() throws Exception {
        NpcEntity talker = spawn("talker", 2, 3);
        // With an emerald only has_item shows; chance at 0 never does.
        run("/give Dev minecraft:emerald", "use " + talker.getStringUUID(), "wait 1");
        assertEquals(List.of("has_item"), replies());
        // As a companion the opener sends talker to node b, where reputation 30 passes the minimum
        // of 10 but faction_member fails, because reset left the player in no faction.
        run("press 41", "/welsaren faction reputation Dev dawnguard set 30", "/welsaren companion " + talker.getStringUUID() + " Dev");
        run("use " + talker.getStringUUID(), "wait 1");
        assertEquals(List.of("reputation"), replies());
        run("press 41");
    }

    @SuppressWarnings("unchecked")
    @Test
    void theQuestOfferStartsOnAcceptAndNotOnDeclineOrEsc() throws Exception {
        NpcEntity guard = spawn("example_guard", 3, -3);
        talk(guard);
        // The first reply offers restless_dead and opens a QuestOfferScreen.
        assertTrue(run("press 30", "wait 1").contains("server -> Dev: welsaren:quest_offer"));
        assertInstanceOf(QuestOfferScreen.class, screen());
        // Esc declines: the quest doesn't start and the guard no longer holds the conversation.
        run("press 41");
        assertFalse(QuestManager.isActive(dev(), "restless_dead"));
        assertFalse(QuestManager.holdsConversation(dev(), guard));
        talk(guard);
        run("press 30", "wait 1", "click 150 254");
        assertFalse(QuestManager.isActive(dev(), "restless_dead"));
        talk(guard);
        // Accepting sends quest_action, the quest starts, becomes the tracked quest and the server
        // answers with a quest_notice.
        String out = run("press 30", "wait 1", "click 50 254", "wait 1");
        assertTrue(out.contains("Dev -> server: welsaren:quest_action") && out.contains("welsaren:quest_notice"), out);
        assertNull(screen());
        assertTrue(QuestManager.isActive(dev(), "restless_dead"));
        assertEquals("restless_dead", ClientQuests.tracked().orElseThrow().id());
        // The banner may be on screen or still queued, so the queue and the current banner are
        // searched together.
        List<QuestNoticePayload> banners = new ArrayList<>((Collection<QuestNoticePayload>) field(QuestHud.class, "QUEUE", null));
        banners.add((QuestNoticePayload) field(QuestHud.class, "banner", null));
        assertTrue(banners.stream().anyMatch(n -> n != null && n.kind() == 0 && n.title().getString().equals("The Restless Dead")));
    }

    @Test
    void everyObjectiveKindProgressesThroughTheStages() {
        NpcEntity talker = spawn("talker", 5, 5);
        NpcEntity greeter = spawn("greeter", 5, -5);
        // stageOf reads 2 once the bread is collected and 3 after the second stage.
        run("/welsaren quest start Dev errands", "/give Dev minecraft:bread 2", "wait 21");
        assertEquals(2, QuestManager.stageOf(dev(), "errands"), "collect follows the inventory");
        run("/give Dev minecraft:emerald 3");
        // With 3 emeralds, delivering to talker takes only the 2 owed; talking to greeter finishes
        // that stage's talk objective.
        run("use " + talker.getStringUUID(), "wait 1", "press 41", "use " + greeter.getStringUUID(), "wait 1", "press 41");
        assertEquals(1, DialogueActions.countItem(dev(), Items.EMERALD), "only what is owed is taken");
        assertEquals(3, QuestManager.stageOf(dev(), "errands"));
        // Standing at 40, 64, 1 is within radius 2 of the target, so progress reads 1 for reach
        // and 0 for bell.
        run("/tp @s 40 64 1", "wait 21", "/tp @s 0.5 64 0.5");
        assertEquals(List.of(1, 0), PlayerData.get(dev()).quest("errands").orElseThrow().progress());
        run("/welsaren quest complete Dev errands bell");
        assertTrue(QuestManager.hasCompleted(dev(), "errands"));

        run("/welsaren quest start Dev hunt");
        NpcEntity companion = spawn("example_guard", 20, 22);
        run("/welsaren companion " + companion.getStringUUID() + " Dev");
        // A husk killed by the player's companion counts for the faction kill; then the player
        // kills dummy to finish.
        kill(mob(EntityType.HUSK), companion);
        assertEquals(List.of(1, 0), PlayerData.get(dev()).quest("hunt").orElseThrow().progress(), "the companion's kill");
        kill(spawn("dummy", 20, 18), dev());
        assertTrue(QuestManager.hasCompleted(dev(), "hunt"));
    }

    @Test
    void finishingGivesEveryRewardAndAnUnclaimedChoiceComesBackOnJoin() throws Exception {
        // The quests key opens the journal, so the reward choice has to wait behind it.
        run("/welsaren quest start Dev payday", "key key.welsaren.quests", "wait 1");
        int levels = dev().experienceLevel;
        // Completing gives every fixed reward at once and sends reward_choice for the choose_one
        // list.
        assertTrue(run("/welsaren quest complete Dev payday x").contains("server -> Dev: welsaren:reward_choice"));
        PlayerData data = PlayerData.get(dev());
        assertEquals(List.of(2, 1), List.of(DialogueActions.countItem(dev(), Items.DIAMOND), DialogueActions.countItem(dev(), Items.BOOK)));
        // xp with levels true adds 3 levels, not 3 points.
        assertEquals(levels + 3, dev().experienceLevel);
        assertEquals(15, data.reputation("dawnguard"));
        assertTrue(data.isMember("dawnguard") && data.hasFlag("paid") && QuestManager.isActive(dev(), "bound"));
        run("wait 2");
        assertInstanceOf(QuestJournalScreen.class, screen(), "the choice waits while another screen is open");
        run("press 41", "wait 1");
        assertInstanceOf(RewardChoiceScreen.class, screen());

        // The unclaimed choice is saved and offered again when the player joins the restarted
        // game.
        restart();
        run("wait 1");
        assertInstanceOf(RewardChoiceScreen.class, screen());
        assertTrue(run("click 335 183", "click 320 215").contains("Dev -> server: welsaren:quest_action"));
        assertNull(screen());
        // Two golden apples means the second option was given, after which nothing is pending.
        assertEquals(2, DialogueActions.countItem(dev(), Items.GOLDEN_APPLE));
        assertTrue(PlayerData.get(dev()).pendingRewards().isEmpty());
    }

    @Test
    void theJournalListsTracksUntracksAndAbandonsWithTwoClicks() {
        // Opens the journal with bound and spare both active.
        run("/welsaren quest start Dev bound", "/welsaren quest start Dev spare", "key key.welsaren.quests", "wait 1");
        assertInstanceOf(QuestJournalScreen.class, screen());
        run("click 500 287");
        assertTrue(QuestManager.isActive(dev(), "bound"), "no abandon button on a quest that can't be abandoned");
        // Selects spare before tracking, untracking and abandoning it.
        run("click 180 97");
        assertTrue(run("click 300 287", "wait 1").contains("Dev -> server: welsaren:quest_action"));
        assertEquals("spare", ClientQuests.get().tracked());
        run("click 300 287", "wait 1");
        // An empty string means no quest is tracked.
        assertEquals("", ClientQuests.get().tracked());
        assertFalse(run("click 500 287").contains("quest_action"), "the first click only arms");
        run("click 500 287", "wait 1");
        assertFalse(QuestManager.isActive(dev(), "spare"));
        assertTrue(ClientQuests.find("spare").isEmpty());
        run("key key.welsaren.quests");
        assertNull(screen(), "the quests key closes it again");
    }

    @Test
    void markersReachTheClientAndTheMarkersCommandPrintsThem() {
        NpcEntity talker = spawn("talker", -5, -5);
        NpcEntity greeter = spawn("greeter", -5, 5);
        // Markers reach the client only after a sync, hence the wait.
        run("wait 21");
        assertEquals(1, ClientQuests.marker(talker.getId()), "a quest to give: gold !");
        run("/welsaren quest start Dev errands", "/give Dev minecraft:bread 2", "wait 21");
        assertEquals(2, ClientQuests.marker(talker.getId()), "waiting for the delivery: grey ?");
        assertEquals(3, ClientQuests.marker(greeter.getId()), "to talk to: gold ?");
        String out = run("/welsaren quest markers Dev");
        assertTrue(out.contains("Talker (id " + talker.getId() + "): grey ?")
                && out.contains("Greeter (id " + greeter.getId() + "): gold ?"), out);
    }

    @Test
    void playerDataIsSavedInItsFileAndSurvivesARestart() throws Exception {
        // hunt active, spare completed, a flag set and a zombie killed for hunt's faction
        // objective.
        run("/welsaren quest start Dev hunt", "/welsaren quest start Dev spare", "/welsaren quest complete Dev spare y");
        PlayerData.get(dev()).setFlag("kept", true);
        kill(mob(EntityType.ZOMBIE), dev());
        Path file = GameTestSupport.world().resolve("welsaren/players/" + dev().getStringUUID() + ".json");
        // The per-player file, named by UUID, already holds the flag before any restart.
        assertTrue(Files.readString(file).contains("\"kept\""));
        restart();
        PlayerData data = PlayerData.get(dev());
        // After restart the flag, the completed quest and hunt's progress come back from that
        // file.
        assertTrue(data.hasFlag("kept") && data.completedQuests().containsKey("spare"));
        assertEquals(List.of(1, 0), data.quest("hunt").orElseThrow().progress());
        assertTrue(ClientQuests.find("hunt").isPresent(), "synced on join");
    }
}
