/*
 * Runs each /welsaren subcommand and /factions as the logged-in operator in one shared game, and
 * checks both the reply text and the changed world, player or content state. Every test drains the
 * captured output right after its command, so a reply is read for that line alone. Tests share one
 * world, so each spawns its NPCs at its own offset and takes the newest NPC of a template as the
 * one it made.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welsaren.content.NpcContent;
import com.welsaren.data.CombatStance;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.player.PlayerData;
import com.welsaren.item.NpcItems;
import com.welsaren.quest.QuestManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each /welsaren subcommand and /factions, typed as the logged-in operator. */
class CommandsTest {
    /**
     * Started once and shared by every test, so templates, NPCs, quest and faction state left by
     * one test are still there for the next.
     */
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = GameTestSupport.game();
        // Draining the output once keeps the startup log out of the first test's reply.
        GameTestSupport.output();
    }

    /**
     * Runs the line and returns the output read right after it, which each test treats as that
     * command's reply.
     */
    private static String run(String line) {
        game.runNow(line);
        return GameTestSupport.output();
    }

    /**
     * Matches by template id across the whole overworld, so NPCs of the same template left by
     * earlier tests are in the list too.
     */
    private static List<NpcEntity> npcs(String template) {
        return game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.templateId().equals(template));
    }

    /**
     * The spawn must report success; the last NPC of the template is then taken as the one just
     * spawned.
     */
    private static NpcEntity spawn(String template, String at) {
        assertTrue(run("/welsaren spawn " + template + " " + at).contains("Spawned"));
        List<NpcEntity> found = npcs(template);
        return found.get(found.size() - 1);
    }

    @Test
    void listShowsTemplatesWithTheirNames() {
        // A list line shows the template id and its display name, joined by an em dash.
        assertTrue(run("/welsaren list").contains("example_guard — Dawnguard Sentry"));
    }

    @Test
    void createWritesBasicTemplateOrPresetOnly() throws Exception {
        assertTrue(run("/welsaren create miller Old Miller").contains("Created template 'miller'"));
        // Everything after the id becomes the display name, spaces included.
        assertEquals("Old Miller", NpcContent.NPCS.get("miller").orElseThrow().displayName());

        // With "as guard" the reply names the preset used.
        assertTrue(run("/welsaren create watch as guard Night Watch").contains("(guard)"));
        String file = Files.readString(GameTestSupport.world().resolve("welsaren/npcs/watch.json"));
        // The file stores only the ai_template name and no behavior block, yet the loaded template
        // has the GUARD stance, so the preset is merged in when the file is read rather than
        // written into it.
        assertTrue(file.contains("\"ai_template\": \"guard\"") && !file.contains("behavior"), file);
        assertEquals(CombatStance.GUARD, NpcContent.NPCS.get("watch").orElseThrow().behavior().combat());
    }

    @Test
    void createRefusesBadIdsDuplicatesAndUnknownPresets() {
        // Upper-case letters are refused with the message naming the allowed characters; for
        // "Bad!" the test only asks for the failure marker.
        assertTrue(run("/welsaren create Bad x").contains("Template ids may only use a-z, 0-9, _ and -"));
        assertTrue(run("/welsaren create Bad! x").contains("[failure]"));
        assertTrue(run("/welsaren create example_guard Again").contains("already exists"));
        assertTrue(run("/welsaren create wiz as wizard Wiz").contains("Unknown AI template 'wizard'"));
        // An unknown preset leaves no file behind.
        assertFalse(Files.exists(Path.of("welsaren/npcs/wiz.json")));
    }

    @Test
    void spawnPlacesTheTemplateAtPositionAndRotation() {
        // The position is relative to the operator and the two trailing numbers are yaw and pitch.
        NpcEntity npc = spawn("example_guard", "~5 ~ ~5 90 0");
        // An X of 5.5 is five blocks from the operator, which assumes the operator stands at x
        // 0.5.
        assertEquals(5.5, npc.getX(), 1e-6);
        assertEquals(90.0f, npc.getYRot(), 1e-3);
        // Health, main-hand sword and 16 arrows all come from the example_guard template.
        assertEquals(40.0f, npc.getMaxHealth(), 1e-3);
        assertTrue(npc.getMainHandItem().is(Items.IRON_SWORD));
        assertTrue(npc.inventory().countItem(Items.ARROW) == 16);
        assertTrue(run("/welsaren spawn ghost").contains("No NPC template called 'ghost'"));
    }

    @Test
    void moveRemoveCompanionDismissChangeTheSelectedNpcs() {
        NpcEntity npc = spawn("example_guard", "~20 ~ ~");
        // The NPC's UUID serves as the selector; moving it also resets its home, so z 3 relative
        // to the operator becomes 3.5.
        assertTrue(run("/welsaren move " + npc.getStringUUID() + " ~20 ~ ~3").contains("Moved 1 NPC(s)"));
        assertEquals(3.5, npc.instance().home().z, 1e-6);
        assertTrue(run("/welsaren companion " + npc.getStringUUID() + " Dev").contains("now follow"));
        assertTrue(npc.isCompanionOf(game.player));
        assertTrue(run("/welsaren dismiss " + npc.getStringUUID()).contains("Dismissed 1"));
        assertFalse(npc.instance().isCompanion());
        assertTrue(run("/welsaren remove " + npc.getStringUUID()).contains("Removed 1 NPC(s)"));
        assertTrue(npc.isRemoved());
        // A selector that matches nothing gives the vanilla "No entity was found" error.
        assertTrue(run("/welsaren remove @e[type=minecraft:zombie]").contains("No entity was found"));
    }

    @Test
    void restockPutsGearAndInventoryBack() {
        NpcEntity npc = spawn("example_guard", "~-8 ~ ~");
        // Both the equipment slot and the NPC's own inventory are emptied, so restock has to
        // refill each one from the template.
        npc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        npc.inventory().clearContent();
        assertTrue(run("/welsaren restock " + npc.getStringUUID()).contains("Restocked 1 NPC(s)"));
        assertTrue(npc.getMainHandItem().is(Items.IRON_SWORD));
        assertEquals(8, npc.inventory().countItem(Items.BREAD));
    }

    @Test
    void reloadReadsEditedTemplatesIntoLoadedNpcs() throws Exception {
        run("/welsaren create reloader Before");
        NpcEntity npc = spawn("reloader", "~-3 ~ ~-3");
        Path file = GameTestSupport.world().resolve("welsaren/npcs/reloader.json");
        // The template file on disk is edited behind the game's back; only the reload brings the
        // change into the NPC already spawned.
        Files.writeString(file, Files.readString(file).replace("Before", "After"));
        assertTrue(run("/welsaren reload").contains("Reloaded "));
        assertEquals("After", npc.getCustomName().getString());
    }

    @Test
    void wandLandsInTheInventory() {
        run("/welsaren wand");
        // At least one, since a wand left in the shared inventory would not make the check fail.
        assertTrue(game.player.getInventory().countItem(NpcItems.wand()) >= 1);
    }

    @Test
    void editSendsTheEditorPayloadsOrFailsWithNothingLookedAt() {
        // Looking straight up leaves no NPC under the crosshair, so edit without an argument has
        // to fail.
        game.player.setXRot(-90);
        assertTrue(run("/welsaren edit").contains("[failure]"));
        NpcEntity npc = spawn("example_guard", "~-12 ~ ~");
        String out = run("/welsaren edit " + npc.getStringUUID());
        assertTrue(out.contains("welsaren:open_editor"), out);
        // Opening the editor sends three payloads: the editor itself, the skin library and the
        // content index.
        assertTrue(out.contains("welsaren:skin_library") && out.contains("welsaren:content_index"), out);
    }

    @Test
    void debugPrintsTheGoals() {
        NpcEntity npc = spawn("example_guard", "~-16 ~ ~");
        // The debug reply lists the NPC's goals by class name, and a guard has ReturnHomeGoal
        // among them.
        assertTrue(run("/welsaren debug " + npc.getStringUUID()).contains("ReturnHomeGoal"));
    }

    @Test
    void questCommandsChangeTheQuestState() {
        // Runs the quest lifecycle in order: start, refuse a second start, report stage 1,
        // abandon, start again, complete, and reset, which clears the completion.
        assertTrue(run("/welsaren quest list").contains("restless_dead"));
        assertTrue(run("/welsaren quest start Dev restless_dead").contains("Started"));
        assertTrue(QuestManager.isActive(game.player, "restless_dead"));
        assertTrue(run("/welsaren quest start Dev restless_dead").contains("is already on that quest"));
        assertTrue(run("/welsaren quest info Dev").contains("restless_dead — stage 1"));
        assertTrue(run("/welsaren quest markers Dev").contains("Quest markers for Dev"));
        assertTrue(run("/welsaren quest abandon Dev restless_dead").contains("Abandoned"));
        assertFalse(QuestManager.isActive(game.player, "restless_dead"));
        run("/welsaren quest start Dev restless_dead");
        assertTrue(run("/welsaren quest complete Dev restless_dead").contains("Completed"));
        assertTrue(QuestManager.hasCompleted(game.player, "restless_dead"));
        assertTrue(run("/welsaren quest reset Dev restless_dead").contains("Reset"));
        assertFalse(QuestManager.hasCompleted(game.player, "restless_dead"));
        // An unknown quest id fails.
        assertTrue(run("/welsaren quest start Dev nowhere").contains("[failure]"));
    }

    @Test
    void patrolCommandsEditTheRoute() {
        NpcEntity npc = spawn("example_guard", "~-20 ~ ~");
        String id = npc.getStringUUID();
        // A waypoint position is relative to the operator, like the spawn position.
        assertTrue(run("/welsaren patrol " + id + " add ~-20 ~ ~5").contains("Waypoint added."));
        run("/welsaren patrol " + id + " add ~-15 ~ ~5");
        assertEquals(2, npc.instance().patrol().points().size());
        run("/welsaren patrol " + id + " mode ping_pong");
        run("/welsaren patrol " + id + " wait 2 10");
        run("/welsaren patrol " + id + " face 1 45");
        // Waypoint numbers in commands start at 1: "wait 2 10" set index 1 of the list and "face 1
        // 45" set index 0.
        assertEquals(10, npc.instance().patrol().points().get(1).waitSeconds());
        assertEquals(45.0f, npc.instance().patrol().points().get(0).yaw().orElseThrow(), 1e-3);
        assertTrue(run("/welsaren patrol " + id + " list").contains("2"));
        // Removing waypoint 3 of 2 is refused with the count.
        assertTrue(run("/welsaren patrol " + id + " remove 3").contains("It only has "));
        assertTrue(run("/welsaren patrol " + id + " remove 1").contains("Waypoint 1 removed."));
        // A wait of 4000 seconds is out of range and fails.
        assertTrue(run("/welsaren patrol " + id + " wait 1 4000").contains("[failure]"));
        run("/welsaren patrol " + id + " clear");
        assertTrue(npc.instance().patrol().isEmpty());
    }

    @Test
    void factionCommandsChangeMembershipAndReputation() {
        assertTrue(run("/welsaren faction list").contains("dawnguard"));
        assertTrue(run("/welsaren faction join Dev dawnguard").contains("Dawnguard"));
        assertTrue(PlayerData.get(game.player).isMember("dawnguard"));
        // Joining vampire_court while in dawnguard is refused because the two factions exclude
        // each other.
        assertTrue(run("/welsaren faction join Dev vampire_court").contains("belong to a faction that"));
        // 150 is outside the allowed reputation range, so the set fails.
        assertTrue(run("/welsaren faction reputation Dev dawnguard set 150").contains("[failure]"));
        run("/welsaren faction reputation Dev dawnguard set 30");
        run("/welsaren faction reputation Dev dawnguard add 90");
        // 30 plus 90 would be 120 but reads back as 100, so added reputation is capped at 100.
        assertEquals(100, PlayerData.get(game.player).reputation("dawnguard"));
        assertTrue(run("/welsaren faction info Dev").contains("Member of"));
        assertTrue(run("/welsaren faction leave Dev dawnguard").contains("Dawnguard"));
        assertFalse(PlayerData.get(game.player).isMember("dawnguard"));
        // An unknown faction id names itself in the error.
        assertTrue(run("/welsaren faction join Dev pirates").contains("No faction called 'pirates'"));
    }

    @Test
    void factionsSendsTheStandings() {
        // /factions answers with the faction_standings payload, which the captured packet log
        // shows.
        assertTrue(run("/factions").contains("welsaren:faction_standings"));
    }
}
