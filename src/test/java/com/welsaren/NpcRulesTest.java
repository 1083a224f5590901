/*
 * Checks the rules NPC jobs rest on, in the shared game through NpcWorldTest's static helpers,
 * once start has set NpcWorldTest.game and written and reloaded the templates. With no per-test
 * reset, each test uses its own area of the world, and several remove their NPCs and mobs or
 * restore weather, time and game mode at the end. Templates are written with single quotes, which
 * file turns into double quotes.
 */
package com.welsaren;

import static com.welsaren.NpcWorldTest.arrivals;
import static com.welsaren.NpcWorldTest.at;
import static com.welsaren.GameTestSupport.file;
import static com.welsaren.NpcWorldTest.flat;
import static com.welsaren.NpcWorldTest.run;
import static com.welsaren.NpcWorldTest.spawn;
import static com.welsaren.NpcWorldTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welsaren.entity.NpcEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the NPC's jobs rest on: stances, route stepping, item choice, AI rules and cooldowns. */
class NpcRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // NpcWorldTest's helpers read this static field, so it must be set before any of them run.
        NpcWorldTest.game = GameTestSupport.game();
        for (String stance : List.of("passive", "defensive", "guard", "aggressive")) {
            // One template per stance, all in dawnguard, with fleeing off and no invulnerability,
            // so only the stance differs between them.
            file("npcs/" + stance, "{'name':'" + stance + "','factions':['dawnguard'],'behavior':{'combat':'" + stance
                    + "','flee':false,'invulnerable':false}}");
        }
        file("npcs/walker", "{'name':'Walker'}");
        file("npcs/picky", "{'name':'Picky','behavior':{'combat':'defensive','flee':false,'invulnerable':false},"
                + "'inventory':[{'id':'golden_apple'},{'id':'bread','count':4},"
                + "{'id':'milk_bucket'},{'id':'iron_sword'},{'id':'torch','count':4}],"
                + "'equipment':{'main_hand':{'id':'bow'}}}");
        // The sage's rules run from one list; the test expects go_home and stop, both listed
        // before follow, to win over follow.
        file("npcs/sage", "{'name':'Sage','factions':['dawnguard'],'stats':{'armor':10},'behavior':{'combat':'defensive','flee':false,"
                + "'invulnerable':false,'item_use':{'light_up':false,'eat':false,'heal':false}},"
                + "'inventory':[{'id':'bread','count':3},{'id':'torch','count':3},{'id':'emerald'}],"
                + "'equipment':{'main_hand':{'id':'iron_sword'}},'ai_rules':["
                + "{'when':'weather_is','value':'thunder','then':'go_to','pos':[10.5,64,40.5]},"
                + "{'when':'time_is','value':'night','then':'go_home'},"
                + "{'when':'entity_near','value':8,'if':[{'type':'target_type','entity':'minecraft:spider'}],'then':'flee'},"
                + "{'when':'health_below','value':0.3,'then':'stop'},"
                + "{'when':'player_near','value':8,'if':[{'type':'is_player'}],'then':'follow'},"
                + "{'when':'player_near','value':6,'then':'say','text':'Hello there','cooldown':5},"
                + "{'when':'player_near','value':6,'then':'look_at'},"
                + "{'when':'attacked','then':'play_animation','animation':'bow'},"
                + "{'when':'ally_attacked','then':'play_sound','sound':'block.bell.use'},"
                + "{'when':'health_below','value':50,'then':'use_item','item':'bread'},"
                + "{'when':'time_is','value':'night','then':'place_block','item':'torch'},"
                + "{'when':'weather_is','value':'rain','then':'emit_particles','particle':'cloud','count':3},"
                + "{'when':'entity_near','value':10,'if':[{'type':'target_type','entity':'#minecraft:undead'},"
                + "{'type':'target_relation','relation':'hostile'}],'then':'attack'},"
                + "{'when':'always','if':[{'type':'has_item','item':'emerald'}],'then':'run_command',"
                + "'command':'give Dev diamond','cooldown':2},"
                + "{'when':'always','if':[{'type':'chance','chance':0}],'then':'run_command','command':'give Dev gold_ingot'}]}");
        // Templates written after the game has started load only on reload.
        run("/welsaren reload");
    }

    @Test
    void stanceAndFactionDecideWhoIsFought() {
        List<NpcEntity> npcs = new ArrayList<>();
        for (String stance : List.of("passive", "defensive", "guard", "aggressive")) {
            // The four NPCs stand 6 blocks apart, at z -300, -294, -288 and -282.
            npcs.add(spawn(stance, -300, -300 + 6 * npcs.size(), 0));
        }
        run("/summon zombie -280 64 -291"); // 20 blocks off: outside the guard's post radius
        run("/summon spider -298 64 -282"); // no faction: neutral
        // After 100 ticks only the aggressive NPC may have a target.
        tick(100);
        assertNull(npcs.get(0).getTarget());
        assertNull(npcs.get(1).getTarget());
        assertNull(npcs.get(2).getTarget());
        assertTrue(npcs.get(3).getTarget() instanceof Monster m && m.getType().toString().contains("zombie"));
        run("/kill @e[type=zombie]");
        run("/kill @e[type=spider]");
    }

    @Test
    void routesStepByModeAndWrapWhenShortened() {
        NpcEntity npc = spawn("walker", 200, 200, 0);
        String p = "/welsaren patrol " + npc.getStringUUID();
        List<Vec3> points = new ArrayList<>();
        int[][] spots = {{204, 200}, {208, 204}, {204, 208}}; // a triangle: no leg passes another point
        for (int i = 0; i < 3; i++) {
            run(p + " add " + spots[i][0] + " 64 " + spots[i][1]);
            run(p + " wait " + (i + 1) + " 0");
            points.add(new Vec3(spots[i][0] + 0.5, 64, spots[i][1] + 0.5));
        }
        run(p + " mode ping_pong");
        // ping_pong turns back at each end without visiting that point twice: 0, 1, 2, 1, 0, 1.
        assertEquals(List.of(0, 1, 2, 1, 0, 1), arrivals(npc, points, 160, s -> { }).subList(0, 6));

        run(p + " mode loop");
        // Shortened as it leaves the second point for the third: the index wraps to the first.
        boolean[] cut = {false};
        List<Integer> seen = arrivals(npc, points, 120, s -> {
            // The point is removed once, the first time the latest arrival is index 1, and cut
            // turns true only if the command printed that it removed it.
            if (!cut[0] && !s.isEmpty() && s.getLast() == 1) cut[0] = run(p + " remove 3").contains("removed");
        });
        assertEquals(0, seen.get(seen.indexOf(1) + 1), seen.toString());
    }

    @Test
    void itemUsePicksCureThenHealKeepsHealingFoodAndLightsOnlyNearHome() {
        NpcEntity npc = spawn("picky", -500, 300, 0);
        String id = npc.getStringUUID();
        run("/damage " + id + " 2");
        tick(10);
        // Two damage is answered with one bread, 4 down to 3, and the apple is kept.
        assertEquals(1, npc.inventory().countItem(Items.GOLDEN_APPLE)); // bread, not the apple
        assertEquals(3, npc.inventory().countItem(Items.BREAD));

        run("/effect give " + id + " minecraft:poison 30");
        run("/damage " + id + " 13");
        tick(10);
        // The effects are cleared while the apple is still held, so the cure came before healing.
        assertTrue(npc.getActiveEffects().isEmpty() && npc.inventory().countItem(Items.GOLDEN_APPLE) == 1);
        tick(10);
        assertEquals(0, npc.inventory().countItem(Items.GOLDEN_APPLE)); // heals on the next check

        run("/tp " + id + " -500 64 340");
        run("/time set 18000");
        tick(40);
        // At z 340 the NPC is 40 blocks from where it spawned, and at night the torch count stays
        // 4.
        assertEquals(4, npc.inventory().countItem(Items.TORCH)); // too far from home to light it
        at(-500, 360);
        run("/welsaren companion " + id + " Dev");
        tick(50);
        run("/time set 1000");
        // As a companion, it lights one torch wherever it is: 4 down to 3.
        assertEquals(3, npc.inventory().countItem(Items.TORCH)); // companions light wherever they are
        run("/welsaren dismiss " + id);

        // Creative for the fight check; survival is restored before the NPC is removed.
        run("/gamemode creative");
        npc.setTarget(NpcWorldTest.game.player);
        int bread = npc.inventory().countItem(Items.BREAD);
        tick(40);
        assertEquals(bread, npc.inventory().countItem(Items.BREAD)); // no eating in a fight
        assertTrue(npc.getMainHandItem().is(Items.IRON_SWORD)); // a bow without arrows is put away
        run("/gamemode survival");
        run("/welsaren remove " + id);
    }

    @Test
    void rulesTriggerTheirActionsOneAfterAnotherWithCooldowns() {
        var game = NpcWorldTest.game;
        at(0, 31);
        NpcEntity sage = spawn("sage", 0, 40, 0);
        String id = sage.getStringUUID();
        tick(100);
        int diamonds = game.player.getInventory().countItem(Items.DIAMOND);
        // One hundred ticks are 5 seconds at 20 ticks a second, so a 2-second cooldown allows two
        // or three diamonds.
        assertTrue(diamonds >= 2 && diamonds <= 3, "diamonds " + diamonds); // every 2 s at most
        assertEquals(0, game.player.getInventory().countItem(Items.GOLD_INGOT)); // chance 0

        at(0, 35);
        tick(40);
        assertEquals("Hello there", sage.speech().getString());
        // It follows: close to the player and more than a block from its spawn point at 0.5, 40.5.
        assertTrue(sage.distanceTo(game.player) < 3.6 && flat(sage, 0.5, 40.5) > 1); // follows
        at(0, 10);
        tick(100);
        assertTrue(flat(sage, 0.5, 40.5) < 0.6);

        // Cleared so only particles and sounds sent from now on are checked.
        game.player.received.clear();
        run("/weather rain");
        tick(20);
        assertTrue(game.player.received.contains("particle minecraft:cloud x3"));
        run("/weather thunder");
        tick(60);
        // Thunder sends it to the go_to position at 10.5, 40.5.
        assertTrue(flat(sage, 10.5, 40.5) < 1.6);
        run("/weather clear");
        tick(60);

        run("/time set 18000");
        at(0, 35);
        tick(40);
        // Day is set again before the checks so the night rules stop; the torch placed at night
        // must still stand where it is.
        run("/time set 1000");
        assertTrue(flat(sage, 0.5, 40.5) < 1.6); // go_home outranks follow
        assertEquals(Blocks.TORCH, sage.level().getBlockState(sage.blockPosition()).getBlock());

        at(0, 0);
        run("/summon spider 3 64 44");
        tick(40);
        // The spider spawned within 8 blocks makes it flee to more than 8 blocks from the spider's
        // spot.
        assertTrue(flat(sage, 3.5, 44.5) > 8);
        run("/kill @e[type=spider]");
        tick(100);
        run("/summon zombie 6 64 40");
        tick(20);
        // An undead, hostile zombie within 10 blocks becomes its target.
        assertNotNull(sage.getTarget());
        tick(200);
        run("/kill @e[type=zombie]");
        sage.setHealth(20);

        run("/damage " + id + " 18"); // 10.8 through the armour
        tick(20);
        // Three bread down to two: a single bread is eaten.
        assertEquals(2, sage.inventory().countItem(Items.BREAD)); // one bread below half health
        run("/damage " + id + " 6");
        at(0, 35);
        tick(40);
        // After the second hit, stop keeps it more than 4 blocks from the player instead of
        // following.
        assertTrue(sage.distanceTo(game.player) > 4); // stop outranks follow

        run("/gamemode creative");
        run("attack " + id);
        tick(11);
        run("attack " + id);
        tick(10);
        // Two hits 11 ticks apart trigger the attacked rule's bow animation.
        assertEquals("bow", sage.currentAnimation());
        NpcEntity ally = spawn("guard", 2, 40, 0);
        game.player.received.clear();
        run("attack " + ally.getStringUUID());
        tick(11);
        run("attack " + ally.getStringUUID());
        tick(10);
        // Hitting the dawnguard guard beside it triggers the ally_attacked bell sound.
        assertTrue(game.player.received.contains("sound minecraft:block.bell.use"));
        run("/gamemode survival");
        run("/welsaren remove " + id);
        run("/welsaren remove " + ally.getStringUUID());
    }
}
