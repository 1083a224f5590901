/*
 * Checks faction membership, reputation, NPC hostility and the standings screen by driving the
 * started game with commands, simulated input and ticks, against faction, NPC and dialogue files
 * written for it. setUp writes the FILES pairs into the world's welsaren folder once for the class
 * and reloads them, and clear runs before each test to reset the player, the world's entities, the
 * open screen and the buffered output. run returns exactly what one command printed, spawn returns
 * the newest NPC of a template, and choose walks the dialogue by key presses. Results are read
 * back from PlayerData, network lines, chat lines and the screen's rows.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welsaren.client.FactionsScreen;
import com.welsaren.client.ReputationCard;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.network.FactionStandingsPayload;
import com.welsaren.player.PlayerData;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each faction job, tried as the player in the started game, with faction files written for it. */
class FactionsTest {
    /**
     * Set once in setUp and shared by every test, so each test depends on clear to undo what the
     * previous one did.
     */
    static Game game;

    /** Files (path, text) written into the world's welsaren folder, then read by /welsaren reload. */
    static final String[] FILES = {
            "factions/bandits", "{\"name\": \"Bandits\", \"relations\": {\"thieves\": \"allied\", \"dawnguard\": \"hostile\"},"
                    + " \"hostile_below\": -10, \"allied_above\": 10, \"reputation_changes\": {\"kill_member\": -20, \"attack_member\": -5}}",
            "factions/thieves", "{\"name\": \"Thieves Guild\", \"relations\": {\"bandits\": \"allied\"}, \"reputation_changes\": {\"ally_share\": 0.25}}",
            "factions/secret", "{\"name\": \"Secret Circle\", \"hidden\": true}",
            "factions/watch", "{\"name\": \"Watch\", \"hidden\": true, \"excludes\": [\"bandits\"]}",
            "factions/bones", "{\"name\": \"Bones\", \"hidden\": true, \"entity_types\": [\"minecraft:spider\"],"
                    + " \"entity_tags\": [\"#minecraft:undead\"], \"default_player_relation\": \"hostile\"}",
            "npcs/bandit", "{\"name\": \"Bandit\", \"factions\": [\"bandits\"], \"stats\": {\"health\": 200, \"strength\": 0.5},"
                    + " \"behavior\": {\"combat\": \"aggressive\", \"invulnerable\": false, \"respawn\": false}, \"speech\": {\"hit_warning\": [\"Back off!\"]}}",
            "npcs/thief", "{\"name\": \"Thief\", \"factions\": [\"thieves\"], \"behavior\": {\"combat\": \"guard\", \"invulnerable\": false, \"respawn\": false}}",
            "npcs/weakling", "{\"name\": \"Weak Bandit\", \"factions\": [\"bandits\"], \"stats\": {\"health\": 1}, \"behavior\": {\"invulnerable\": false, \"respawn\": false}}",
            "npcs/herald", "{\"name\": \"Herald\", \"dialogue\": \"herald\"}",
            "dialogues/herald", "{\"start\": \"hello\", \"nodes\": {\"hello\": {\"text\": \"Blood?\", \"replies\": ["
                    + "{\"text\": \"Join.\", \"actions\": [{\"type\": \"join_faction\", \"faction\": \"vampire_court\"}]},"
                    + "{\"text\": \"Leave.\", \"actions\": [{\"type\": \"leave_faction\", \"faction\": \"vampire_court\"}]},"
                    + "{\"text\": \"Give.\", \"actions\": [{\"type\": \"change_reputation\", \"faction\": \"vampire_court\", \"amount\": 25},"
                    + " {\"type\": \"change_reputation\", \"faction\": \"vampire_court\", \"amount\": 30}]}]}}}"};

    @BeforeAll
    static void setUp() throws Exception {
        // GameTestSupport keeps one game per JVM, so this returns the same instance other calls
        // already started.
        game = GameTestSupport.game();
        // FILES holds path and text in alternating slots, so i is a path and i + 1 its JSON; the
        // length must stay even.
        for (int i = 0; i < FILES.length; i += 2) {
            // Files.writeString creates no directories, so the factions, npcs and dialogues
            // folders under welsaren must already exist.
            Files.writeString(GameTestSupport.world().resolve("welsaren/" + FILES[i] + ".json"), FILES[i + 1]);
        }
        // Five faction files are written here, yet eight are expected, so the reload also counts
        // factions such as dawnguard and vampire_court that the tests use without writing.
        assertTrue(run("/welsaren reload").contains("8 faction(s)"));
    }

    /** The player back to no memberships, no reputation, full health; no mobs left over. */
    @BeforeEach
    void reset() {
        clear();
    }

