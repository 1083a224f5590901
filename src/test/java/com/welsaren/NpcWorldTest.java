/*
 * Exercises NPC behaviour in one running game that all tests share. start() writes template,
 * dialogue and quest JSON through GameTestSupport.file, then reloads so they take effect. Each
 * test spawns its NPCs by chat command in its own far-apart area of the map, lets time pass with
 * the "wait" runner line or game.tick(), and asserts on entity state or on the text the game
 * reports. Every helper reaches the game through the static game field, so after restart()
 * replaces it, later calls act on the new game.
 */
package com.welsaren;

import static com.welsaren.GameTestSupport.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welsaren.data.ArmStyle;
import com.welsaren.dialogue.DialogueManager;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.entity.NpcInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.main.Game;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The NPC in the running game, one test a job: spawned by command, ticked by the server. */
class NpcWorldTest {
    /**
     * The single game every helper and test uses; restart() swaps it, so code must read it from
     * here again rather than keep an old reference.
     */
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = GameTestSupport.game();
        file("npcs/stander", "{'name':'Stan'}");
        file("npcs/walker", "{'name':'Wanda','behavior':{'movement':'wander','wander_radius':4}}");
        file("npcs/defender", "{'name':'Dora','behavior':{'combat':'defensive','invulnerable':false},"
                + "'equipment':{'main_hand':{'id':'iron_sword'}}}");
        file("npcs/medic", "{'name':'Mae','behavior':{'invulnerable':false,'flee':false},'inventory':[{'id':'potion',"
                + "'components':{'minecraft:potion_contents':'healing'}},{'id':'bread','count':4},"
                + "{'id':'milk_bucket'},{'id':'torch','count':4}]}");
        file("npcs/phoenix", "{'name':'Phoenix','behavior':{'invulnerable':false,'respawn_seconds':1}}");
        file("npcs/showman", "{'name':'Showman','dialogue':'show','behavior':{'invulnerable':false,'flee':false},"
                + "'speech':{'approach':['Welcome!'],'idle':['Lovely day.'],'radius':6,'interval_seconds':5,"
                + "'approach_cooldown_seconds':60},'sounds':{'greet':'entity.villager.yes',"
                + "'hurt':'entity.villager.hurt','death':'entity.villager.death'},"
                + "'effects':{'idle_pose':'sit','idle_emotes':['wave'],'emote_interval_seconds':5,'greet_emote':'bow',"
                + "'on_greet':'heart','on_hurt':'angry_villager','on_death':'smoke',"
                + "'on_quest_given':'happy_villager','on_quest_done':'totem_of_undying'}}");
        file("dialogues/show", "{'start':'hi','nodes':{'hi':{'text':'Step up!','replies':[{'text':'A job?',"
                + "'actions':[{'type':'start_quest','quest':'show_quest'}]}]}}}");
        file("quests/show_quest", "{'title':'Show','giver':'showman','stages':[{'text':'Watch.',"
                + "'objectives':[{'type':'talk','npc':'stander'}]}]}");
        // None of the files written above are in use until this reload. A test that writes a
        // template of its own, as the first one does, reloads again before spawning.
        run("/welsaren reload");
    }

    /**
     * Runs the line at once and returns GameTestSupport.output() read straight afterwards; tests
     * search that text for chat replies and packet names.
     */
    static String run(String line) {
        game.runNow(line);
        return GameTestSupport.output();
    }

    static void tick(int ticks) {
        // "wait" has no slash, so it is a runner line rather than a game command; the tests use it
        // to let the given number of server ticks pass.
        run("wait " + ticks);
    }

    static void at(int x, int z) {
        // Moves the player; y is always 64, the height every spawn and summon here also uses.
        run("/tp @s " + x + " 64 " + z);
    }

    /**
     * The trailing 0 is the pitch after the yaw. Spawning fails the test unless the reply says
     * "Spawned". Several NPCs may share a template, so the last entry the overworld returns for it
     * is taken as the new one.
     */
    static NpcEntity spawn(String template, int x, int z, int yaw) {
        assertTrue(run("/welsaren spawn " + template + " " + x + " 64 " + z + " " + yaw + " 0").contains("Spawned"));
        List<NpcEntity> all = game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.templateId().equals(template));
        return all.get(all.size() - 1);
    }

    /**
     * Returns the last LivingEntity met while walking all overworld entities, which the tests take
     * as the mob just summoned; non-living entities leave the previous pick in place, and the
     * result is null if there is none.
     */
    static LivingEntity summon(String type, int x, int z) {
        run("/summon " + type + " " + x + " 64 " + z);
        LivingEntity last = null;
        for (var e : game.server.overworld().getAllEntities()) last = e instanceof LivingEntity l ? l : last;
        return last;
    }

    /**
     * Horizontal distance only, so a height change from stepping or jumping never counts. An NPC
     * spawned at block 4, 30 stands at 4.5, 30.5, which is why the tests measure from half-block
     * coordinates.
     */
    static double flat(NpcEntity npc, double x, double z) {
        return Math.hypot(npc.getX() - x, npc.getZ() - z);
    }

    /**
     * The new game is built on the same game directory and loader, so whatever the old one saved
     * to the world, such as NPCs and respawn records, is loaded again.
     */
    static void restart() throws IOException {
        game.stop();
        game = new Game(game.gameDir, game.loader, true);
        GameTestSupport.output();
    }

    @Test
    void templateIsAppliedReloadedAndFlaggedWhenGone() throws Exception {
        // Each appearance, stats, equipment and inventory field is checked on the spawned entity.
        // For example, '#FF8800' must come out as name colour 0xFF8800 and health 30 as maximum
        // health 30.
        file("npcs/tmpl", "{'name':'Hilda','appearance':{'name_color':'#FF8800','skin_username':'Hilda','skin_file':'h.png',"
                + "'arms':'slim'},'stats':{'health':30,'armor':4},'equipment':{'main_hand':{'id':'iron_axe'}},"
                + "'inventory':[{'id':'bread','count':3}]}");
        run("/welsaren reload");
        NpcEntity npc = spawn("tmpl", 40, -40, 0);
        assertEquals(0xFF8800, npc.getCustomName().getStyle().getColor().getValue());
        assertEquals(30f, npc.getMaxHealth());
        assertEquals(4, npc.getArmorValue());
        assertTrue(npc.getMainHandItem().is(Items.IRON_AXE) && npc.inventory().countItem(Items.BREAD) == 3);
        assertEquals("h.png", npc.skinFile());
        assertEquals("Hilda", npc.profile().name().orElseThrow());
        assertEquals(ArmStyle.SLIM, npc.arms());
        run("attack " + npc.getStringUUID());
        assertEquals(30f, npc.getHealth()); // invulnerable by default

        // Rewriting the template and reloading updates the NPC that already exists, with no
        // respawn, so its maximum health changes from 30 to 50.
        file("npcs/tmpl", "{'name':'Hilda','stats':{'health':50}}");
        run("/welsaren reload");
        assertEquals(50f, npc.getMaxHealth());
        // With the template file gone, reload keeps the NPC but renames it "Missing template:
        // tmpl" in colour 0xFF5555.
        Files.delete(GameTestSupport.world().resolve("welsaren/npcs/tmpl.json"));
        run("/welsaren reload");
        assertEquals("Missing template: tmpl", npc.getCustomName().getString());
        assertEquals(0xFF5555, npc.getCustomName().getStyle().getColor().getValue());
    }

    @Test
    void stationaryNpcWalksHomeAndFacesItsHeading() {
        // Yaw 90 is the heading it must return to. The teleport puts it 5 and 6 blocks off home;
        // after 100 ticks it must stand within 0.6 of the block centre and face within half a
        // degree of 90.
        NpcEntity npc = spawn("stander", 4, 30, 90);
        run("/tp " + npc.getStringUUID() + " 9 64 36");
        tick(100);
        assertTrue(flat(npc, 4.5, 30.5) < 0.6, npc.position().toString());
        assertEquals(90f, npc.getYRot(), 0.5f);
    }

    @Test
    void wanderingNpcStrollsWithinItsRadius() {
        at(20, -20);
        // Samples the distance from home every 20 ticks over 800 ticks. It must pass 1 block, so
        // it really moved, and stay under 5.5, which is the radius of 4 plus 1.5 blocks of margin.
        NpcEntity npc = spawn("walker", 20, -25, 0);
        double furthest = 0;
        for (int i = 0; i < 40; i++) {
            tick(20);
            furthest = Math.max(furthest, flat(npc, 20.5, -24.5));
        }
        assertTrue(furthest > 1 && furthest < 5.5, "furthest " + furthest);
    }

    /** The waypoints the NPC reaches, in order, over the ticks; {@code each} sees the list after every tick. */
    static List<Integer> arrivals(NpcEntity npc, List<Vec3> points, int ticks, Consumer<List<Integer>> each) {
        // An index is recorded when the NPC is within 1 block of that point and differs from the
        // last recorded index. Standing on point 0 for many ticks therefore adds 0 once, while
        // going 0, then 1, then back to 0 gives [0, 1, 0].
        List<Integer> seen = new ArrayList<>();
        for (int t = 0; t < ticks; t++) {
            game.tick();
            for (int i = 0; i < points.size(); i++) {
                if (flat(npc, points.get(i).x, points.get(i).z) < 1 && (seen.isEmpty() || seen.getLast() != i)) seen.add(i);
            }
            each.accept(seen);
        }
        return seen;
    }

    @Test
    void patrolLoopsWaitsFacesAndSkipsAPointItCannotReach() {
        NpcEntity npc = spawn("stander", 60, 60, 0);
        String p = "/welsaren patrol " + npc.getStringUUID();
        run(p + " add 66 64 60");
        run(p + " add 72 64 60");
        // The third point is 6 blocks up, so the NPC cannot stand on it; only the two ground
        // points are tracked below.
        run(p + " add 72 70 66"); // in the air: never reached
        run(p + " wait 1 0");
        run(p + " face 2 180");
        // A one-element array, since the lambda below cannot assign a local variable; |= keeps it
        // true once it has been seen on any tick.
        boolean[] faced = {false}; // turned to 180 while waiting at the second point
        List<Integer> seen = arrivals(npc, List.of(new Vec3(66.5, 64, 60.5), new Vec3(72.5, 64, 60.5)), 400,
                s -> faced[0] |= flat(npc, 72.5, 60.5) < 1 && Math.abs(Mth.wrapDegrees(npc.getYRot() - 180)) < 1);
        // Arrivals 0, 1, 0, 1 show the loop running back to the first point without hanging at the
        // unreachable third one. subList fails the test if fewer than four arrivals happened in
        // 400 ticks.
        assertEquals(List.of(0, 1, 0, 1), seen.subList(0, 4), seen.toString());
        assertTrue(faced[0]);
    }

    @Test
    void companionFollowsStopsTeleportsAndWaitsOnSneakUse() {
        at(100, 100);
        NpcEntity npc = spawn("stander", 108, 100, 0);
        String id = npc.getStringUUID();
        // "Dev" is the test player's name, so this makes the NPC its companion.
        run("/welsaren companion " + id + " Dev");
        tick(80);
        double d = npc.distanceTo(game.player);
        assertTrue(d < 2.6 && d > 1, "distance " + d);
        // The player jumps 40 blocks away; being within 4.5 blocks only 25 ticks later is the
        // check that the companion teleported instead of walking.
        at(140, 100);
        tick(25);
        assertTrue(npc.distanceTo(game.player) < 4.5);
        // Sneak-using the companion toggles waiting: it must stay within 0.1 of where it was for
        // 60 ticks while the player moves off, and a second sneak-use resumes following.
        assertTrue(run("use sneak " + id).contains("will wait here"));
        Vec3 left = npc.position();
        at(150, 110);
        tick(60);
        assertTrue(npc.position().distanceTo(left) < 0.1);
        assertTrue(run("use sneak " + id).contains("is following you"));
        assertFalse(npc.instance().waiting());
        run("/welsaren remove " + id);
    }

    @Test
    void guardShootsThenCutsDownUndeadNearItsPostOnly() {
        NpcEntity guard = spawn("example_guard", -200, -200, 0);
        // This zombie is 21 blocks from the post and must not become the target during 60 ticks.
        run("/summon zombie -200 64 -179"); // 21 blocks from the post
        tick(60);
        assertNull(guard.getTarget());
        LivingEntity near = summon("zombie", -200, -186);
        boolean bow = false, sword = false;
        // Runs until the near zombie dies or 400 ticks pass. sword only counts once bow is already
        // true and the zombie is within 4 blocks, so the asserts need the bow first and the sword
        // at close range.
        for (int t = 0; t < 400 && near.isAlive(); t++) {
            game.tick();
            bow |= guard.getMainHandItem().is(Items.BOW);
            sword |= bow && guard.getMainHandItem().is(Items.IRON_SWORD) && guard.distanceTo(near) < 4;
        }
        assertFalse(near.isAlive());
        assertTrue(bow && sword && guard.inventory().countItem(Items.ARROW) < 16);
        // Also removes the far zombie that was never attacked.
        run("/kill @e[type=zombie]");
    }

    @Test
    void defendersTakeSidesAndAlliesSpareEachOther() {
        at(-100, 100);
        NpcEntity dora = spawn("defender", -97, 100, 0);
        // The first hit only gets a warning line and, 11 ticks later, still no target; only the
        // second hit makes the player its target.
        run("attack " + dora.getStringUUID());
        assertEquals("Hey! Watch it!", dora.speech().getString());
        tick(11);
        assertNull(dora.getTarget());
        run("attack " + dora.getStringUUID());
        tick(2);
        assertEquals(game.player, dora.getTarget());
        run("/welsaren remove " + dora.getStringUUID());
        // Restores the player after Dora has fought it, so the next part starts at full health.
        game.player.setHealth(20);

        // A defender made the player's companion must kill a spider summoned near the player
        // within 200 ticks.
        NpcEntity pal = spawn("defender", -98, 130, 0);
        run("/welsaren companion " + pal.getStringUUID() + " Dev");
        at(-100, 130);
        LivingEntity spider = summon("spider", -94, 134);
        tick(200);
        assertFalse(spider.isAlive());
        run("/welsaren remove " + pal.getStringUUID());

        game.player.setHealth(20);
        at(-100, 160);
        // Joining dawnguard is what makes the example guard fight the spider beside the player;
        // membership is dropped again after the check.
        run("/welsaren faction join Dev dawnguard");
        NpcEntity guard = spawn("example_guard", -97, 160, 0);
        spider = summon("spider", -94, 164);
        tick(200);
        assertFalse(spider.isAlive());
        run("/welsaren faction leave Dev dawnguard");
        game.player.setHealth(20);

        NpcEntity other = spawn("example_guard", -95, 160, 0);
        var level = game.server.overworld();
        // hurtServer returns false because damage from another example guard is refused.
        assertFalse(guard.hurtServer(level, level.damageSources().mobAttack(other), 5)); // allies spare each other
    }

    @Test
    void passiveNpcFleesDangerAndComesBack() {
        NpcEntity npc = spawn("stander", 300, 0, 0);
        // The zombie appears 6 blocks away; 40 ticks later the NPC must be over 12 blocks from
        // that spot.
        run("/summon zombie 306 64 0");
        tick(40);
        assertTrue(flat(npc, 306.5, 0.5) > 12);
        run("/kill @e[type=zombie]");
        // Once the zombie is gone the NPC must be back within 0.6 of its home centre after 300
        // ticks.
        tick(300);
        assertTrue(flat(npc, 300.5, 0.5) < 0.6);
    }

    @Test
    void npcDrinksEatsCuresAndLightsTheDark() {
        NpcEntity npc = spawn("medic", 0, -300, 0);
        String id = npc.getStringUUID();
        // The NPC drinks only a healing potion here: it keeps all 4 bread, holds one glass bottle
        // afterwards and ends at health 11. The later rise from 11 to 16 is the one bread eaten.
        run("/damage " + id + " 13");
        tick(12);
        assertEquals(11f, npc.getHealth()); // healing potion below 40%
        assertTrue(npc.inventory().countItem(Items.GLASS_BOTTLE) == 1 && npc.inventory().countItem(Items.BREAD) == 4);
        tick(70);
        assertEquals(16f, npc.getHealth()); // one bread out of combat
        // Poison must be cleared by the milk bucket, which leaves an empty bucket in the
        // inventory.
        run("/effect give " + id + " minecraft:poison 30");
        tick(12);
        assertTrue(npc.getActiveEffects().isEmpty() && npc.inventory().countItem(Items.BUCKET) == 1);
        // 18000 is night; within 45 ticks the NPC must place a torch in the block it stands in,
        // using one of its 4. Time is set back to day before the check.
        run("/time set 18000");
        tick(45);
        run("/time set 1000");
        assertTrue(npc.level().getBlockState(npc.blockPosition()).is(Blocks.TORCH));
        assertEquals(3, npc.inventory().countItem(Items.TORCH));
    }

    @Test
    void npcGreetsNewcomersOnceAndChattersIdly() {
        NpcEntity npc = spawn("showman", 500, 0, 0);
        // At 8 blocks the player is outside the speech radius of 6, so nothing is said in 30
        // ticks.
        at(500, 8);
        tick(30);
        assertNull(npc.speech());
        List<String> said = new ArrayList<>();
        at(500, 3);
        // Speech is read from the client copy of the NPC, so it has to have been sent to the
        // client. said only records a line when it differs from the previous one. Leaving at tick
        // 150 and returning at 180 must not bring a second "Welcome!", since the 60-second
        // approach cooldown is longer than the 300 ticks of the whole loop.
        for (int t = 0; t < 300; t++) {
            if (t == 150) at(500, 12);
            if (t == 180) at(500, 3);
            game.tick();
            var client = (NpcEntity) game.minecraft.level.getEntity(npc.getId());
            String line = client.speech() == null ? null : client.speech().getString();
            if (line != null && (said.isEmpty() || !said.getLast().equals(line))) said.add(line);
        }
        assertEquals("Welcome!", said.getFirst());
        assertEquals(1, said.stream().filter("Welcome!"::equals).count(), said.toString());
        assertTrue(said.contains("Lovely day."), said.toString());
    }

    @Test
    void emotesPosesParticlesAndSoundsFollowTheTemplate() {
        at(520, 3);
        NpcEntity npc = spawn("showman", 520, 0, 0);
        String id = npc.getStringUUID();
        assertEquals("sit", npc.idlePoseId());
        boolean waved = false;
        // Emotes come every 5 seconds, so 240 ticks allow a wave to show; the loop stops as soon
        // as one is seen.
        for (int t = 0; t < 240 && !waved; t++) {
            game.tick();
            waved = "wave".equals(npc.currentAnimation());
        }
        assertTrue(waved);
        // Everything this player receives from here on is kept in order. Using the NPC plays the
        // greet emote, sound and particles. Choosing reply 0 starts show_quest, and completing it,
        // hurting the NPC and killing it each add their own sound or particle line.
        List<String> got = game.player.received;
        got.clear();
        run("use " + id);
        assertEquals("bow", npc.currentAnimation());
        DialogueManager.choose(game.player, npc.getId(), 0);
        run("/welsaren quest complete Dev show_quest");
        run("/damage " + id + " 5");
        run("/kill " + id);
        assertEquals(List.of("sound minecraft:entity.villager.yes", "particle minecraft:heart x6",
                "particle minecraft:happy_villager x6", "particle minecraft:totem_of_undying x6",
                "sound minecraft:entity.villager.hurt", "particle minecraft:angry_villager x6",
                "sound minecraft:entity.villager.death", "particle minecraft:smoke x6"),
                got.stream().filter(s -> !s.contains("player.")).limit(8).toList());
        run("press 41");
    }

    @Test
    void rightClickTalksOrTogglesWaitingOrOpensTheEditor() {
        at(0, 520);
        NpcEntity npc = spawn("example_guard", 3, 520, 0);
        String id = npc.getStringUUID();
        // A plain use opens the dialogue and a sneak-use opens the editor, each checked by the
        // packet name in the output. Once the guard is a companion, sneak-use toggles waiting
        // instead.
        assertTrue(run("use " + id).contains("server -> Dev: welsaren:open_dialogue"));
        run("press 41");
        assertTrue(run("use sneak " + id).contains("server -> Dev: welsaren:open_editor"));
        run("press 41");
        run("/welsaren companion " + id + " Dev");
        assertTrue(run("use sneak " + id).contains("will wait here"));
        assertTrue(npc.instance().waiting());
        run("/welsaren remove " + id);
    }

    @Test
    void wandEditsTheRouteWithPrivateMarkersAndTimesOut() {
        at(0, 560);
        NpcEntity npc = spawn("stander", 3, 560, 0);
        String id = npc.getStringUUID();
        run("/welsaren wand");
        assertTrue(run("use " + id).contains("Editing the patrol of Stan"));
        // Clicking the block at y 63 adds a waypoint standing on it, which is 6.5 64 560.5 as
        // checked below. Sneak-using the second block removes the waypoint just added there.
        assertTrue(run("use 6 63 560").contains("Waypoint 1 added."));
        run("use 9 63 560");
        assertTrue(run("use sneak 9 63 560").contains("Removed waypoint 2."));
        game.player.received.clear();
        tick(20);
        // Two flame marker lines must reach this player within 20 ticks.
        assertEquals(2, game.player.received.stream().filter(s -> s.equals("particle minecraft:flame x4")).count());
        // Sneak-using the NPC saves the route with the one waypoint left and starts the patrol; a
        // plain use with the wand then pauses it.
        assertTrue(run("use sneak " + id).contains("patrol saved with 1 waypoint(s)"));
        assertEquals(new Vec3(6.5, 64, 560.5), npc.instance().patrol().points().getFirst().pos());
        assertTrue(npc.isPatrolActive());
        run("use " + id);
        assertFalse(npc.isPatrolActive());
        run("/clear @s welsaren:npc_wand");
        // With the wand cleared, the patrol must start again after 1210 ticks, just over one
        // minute at 20 ticks a second.
        tick(1210);
        assertTrue(npc.isPatrolActive());
        run("/welsaren remove " + id);
    }

    @Test
    void templateHomeHeadingOwnerAndRouteSurviveARestart() throws Exception {
        at(0, 600);
        // One NPC has a heading of 45 and a two-point ping-pong route. The other is a companion
        // set to wait by sneak-use. Their NpcInstance values are kept so they can be compared with
        // equals after the restart.
        NpcEntity walker = spawn("stander", 3, 600, 45);
        run("/welsaren patrol " + walker.getStringUUID() + " add 8 64 600");
        run("/welsaren patrol " + walker.getStringUUID() + " mode ping_pong");
        NpcEntity pal = spawn("stander", -3, 600, 180);
        run("/welsaren companion " + pal.getStringUUID() + " Dev");
        run("use sneak " + pal.getStringUUID());
        NpcInstance route = walker.instance(), owned = pal.instance();
        restart();
        var level = game.server.overworld();
        // The same UUIDs must resolve in the new game's overworld.
        NpcEntity walker2 = (NpcEntity) level.getEntity(walker.getUUID()), pal2 = (NpcEntity) level.getEntity(pal.getUUID());
        assertEquals(route, walker2.instance());
        assertEquals(owned, pal2.instance());
        assertTrue(pal2.isCompanionOf(game.player) && walker2.isPatrolActive());
        run("/welsaren remove " + pal2.getStringUUID());
    }

    @Test
    void killedNpcRespawnsAtHomeAlsoAfterARestart() throws Exception {
        NpcEntity npc = spawn("phoenix", 40, 640, 90);
        // It dies 5 blocks off home, yet the record in respawns.json must name the template. The
        // record must also bring it back at home within 0.01 of the block centre, once exactly,
        // within 45 ticks.
        run("/tp " + npc.getStringUUID() + " 45 64 645");
        run("/kill " + npc.getStringUUID());
        assertTrue(Files.readString(GameTestSupport.world().resolve("welsaren/respawns.json")).contains("phoenix"));
        tick(45);
        List<NpcEntity> back = game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.templateId().equals("phoenix") && n.isAlive());
        assertEquals(1, back.size());
        assertTrue(flat(back.getFirst(), 40.5, 640.5) < 0.01);
        run("/kill " + back.getFirst().getStringUUID());
        // A second death followed by a restart must still respawn it, with its heading of 90.
        restart();
        tick(45);
        back = game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.templateId().equals("phoenix") && n.isAlive());
        assertEquals(1, back.size());
        assertEquals(90f, back.getFirst().getYRot());
    }
}
