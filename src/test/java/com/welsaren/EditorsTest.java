/*
 * Drives the mod's editor screens end to end in one shared game. Each step is a typed input line
 * run on the client and then a tick. Results are checked through the open screen, pixels of a
 * rendered frame, the JSON files the server wrote under the world's welsaren folder, and the live
 * NPC entities. All the static helpers read the one game field. reset sets that field before each
 * test, with no screen open, the player at a fixed spot facing yaw 0, and the captured output
 * drained. Most tests write a template, spawn an NPC from it, open its editor, then save and read
 * the file back.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.client.ClientContent;
import com.welsaren.client.DialogueGraphScreen;
import com.welsaren.client.FactionEditorScreen;
import com.welsaren.client.LibraryScreen;
import com.welsaren.client.NpcEditorScreen;
import com.welsaren.client.QuestBuilderScreen;
import com.welsaren.content.NpcContent;
import com.welsaren.content.SkinLibrary;
import com.welsaren.data.Emote;
import com.welsaren.editor.ContentEditing;
import com.welsaren.editor.NpcEditing;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.DialoguePayloads;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Game;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editors, used the way a player uses them: the editor opened from the server's payload, the
 * typed input lines given to the screen, and what the server wrote once their payloads arrived.
 * Coordinates are GUI pixels of the 640x360 screen (tab i of the NPC editor at y 80 + 16i, field
 * row i at y 83 + 18i, its control at x 370, Save… at 470 302, "All …" at 300 302, "Only this
 * NPC" at 440 302).
 */
class EditorsTest {
    /**
     * Replaced by reset before each test; every helper reads it, so the helpers work only after
     * that setup has run.
     */
    private static Game game;

    @BeforeEach
    void reset() throws IOException {
        game = GameTestSupport.game();
        game.minecraft.gui.setScreen(null);
        // Puts the player on the origin column looking level along yaw 0, which the look-at test
        // relies on to face an NPC spawned at z 5.
        game.player.snapTo(0.5, 64, 0.5, 0, 0);
        // Drains the output collected so far, so the first run in a test returns only that test's
        // own output.
        GameTestSupport.output();
    }

    /** Runs the lines, each followed by a tick that delivers the payloads it caused. */
    private static String run(String... lines) {
        for (String line : lines) {
            game.runNow(line);
            // The tick after each line lets the payloads that line caused arrive before the next
            // line runs, so later lines see their effects.
            game.tick();
        }
        // Returns everything captured since the last drain, which covers all the lines of this
        // call.
        return GameTestSupport.output();
    }

    /** Clicks a text box, empties it and types {@code text}. */
    private static void retype(int x, int y, String text) {
        run("click " + x + " " + y, "press 77");
        // These presses go through runNow without ticks, so anything they cause is delivered only
        // by the tick after the following type line.
        for (int i = 0; i < 40; i++) game.runNow("press 42");
        run("type " + text);
    }

    private static Screen screen() {
        return game.minecraft.gui.screen();
    }

    private static void template(String id, String json) throws IOException {
        // Writes the template straight into the NPC content store, so each test starts from JSON
        // it chose rather than from editor input.
        NpcContent.NPCS.saveRaw(id, json(json));
    }