    static void clear() {
        PlayerData data = PlayerData.get(game.player);
        // The copy is iterated so that removeFaction can change the player's own collection during
        // the loop.
        List.copyOf(data.factions()).forEach(data::removeFaction);
        // Every known faction is set to 0 rather than removed, so reputation keys seen before stay
        // present.
        List.copyOf(data.allReputation().keySet()).forEach(f -> data.setReputation(f, 0));
        PlayerFactions.forget(game.player.getUUID());
        // Twenty is the player's full vanilla health; survival mode makes the player take hits and
        // count as a target again.
        game.player.setHealth(20);
        game.player.setGameMode(GameType.SURVIVAL);
        // Every entity except the player is discarded, so NPCs and mobs from earlier tests cannot
        // target, attack or be found by spawn.
        game.server.overworld().getAllEntities().forEach(e -> { if (e != game.player) e.discard(); });
        game.minecraft.gui.setScreen(null);
        // Drains the buffer so the next run sees only text printed by its own command.
        GameTestSupport.output();
    }

    static String run(String line) {
        game.runNow(line);
        // Returns everything printed since the last drain, which after clear or a previous run is
        // this command's output alone.
        return GameTestSupport.output();
    }

    static int rep(String faction) {
        return PlayerData.get(game.player).reputation(faction);
    }