    private static NpcEntity spawn(String template, double x, double z) {
        // The NPC is found by template and a squared distance under 1 from the spawn point; get(0)
        // throws if nothing spawned there, and the position tells apart several NPCs of one
        // template.
        run("/welsaren spawn " + template + " " + x + " 64 " + z);
        return game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.instance() != null
                && n.instance().template().equals(template) && n.distanceToSqr(x, 64, z) < 1).get(0);
    }

    private static NpcEditorScreen edit(NpcEntity npc) {
        // The command output becomes the failure message, so a test that gets no editor shows what
        // the server answered.
        String out = run("/welsaren edit " + npc.getUUID());
        return assertInstanceOf(NpcEditorScreen.class, screen(), out);
    }

    private static void tab(int i) {
        run("click 120 " + (80 + 16 * i));
    }

    private static String saveAll() {
        // The first click opens the save choice, the second only arms "All …" and the third sends
        // the save, the same arm-then-confirm pattern the save test checks for "Only this NPC".
        return run("click 470 302", "click 300 302", "click 300 302");
    }

    private static JsonObject file(String folder, String id) throws IOException {
        // Reads the file from disk, so the assertions see what the server wrote and not the
        // client's copy.
        return json(Files.readString(GameTestSupport.world().resolve("welsaren/" + folder + "/" + id + ".json")))
                .getAsJsonObject();
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    /** Whether the frame shows this colour anywhere in the GUI rectangle. */
    private static boolean shows(int rgb, int x0, int y0, int x1, int y1) {
        BufferedImage frame = game.minecraft.renderFrame();
        // s is frame pixels per GUI pixel, from integer division by 640. A 1280-wide frame gives
        // 2, so the status rectangle 90..440 by 296..309 is scanned as 180..880 by 592..618. A
        // frame narrower than 640 gives 0, the scan covers nothing and the result is false.
        int s = frame.getWidth() / 640;
        for (int y = y0 * s; y < y1 * s; y++) {
            // Alpha is masked off, so rgb must be given as plain 0xRRGGBB.
            for (int x = x0 * s; x < x1 * s; x++) if ((frame.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
        }
        return false;
    }

    @Test
    void editorOpensOnTheNpcLookedAtNamedOrSneakUsed() {
        // Spawned at z 5 straight ahead of the pose reset sets, so the bare edit command finds it
        // as the NPC looked at.
        NpcEntity npc = spawn("example_guard", 0.5, 5);
        game.player.snapTo(0.5, 64, 0.5, 0, 0);
        assertTrue(run("/welsaren edit").contains("welsaren:open_editor"));
        assertInstanceOf(NpcEditorScreen.class, screen());
        // This key closes the editor, as the null screen after it shows; the test closes between
        // each way of opening.
        run("press 41");
        assertNull(screen());
        assertTrue(run("use sneak " + npc.getUUID()).contains("[screen] NpcEditorScreen"));
        run("press 41");
        edit(npc);
        run("press 41");
        // Pitch -90 turns the view straight up, away from the NPC, so the bare command refuses and
        // opens nothing.
        game.player.snapTo(0.5, 64, 0.5, 0, -90);
        assertTrue(run("/welsaren edit").contains("Look at an NPC"));
        assertNull(screen());
        // Removes the NPC so it does not stay in the shared world for later tests.
        run("/welsaren remove " + npc.getUUID());
    }

    @Test
    void lookStatsAndBehaviourFieldsWriteTheirJson() throws IOException {
        template("ed_kinds", "{\"name\":\"Kinds\"}");
        NpcEntity npc = spawn("ed_kinds", 12, 0.5);
        edit(npc);
        // Field rows step by 18 from 83: 83 is the name, 101 the name colour, and 227 the ninth
        // row, which is read back as scale.
        retype(350, 83, "Brave Sentry");
        retype(350, 101, "#12AB");
        // Four hex digits leave the colour field invalid; the six-digit value typed next replaces
        // it before the real save.
        assertFalse(saveAll().contains("save_npc"), "a red field blocks Save");
        retype(350, 101, "#3366FF");
        run("click 370 119", "click 370 209");
        // Typing 9 and then 1.5 into the same row checks that retype replaces the text: only 1.5
        // reaches the file.
        retype(350, 227, "9");
        retype(350, 227, "1.5");
        // The short name typed on the fourth row is stored with its namespace, as
        // minecraft:zombie.
        run("click 370 137", "type zombie", "click 250 100");
        tab(1);
        retype(350, 83, "30");
        tab(2);
        run("click 370 83");
        assertTrue(saveAll().contains("save_npc"));
        // The tab 1 value typed as 30 is stored as the number 30.0, and the one click on tab 2
        // shows up as ai_template guard. The toggles clicked at y 119 and 209 show up as show_name
        // false and arms wide.
        assertEquals(json("""
                {"name":"Brave Sentry","appearance":{"name_color":"#3366FF","show_name":false,"arms":"wide",
                 "scale":1.5,"model":"minecraft:zombie"},"stats":{"health":30.0},"ai_template":"guard"}"""),
                file("npcs", "ed_kinds"));
        // The rename also reaches the live entity's custom name once the save is handled.
        assertEquals("Brave Sentry", npc.getCustomName().getString());
    }

    @Test
    void gearInventoryPickersLinesAndADroppedSkinWriteTheirJson() throws IOException {
        // The template's off-hand shield and four bread are both absent from the saved file, so
        // the edited lists replace what the template held rather than adding to it.
        template("ed_gear", """
                {"name":"Gear","equipment":{"off_hand":{"id":"minecraft:shield"}},
                 "inventory":[{"id":"minecraft:bread","count":4}]}""");
        edit(spawn("ed_gear", 15, 0.5));
        tab(4);
        run("click 370 83", "type diamond_sword", "click 220 125", "click 370 101 1");
        tab(5);
        // One plain scroll and one shift scroll on the emerald stack together take its count to
        // the 10 asserted below.
        run("click 202 86", "type emerald", "click 220 125", "scroll 202 86 1", "scroll 202 86 1 shift", "click 184 86 1");
        tab(7);
        run("click 370 83", "type villager.ambient", "click 200 50");
        run("click 370 209", "click 300 66", "click 200 66", "type Fresh bread at dawn.", "click 170 311");
        tab(8);
        run("click 370 83", "click 200 50", "click 370 101", "click 200 50", "click 200 62", "click 160 324");
        run("click 370 155", "type flame", "click 200 50");
        // A blank 64x64 ARGB PNG dropped on the window is sent as a skin; the wait gives the
        // skin_library payload time to go out before the output is checked.
        Path png = Files.createTempDirectory("skins").resolve("ed_skin.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        assertTrue(run("drop " + png, "wait 1").contains("welsaren:skin_library"));
        saveAll();
        JsonObject saved = file("npcs", "ed_gear");
        assertEquals(json("{\"main_hand\":{\"id\":\"minecraft:diamond_sword\"}}"), saved.get("equipment"));
        assertEquals(json("[{\"id\":\"minecraft:emerald\",\"count\":10}]"), saved.get("inventory"));
        assertEquals(json("{\"ambient\":\"minecraft:entity.villager.ambient\"}"), saved.get("sounds"));
        assertEquals(json("{\"idle\":[\"Fresh bread at dawn.\"]}"), saved.get("speech"));
        // The pose and emotes expected are read from Emote's lists, so they follow whichever
        // entries come first there; this test types neither the aura count 1 nor the interval 10.
        assertEquals(json("{\"idle_pose\":\"" + Emote.poses().get(0).id() + "\",\"idle_emotes\":[\""
                + Emote.oneShots().get(0).id() + "\",\"" + Emote.oneShots().get(1).id()
                + "\"],\"aura\":{\"particle\":\"minecraft:flame\",\"count\":1,\"interval\":10}}"), saved.get("effects"));
        // skin_file holds the library name the drop produced, and SkinLibrary.read has to find it.
        String skin = saved.getAsJsonObject("appearance").get("skin_file").getAsString();
        assertTrue(SkinLibrary.read(skin).isPresent(), skin);
    }

    @Test
    void storedValuesTheRowsCannotShowAreDrawnAndKept() throws IOException {
        JsonArray idle = new JsonArray();
        // Thirteen idle lines, more than the speech rows show at once, next to a name colour given
        // as a word rather than a hex code.
        for (int i = 1; i <= 13; i++) idle.add("Line " + i);
        template("ed_stored", "{\"name\":\"Stored\",\"appearance\":{\"name_color\":\"gold\"},\"speech\":{\"idle\":" + idle + "}}");
        edit(spawn("ed_stored", 66, 0.5));
        tab(7);
        // Opening and confirming the speech list without changes must still write all 13 lines
        // back, in order.
        run("click 370 209", "click 170 311");
        saveAll();
        assertEquals(idle, file("npcs", "ed_stored").getAsJsonObject("speech").get("idle"));
    }

    @Test
    void locationFactionAndLibraryTabs() throws IOException {
        template("ed_where", "{\"name\":\"Where\"}");
        NpcEntity npc = spawn("ed_where", 18, 20);
        edit(npc);
        tab(11);
        run("click 240 175");
        retype(350, 83, "15");
        run("click 370 175");
        tab(6);
        // A faction's row is at 101 + 18 times its index in the client's faction list. If undead
        // were missing, indexOf would give -1 and the click would land on y 83 instead.
        int undead = ClientContent.factions().stream().map(ContentPayloads.Entry::id).toList().indexOf("undead");
        run("click 250 " + (101 + 18 * undead));
        tab(12);
        // This button opens the library screen; the close key comes back before saving.
        run("click 300 170");
        assertInstanceOf(LibraryScreen.class, screen());
        run("press 41");
        saveAll();
        assertEquals(json("[\"undead\"]"), file("npcs", "ed_where").get("factions"));
        assertEquals(15, npc.instance().home().x);
        assertEquals(0.5, npc.instance().home().z);
        assertEquals(90, npc.instance().yaw());
    }

    @Test
    void aiRulesAreAddedChangedReorderedDeletedAndSaved() throws IOException {
        template("ed_rules", "{\"name\":\"Rules\"}");
        edit(spawn("ed_rules", 21, 0.5));
        tab(3);
        run("click 300 85", "click 300 125");
        retype(310, 84, "12");
        // "Hello | Hi" is split on the bar into the two-item text array saved for the say rule.
        run("click 410 85", "click 400 99", "type Hello | Hi", "click 260 103", "click 515 103", "type 30");
        run("click 250 125 1", "click 250 125 1", "click 310 125");
        run("click 410 125", "click 410 125", "click 410 125", "click 410 125");
        run("click 400 139", "type bread", "click 220 125");
        run("click 300 165", "click 540 165");
        // Dragging the rule at y 125 up to y 78 puts it above the first, which is why the weather
        // rule comes first in the saved array.
        run("drag 180 125 180 78");
        saveAll();
        assertEquals(json("""
                [{"when":"weather_is","value":"thunder","then":"use_item","item":"minecraft:bread"},
                 {"when":"player_near","value":12,"then":"say","text":["Hello","Hi"],
                  "if":[{"type":"target_relation","relation":"allied"}],"cooldown":30}]"""),
                file("npcs", "ed_rules").get("ai_rules"));
    }

    @Test
    void saveForksOnlyThisNpcOrWritesInPlaceForAllAndShowsARefusal() throws IOException {
        template("ed_save", "{\"name\":\"Saver\"}");
        // Three NPCs share one template, spawned 3 blocks apart, so spawn tells them apart by
        // position.
        NpcEntity a = spawn("ed_save", 30, 0.5), b = spawn("ed_save", 33, 0.5), c = spawn("ed_save", 36, 0.5);
        NpcEditorScreen editor = edit(a);
        retype(350, 83, "Lone");
        assertFalse(run("click 470 302", "click 440 302").contains("save_npc"), "one click only arms");
        assertTrue(run("click 440 302").contains("save_npc"));
        assertSame(editor, screen(), "reloaded in place");
        // "Only this NPC" forks the template to the first free id, ed_save_2, moves this NPC onto
        // it and leaves ed_save as it was.
        assertEquals("ed_save_2", a.instance().template());
        assertEquals("Lone", file("npcs", "ed_save_2").get("name").getAsString());
        assertEquals("Saver", file("npcs", "ed_save").get("name").getAsString());
        retype(350, 83, "Loner");
        // A second fork, made from ed_save_2, takes ed_save_3, the next free number on the base
        // id.
        run("click 470 302", "click 440 302", "click 440 302");
        assertEquals("ed_save_3", a.instance().template());

        edit(b);
        retype(350, 83, "Gate");
        // The green colour is absent before saving and present after it, so it comes from this
        // save's verdict.
        assertFalse(shows(0x7FD36A, 90, 296, 440, 309));
        saveAll();
        assertTrue(shows(0x7FD36A, 90, 296, 440, 309), "the verdict on the status line");
        assertEquals("Gate", file("npcs", "ed_save").get("name").getAsString());
        // c was never edited, yet its name follows, because "All …" writes the shared template in
        // place.
        assertEquals("Gate", c.getCustomName().getString());
        assertEquals("ed_save", b.instance().template());

        edit(c);
        // Removing c while its editor stays open makes the later save fail: the red refusal shows
        // and the template keeps Gate.
        run("/welsaren remove " + c.getUUID());
        retype(350, 83, "Ghost");
        saveAll();
        assertTrue(shows(0xE04848, 90, 296, 440, 309), "the refusal on the status line");
        assertEquals("Gate", file("npcs", "ed_save").get("name").getAsString());
    }

    @Test
    void conversationBoardBuildsTheTreeAndSavesItForThisNpcOnly() throws IOException {
        // The template has greeting lines but no dialogue file; the board builds the greet node's
        // text from those lines.
        template("ed_talk", "{\"name\":\"Talker\",\"greeting\":[\"Morning!\",\"Fresh loaves today.\"]}");
        NpcEntity npc = spawn("ed_talk", 45, 0.5);
        NpcEntity other = spawn("ed_talk", 48, 0.5);
        edit(npc);
        tab(9);
        run("click 300 135");
        DialogueGraphScreen graph = assertInstanceOf(DialogueGraphScreen.class, screen());
        run("click 150 12", "click 100 60", "click 470 176", "click 470 176");
        run("click 500 196", "click 600 214", "click 500 70", "click 470 86", "type bread", "click 220 125");
        run("click 450 36", "click 540 214", "click 500 70", "click 470 86", "type met", "press 41");
        run("drag 180 107 300 250");
        run("click 180 107 1", "click 320 250", "click 585 52", "click 585 52");
        run("click 300 70");
        retype(500, 32, "bakery");
        run("click 620 33", "click 470 52");
        // Same arm-then-confirm pattern as the NPC save: one click opens the choice, and two on
        // the next button send save_dialogue.
        assertTrue(run("click 567 12", "click 530 12", "click 530 12").contains("save_dialogue"));
        assertEquals(json("""
                {"start":"bakery","nodes":{
                 "greet":{"text":["Morning!","Fresh loaves today."],"replies":[{"text":"Farewell.","goto":"bakery"},
                  {"text":"…","actions":[{"type":"give_item","item":{"id":"minecraft:bread"}}],"if":[{"type":"flag","value":true,"flag":"met"}]}],
                  "pos":[0,0]},
                 "bakery":{"text":["…"],"replies":[],"pos":[197,10]}}}"""), file("dialogues", "ed_talk"));
        // The dialogue file is named after the template, while only this NPC moves to the fork
        // ed_talk_2, which points at it.
        assertEquals("ed_talk_2", npc.instance().template());
        assertEquals("ed_talk", file("npcs", "ed_talk_2").get("dialogue").getAsString());
        assertFalse(file("npcs", "ed_talk").has("dialogue"), "the other NPC keeps its template");
        assertEquals("ed_talk", other.instance().template());

        // A change made after the save leaves the board unsaved, so the first close keeps it and
        // the second goes back to the NPC editor.
        run("click 150 12", "press 41");
        assertSame(graph, screen(), "unsaved changes ask first");
        run("press 41");
        assertInstanceOf(NpcEditorScreen.class, screen());
    }

    @Test
    void aReplysLongConditionListScrollsIntoReach() throws IOException {
        // Eight copies of the same flag condition make the reply's list longer than its panel.
        NpcContent.DIALOGUES.saveRaw("ed_conds", json("{\"start\":\"greet\",\"nodes\":{\"greet\":{\"text\":[\"Hi\"],"
                + "\"replies\":[{\"text\":\"Bye\",\"if\":[" + String.join(",", Collections.nCopies(8,
                "{\"type\":\"flag\",\"flag\":\"f\",\"value\":true}")) + "]}],\"pos\":[0,0]}}}"));
        template("ed_conds", "{\"name\":\"Talker\",\"dialogue\":\"ed_conds\"}");
        edit(spawn("ed_conds", 69, 0.5));
        tab(9);
        run("click 300 135", "click 100 60", "click 547 159");
        // Six scroll steps bring the lower rows into reach; the click after them removes one
        // condition, leaving the 7 counted below.
        for (int i = 0; i < 6; i++) run("scroll 530 200 -1");
        run("click 626 256", "click 567 12", "click 530 12", "click 530 12");
        // The save forks, so the result is read from ed_conds_2.
        assertEquals(7, file("dialogues", "ed_conds_2").getAsJsonObject("nodes").getAsJsonObject("greet")
                .getAsJsonArray("replies").get(0).getAsJsonObject().getAsJsonArray("if").size());
    }

    @Test
    void questBuilderCreatesAQuestAndEditsIt() throws IOException {
        template("ed_quest", "{\"name\":\"Quester\"}");
        edit(spawn("ed_quest", 51, 0.5));
        tab(10);
        run("click 240 100");
        assertInstanceOf(QuestBuilderScreen.class, screen());
        // The quest's file id, bread_run, comes from the title typed here.
        retype(400, 40, "Bread Run");
        run("click 400 60", "type Fetch bread.", "click 400 98");
        retype(300, 118, "30");
        run("click 80 58", "click 400 52", "click 250 72", "type restless", "click 200 50", "click 500 72 1");
        run("click 80 80", "click 400 90", "click 250 108", "type zombie", "click 200 50");
        retype(330, 108, "3");
        run("click 80 98", "click 400 88", "click 250 108", "type Quester", "click 200 50");
        run("click 80 140", "click 400 52", "click 300 72", "type bread", "click 220 125");
        run("click 400 95", "click 400 98");
        retype(300, 114, "50");
        run("click 80 158", "click 172 62", "type emerald", "click 220 125", "scroll 172 62 1", "scroll 172 62 1");
        assertTrue(run("click 546 12").contains("save_content"));
        assertEquals(json("""
                {"title":"Bread Run","description":"Fetch bread.","giver":"ed_quest",
                 "stages":[{"text":"","objectives":[{"type":"kill","entity":"minecraft:zombie","count":3}]},
                  {"objectives":[{"type":"talk","npc":"ed_quest"}]}],
                 "rewards":[{"type":"item","item":{"id":"minecraft:bread"}},{"type":"xp","levels":false,"amount":50}],
                 "requires":[{"type":"quest","state":"can_start","quest":"restless_dead"}],
                 "choose_one":[{"id":"minecraft:emerald","count":3}],"repeatable":true,"cooldown_minutes":30}"""),
                file("quests", "bread_run"));
        // The saved quest is also loaded into the server's quest content, not only written to
        // disk.
        assertTrue(NpcContent.QUESTS.get("bread_run").isPresent());

        run("click 615 12", "click 300 98");
        assertInstanceOf(QuestBuilderScreen.class, screen());
        // The command carries two spaces, so the typed text is " II" and the title becomes "Bread
        // Run II"; this save keeps the id bread_run.
        run("click 400 40", "type  II", "click 570 12");
        assertEquals("Bread Run II", NpcContent.QUESTS.get("bread_run").get().title());
    }

    @Test
    void factionEditorCreatesAFactionTheNpcJoinsAndEditsIt() throws IOException {
        template("ed_fac", "{\"name\":\"Miller\"}");
        edit(spawn("ed_fac", 54, 0.5));
        tab(6);
        List<String> ids = ClientContent.factions().stream().map(ContentPayloads.Entry::id).toList();
        // The create button sits one row below the list, which shows at most 8 factions. With 3
        // factions it is at 84 + 18 × 4 = 156; with 12 it stays at 84 + 18 × 9 = 246.
        run("click 300 " + (84 + 18 * (Math.min(ids.size(), 8) + 1)));
        assertInstanceOf(FactionEditorScreen.class, screen());
        retype(250, 83, "Millers Union");
        // Typed in lowercase, the colour is saved in uppercase as #AA5500.
        retype(250, 101, "#aa5500");
        run("click 250 118", "click 250 136");
        retype(250, 154, "-20");
        retype(250, 172, "40");
        run("click 250 190", "click 200 50", "click 200 62", "click 160 324");
        // These buttons sit at 97 + 18 times each faction's index. The right-clicked undead row
        // ends up hostile, and the vampire_court click ends up in excludes.
        run("click 450 " + (97 + 18 * ids.indexOf("undead")) + " 1", "click 520 " + (97 + 18 * ids.indexOf("vampire_court")));
        run("click 477 302");
        assertInstanceOf(FactionEditorScreen.class, screen(), "the standings sent after a faction save leave the editor up");
        JsonObject saved = file("factions", "millers_union");
        // entity_types is removed and compared as a set, so its order does not matter; removing it
        // also drops it from saved before the whole-object compare.
        assertEquals(Set.of("minecraft:husk", "minecraft:pillager"),
                Set.copyOf(saved.remove("entity_types").getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
        assertEquals(json("""
                {"name":"Millers Union","color":"#AA5500","relations":{"undead":"hostile"},"hidden":true,
                 "default_player_relation":"allied","hostile_below":-20,"allied_above":40,
                 "excludes":["vampire_court"]}"""), saved);
        retype(250, 83, "Millers Guild");
        // The rename keeps the id millers_union, the new name reaches the loaded faction, and the
        // editor closes back to the NPC editor.
        run("click 483 302", "click 528 302");
        assertEquals("Millers Guild", NpcContent.FACTIONS.get("millers_union").get().name());
        assertInstanceOf(NpcEditorScreen.class, screen());
        // Saving the NPC then writes its membership of the faction the editor just created.
        saveAll();
        assertEquals(json("[\"millers_union\"]"), file("npcs", "ed_fac").get("factions"));
    }

    @Test
    void helpShowsHoverTipsAndClickedCardsFromTheLangFile() throws IOException {
        template("ed_help", "{\"name\":\"Helper\"}");
        edit(spawn("ed_help", 57, 0.5));
        // The hover tip appears only after the pointer rests. It is absent right after the click
        // and present after a 400 ms wall-clock sleep, checked on a single pixel.
        run("click 200 134");
        assertFalse(shows(0xD4AF37, 210, 144, 211, 145));
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(shows(0xD4AF37, 210, 144, 211, 145), "the hover tip");
        // The first click turns on the help mode the test name refers to, so the row click that
        // follows shows a card instead of editing.
        run("click 540 57", "click 370 119");
        assertTrue(shows(0xFFE08A, 175, 131, 176, 132), "the card under the clicked row");
        run("press 41", "press 41", "click 370 119", "press 41");
        assertInstanceOf(NpcEditorScreen.class, screen(), "out of help mode the click edits, so Esc asks first");
        run("press 41");
        assertNull(screen());
    }

    @Test
    void contentSavesRefuseBadDataAndCreateUnderAFreeId() throws IOException {
        // Snapshot of the undead file as text, compared after the refused saves to show none of
        // them changed it.
        String undead = file("factions", "undead").toString();
        // The final true asks for a new entry. The name "Dawnguard!" becomes an id, dawnguard is
        // already taken, so it lands under dawnguard_2.
        ContentEditing.save(game.player, new ContentPayloads.Save("faction", "Dawnguard!", "{\"name\":\"Dawn\"}", true));
        assertEquals("Dawn", file("factions", "dawnguard_2").get("name").getAsString());
        // Malformed JSON and an array instead of an object are both refused for an existing
        // faction.
        ContentEditing.save(game.player, new ContentPayloads.Save("faction", "undead", "{broken", false));
        ContentEditing.save(game.player, new ContentPayloads.Save("faction", "undead", "[]", false));
        // With false, the save does not create ghosts, an id that does not exist.
        ContentEditing.save(game.player, new ContentPayloads.Save("faction", "ghosts", "{\"name\":\"G\"}", false));
        // Creating an npc entry through this path is refused as well.
        ContentEditing.save(game.player, new ContentPayloads.Save("npc", "ed_npc", "{\"name\":\"N\"}", true));
        assertEquals(undead, file("factions", "undead").toString());
        assertFalse(NpcContent.FACTIONS.get("ghosts").isPresent());
        assertFalse(NpcContent.NPCS.get("ed_npc").isPresent());
    }

    @Test
    void aSharedConversationIsWrittenInPlaceOrForkedForOneNpc() throws IOException {
        NpcContent.DIALOGUES.saveRaw("ed_chat_talk", json("{\"start\":\"a\",\"nodes\":{\"a\":{\"text\":\"One\"}}}"));
        template("ed_chat", "{\"name\":\"Chat\",\"dialogue\":\"ed_chat_talk\"}");
        NpcEntity a = spawn("ed_chat", 60, 0.5), b = spawn("ed_chat", 63, 0.5);
        String two = "{\"start\":\"a\",\"nodes\":{\"a\":{\"text\":\"Two\"}}}";
        // The final 0 writes the shared file in place and keeps the NPC's template. The 1 below
        // forks to ed_chat_talk_2 and moves only this NPC onto a new template that names it, so b
        // keeps ed_chat.
        NpcEditing.saveDialogue(game.player, new DialoguePayloads.Save(a.getId(), "ed_chat_talk", two, 0));
        assertEquals(json(two), file("dialogues", "ed_chat_talk"));
        assertEquals("ed_chat", a.instance().template());
        String three = "{\"start\":\"a\",\"nodes\":{\"a\":{\"text\":\"Three\"}}}";
        NpcEditing.saveDialogue(game.player, new DialoguePayloads.Save(a.getId(), "ed_chat_talk", three, 1));
        assertEquals(json(three), file("dialogues", "ed_chat_talk_2"));
        assertEquals(json(two), file("dialogues", "ed_chat_talk"));
        assertEquals("ed_chat_talk_2", file("npcs", a.instance().template()).get("dialogue").getAsString());
        assertEquals("ed_chat", b.instance().template());
    }
}