    static NpcEntity spawn(String template, double x, double z) {
        run("/welsaren spawn " + template + " " + x + " 64 " + z);
        // Every NPC made from the template is listed, then the last one is returned as the one
        // just spawned.
        List<NpcEntity> all = game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.templateId().equals(template));
        return all.get(all.size() - 1);
    }

    /** Talks to the NPC and picks a reply (30 = the first). */
    static String choose(NpcEntity npc, int key) {
        // Uses the NPC by UUID and waits one tick so the dialogue is open before the keys; key 40
        // is pressed ahead of the reply key, and replies are keys 30, 31 and 32 in order, matching
        // the herald's Join, Leave and Give.
        run("use " + npc.getStringUUID());
        run("wait 1");
        run("press 40");
        // One more tick is run after the key so chat sent on the following tick is part of the
        // returned text.
        return run("press " + key) + run("wait 1");
    }

    /** Ticks until the mob's target is the one wanted (or 100 ticks went by). */
    static void tickUntilTarget(Mob mob, LivingEntity wanted) {
        // Stops as soon as the target matches, including null for a cleared target; if 100 ticks
        // pass first, the assertSame below fails the test.
        for (int i = 0; i < 100 && mob.getTarget() != wanted; i++) game.tick();
        assertSame(wanted, mob.getTarget());
    }

    @Test
    void joinAndLeaveByCommandAndDialogueRefusingExcludedFactions() {
        assertTrue(run("/welsaren faction join Dev dawnguard").contains("[chat] You joined Dawnguard."));
        NpcEntity herald = spawn("herald", 0.5, 3.5);
        // Dawnguard and Vampire Court exclude each other in both directions, as this line and the
        // dawnguard join below show.
        assertTrue(choose(herald, 30).contains("You can't join Vampire Court while you belong to Dawnguard."));
        assertTrue(run("/welsaren faction leave Dev dawnguard").contains("[chat] You left Dawnguard."));
        assertTrue(choose(herald, 30).contains("[chat] You joined Vampire Court."));
        assertTrue(run("/welsaren faction join Dev dawnguard").contains("You can't join Dawnguard while you belong to Vampire Court."));
        // Key 31 is the herald's Leave reply.
        assertTrue(choose(herald, 31).contains("[chat] You left Vampire Court."));
        assertTrue(PlayerData.get(game.player).factions().isEmpty());
    }

    @Test
    void reputationChangesAreClampedAndGroupedOnTheCard() throws Exception {
        while (ReputationCard.bottom() != 0) Thread.sleep(100); // a card from another test slides out
        run("/welsaren faction reputation Dev dawnguard set 95");
        run("/welsaren quest start Dev restless_dead");
        String out = run("/welsaren quest complete Dev restless_dead");
        assertTrue(out.contains("server -> Dev: welsaren:reputation_notice"), out);
        // Starting from 95, whatever the quest pays, reputation stops at the upper bound of 100.
        assertEquals(100, rep("dawnguard"));
        run("/welsaren faction reputation Dev dawnguard add -200");
        // 100 plus -200 would be -100, which is also the lower bound, so the clamp holds at -100.
        assertEquals(-100, rep("dawnguard"));

        NpcEntity herald = spawn("herald", -3.5, 0.5);
        choose(herald, 32);
        // The Give reply applies 25 and then 30, so from 0 the result is 55; the expected card
        // height is 4 + 8 + 33 + 4 = 49.
        assertEquals(55, rep("vampire_court"));
        // Two factions changed, one of them three times: two rows under the title.
        assertEquals(4 + 8 + 11 * 3 + 4, ReputationCard.bottom());
    }

    @Test
    void npcsOfAHostileFactionAttackThePlayerUntilNoLongerHostile() {
        NpcEntity bandit = spawn("bandit", 0.5, -6.5);
        // runNow leaves the output buffered; twenty ticks at neutral reputation must pass without
        // the bandit picking a target.
        game.runNow("wait 20");
        assertNull(bandit.getTarget());
        // bandits has hostile_below -10, and exactly -10 already makes the bandit attack, so the
        // bound counts as hostile.
        run("/welsaren faction reputation Dev bandits set -10");
        tickUntilTarget(bandit, game.player);
        run("/welsaren faction reputation Dev bandits set 0");
        tickUntilTarget(bandit, null);
        run("/welsaren faction join Dev dawnguard");
        // Joining Dawnguard makes the bandit hostile again even at 0, because bandits list
        // dawnguard as hostile.
        tickUntilTarget(bandit, game.player);
    }

    @Test
    void killsCostTheVictimsFactionsAndPayTheirEnemies() {
        NpcEntity weakling = spawn("weakling", 3.5, 3.5);
        run("attack " + weakling.getStringUUID());
        // The weakling has 1 health, so a single attack kills it.
        assertTrue(weakling.isDeadOrDying());
        // Killing a bandit costs kill_member -20; thieves are allied with ally_share 0.25, giving
        // -20 × 0.25 = -5; dawnguard, which bandits list as hostile, gains 2.
        assertEquals(List.of(-20, 2, -5), List.of(rep("bandits"), rep("dawnguard"), rep("thieves")));

        run("/summon minecraft:zombie 3.5 64 -3.5");
        Entity zombie = game.server.overworld().getEntities(EntityType.ZOMBIE, z -> true).get(0);
        run("attack " + zombie.getStringUUID());
        run("wait 10");
        // The player hits the zombie first and /kill finishes it, and the expected values count
        // the kill as the player's: dawnguard goes from 2 to 4 and vampire_court drops by 5.
        run("/kill " + zombie.getStringUUID());
        assertEquals(List.of(0, 4, -5), List.of(rep("undead"), rep("dawnguard"), rep("vampire_court")));
    }

    @Test
    void hitsWarnThenCostAtMostOncePerCooldownAndCallNearbyGuards() {
        // Placed around x 20 to stay away from NPCs spawned by other tests; near is 10 blocks from
        // the bandit and far is 30.
        NpcEntity bandit = spawn("bandit", 20.5, 0.5);
        NpcEntity near = spawn("thief", 20.5, 10.5);
        NpcEntity far = spawn("thief", 20.5, 30.5);
        String hit = "attack " + bandit.getStringUUID();
        run(hit);
        assertEquals("Back off!", bandit.speech().getString());
        // The first hit only speaks the hit_warning line and costs nothing.
        assertEquals(0, rep("bandits"));
        assertNull(near.getTarget());
        run("wait 20");
        run(hit);
        // The second hit costs attack_member -5, and the ally share of 0.25 makes -1.25, which
        // ends as -1 for thieves.
        assertEquals(List.of(-5, -1), List.of(rep("bandits"), rep("thieves")));
        // Only the thief 10 blocks away answers the call; the one 30 blocks away stays idle.
        assertSame(game.player, near.getTarget());
        assertNull(far.getTarget());
        run("wait 20");
        run(hit);
        // Twenty ticks after a costly hit is still inside the cooldown, so the third hit costs
        // nothing.
        assertEquals(-5, rep("bandits"));
        run("wait 80");
        run(hit);
        // By now 100 ticks have passed since the second hit, so the fourth hit costs -5 again: -5
        // - 5 = -10.
        assertEquals(-10, rep("bandits"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void standingsScreenListsVisibleFactionsMemberFirstWithTheirTiers() throws Exception {
        run("/welsaren faction join Dev thieves");
        run("/welsaren faction reputation Dev vampire_court set 55");
        run("/welsaren faction reputation Dev bandits set -30");
        run("/welsaren faction reputation Dev secret set 40");
        run("key key.welsaren.factions");
        // The key press makes the server send the standings packet within two ticks.
        assertTrue(run("wait 2").contains("server -> Dev: welsaren:faction_standings"));
        FactionsScreen screen = assertInstanceOf(FactionsScreen.class, game.minecraft.gui.screen());
        // Reads the private rows field by reflection, so renaming that field breaks this test.
        var field = FactionsScreen.class.getDeclaredField("rows");
        field.setAccessible(true);
        List<String> rows = ((List<FactionStandingsPayload.Row>) field.get(screen)).stream()
                .map(r -> r.name().getString() + " " + r.member() + " " + r.reputation() + " "
                        + r.standing().getString() + " " + r.relation()).toList();
        // The member faction comes first; Secret Circle is left out despite reputation 40 because
        // it is hidden, and Bandits at -30 reads Disliked and hostile.
        assertEquals(List.of("Thieves Guild true 0 Neutral allied", "Bandits false -30 Disliked hostile",
                "Dawnguard false 0 Neutral neutral", "Vampire Court false 55 Kin allied"), rows);
        run("press 41");
        run("/factions");
        // After key 41, /factions must reopen the screen, which shows as a screen line after one
        // tick.
        assertTrue(run("wait 1").contains("[screen] FactionsScreen"));
    }
}
