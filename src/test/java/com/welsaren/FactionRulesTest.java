/*
 * Checks how factions regard the player and other entities, how standing tiers and reputation
 * changes decode, and how reputation, joining and kills change player data. The game and its
 * content come from FactionsTest's setup, run once for the class. FactionsTest.clear resets player
 * state before each test. The small helpers wrap the relation, reputation, summon and decode calls
 * the assertions use.
 */
package com.welsaren;

import static com.welsaren.faction.Relation.ALLIED;
import static com.welsaren.faction.Relation.HOSTILE;
import static com.welsaren.faction.Relation.NEUTRAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.FactionDefinition;
import com.welsaren.faction.Factions;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.faction.PlayerFactions.JoinResult;
import com.welsaren.faction.Relation;
import com.welsaren.player.PlayerData;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The relation and reputation rules under the faction jobs, with FactionsTest's files in the started game. */
class FactionRulesTest {
    static Game game;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        FactionsTest.setUp();
        game = FactionsTest.game;
        player = game.player;
    }

    @BeforeEach
    void reset() {
        FactionsTest.clear();
    }

    static Relation view(String... factions) {
        // The relation toward the player of something holding all the listed factions at once.
        return Factions.relationToPlayer(List.of(factions), player);
    }

    static void set(String faction, int reputation) {
        PlayerData.get(player).setReputation(faction, reputation);
    }

    static LivingEntity summon(String type, EntityType<?> entityType) {
        FactionsTest.run("/summon minecraft:" + type + " 60 64 0");
        // Takes the first entity of that type in the overworld, so it relies on only one such
        // entity being present.
        return (LivingEntity) game.server.overworld().getEntities(entityType, e -> true).get(0);
    }

    static DataResult<FactionDefinition> decode(String json) {
        return FactionDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void aFactionRegardsThePlayerByMembershipRelationsThresholdsAndDefault() {
        // With no reputation the undead regard the player as hostile; reputation 50 turns that to
        // allied.
        assertEquals(HOSTILE, view("undead"));
        set("undead", 50);
        assertEquals(ALLIED, view("undead"));
        set("bandits", -9);
        // For bandits, -9 and 9 stay neutral and 10 is the first allied value.
        assertEquals(NEUTRAL, view("bandits"));
        set("bandits", 9);
        assertEquals(NEUTRAL, view("bandits"));
        set("bandits", 10);
        assertEquals(ALLIED, view("bandits"));
        set("bandits", 0);
        PlayerData.get(player).addFaction("thieves");
        // Joining thieves lifts bandits to allied at reputation 0, so a relation between factions
        // counts as well as reputation.
        assertEquals(ALLIED, view("bandits"));
        set("bandits", -10);
        // Reputation -10 overrides that allied relation and gives hostile; joining bandits itself
        // makes it allied again.
        assertEquals(HOSTILE, view("bandits"));
        PlayerData.get(player).addFaction("bandits");
        assertEquals(ALLIED, view("bandits"));
        set("dawnguard", 80);
        assertEquals(HOSTILE, view("dawnguard")); // only the bandits declare the two hostile
        // Thieves alone would give allied, yet with dawnguard in the list the result is hostile.
        assertEquals(HOSTILE, view("thieves", "dawnguard"));
        // A faction with no definition, like pirates, stays neutral.
        assertEquals(NEUTRAL, view("pirates"));
    }

    @Test
    void npcsRegardOtherEntitiesByTheirFactions() {
        NpcEntity sentry = FactionsTest.spawn("example_guard", 60.5, 4.5);
        NpcEntity bandit = FactionsTest.spawn("bandit", 60.5, 8.5);
        NpcEntity thief = FactionsTest.spawn("thief", 60.5, 12.5);
        NpcEntity herald = FactionsTest.spawn("herald", 60.5, 16.5);
        LivingEntity spider = summon("spider", EntityType.SPIDER);
        // The spider is not an NPC, so its factions come from its entity type, which maps to
        // bones.
        assertEquals(List.of("bones"), Factions.factionsOf(spider));
        assertEquals(NEUTRAL, Factions.relation(sentry, spider));
        assertEquals(HOSTILE, Factions.relation(sentry, summon("zombie", EntityType.ZOMBIE)));
        assertEquals(ALLIED, Factions.relation(thief, bandit));
        assertEquals(HOSTILE, Factions.relation(bandit, sentry));
        assertEquals(NEUTRAL, Factions.relation(herald, sentry));
        set("dawnguard", -50);
        // At -50 dawnguard's sentry counts the player as hostile, but the same player in creative
        // mode is not.
        assertTrue(Factions.isHostile(sentry, player));
        FactionsTest.run("/gamemode creative");
        assertFalse(Factions.isHostile(sentry, player));
    }

    @Test
    void standingTiersAndDecodedDefaults() {
        FactionDefinition custom = decode("{\"name\": \"X\", \"standings\": [{\"name\": \"Low\", \"min\": -50},"
                + " {\"name\": \"High\", \"min\": 50}, {\"name\": \"Mid\", \"min\": 0}], \"reputation_changes\": {\"kill_member\": -5}}")
                .getOrThrow();
        // Tiers are listed out of order but matched by min: -100 lies below every min yet still
        // gets the lowest, Low; 49 is under High's 50, so it is Mid.
        assertEquals(List.of("Low", "Low", "Mid", "High"),
                Stream.of(-100, -50, 49, 50).map(r -> custom.standingFor(r).name()).toList());
        // Only kill_member was given; the other three values keep their defaults of -2, 2 and 0.5.
        assertEquals(new FactionDefinition.ReputationChanges(-5, -2, 2, 0.5f), custom.reputationChanges());
        FactionDefinition plain = decode("{\"name\": \"Y\"}").getOrThrow();
        // The default tiers trace as -50 Hated, -20 Disliked, -19 through 19 Neutral, 20 Friendly
        // and 75 Revered.
        assertEquals(List.of("Hated", "Disliked", "Neutral", "Neutral", "Friendly", "Revered"),
                Stream.of(-50, -20, -19, 19, 20, 75).map(r -> plain.standingFor(r).name()).toList());
        // An empty tier list and a hostile_below of -101 both fail to decode.
        assertTrue(decode("{\"name\": \"Z\", \"standings\": []}").isError());
        assertTrue(decode("{\"name\": \"Z\", \"hostile_below\": -101}").isError());
    }

    @Test
    void reputationIsClampedAndNoticedOnlyWhenItMoves() {
        FactionsTest.run("/welsaren faction reputation Dev dawnguard set 100");
        // Adding 10 at 100 leaves 100, and setting 100 again changes nothing; neither sends a
        // reputation_notice, because the value did not move.
        assertFalse(FactionsTest.run("/welsaren faction reputation Dev dawnguard add 10").contains("reputation_notice"));
        assertFalse(FactionsTest.run("/welsaren faction reputation Dev dawnguard set 100").contains("reputation_notice"));
        assertEquals(100, PlayerData.get(player).reputation("dawnguard"));
        // For an undefined faction the change returns 0 and stores no entry.
        assertEquals(0, PlayerFactions.changeReputation(player, "pirates", 5));
        assertFalse(PlayerData.get(player).allReputation().containsKey("pirates"));
    }

    @Test
    void anExclusionDeclaredOnOneSideKeepsTheFactionsApartEitherWay() {
        assertEquals(JoinResult.JOINED, PlayerFactions.join(player, "bandits"));
        assertEquals(JoinResult.ALREADY_MEMBER, PlayerFactions.join(player, "bandits"));
        // The exclusion holds in both directions: bandits members cannot join watch, and after
        // switching, watch members cannot join bandits.
        assertFalse(PlayerFactions.canJoin(player, "watch"));
        assertEquals(JoinResult.EXCLUDED, PlayerFactions.join(player, "watch"));
        PlayerFactions.leave(player, "bandits");
        assertEquals(JoinResult.JOINED, PlayerFactions.join(player, "watch"));
        assertEquals(JoinResult.EXCLUDED, PlayerFactions.join(player, "bandits"));
        assertEquals(JoinResult.UNKNOWN_FACTION, PlayerFactions.join(player, "pirates"));
    }

    @Test
    void factionsHostileToTheVictimsGainEvenWhenTheyKeepNoStanding() {
        NpcEntity sentry = FactionsTest.spawn("example_guard", 60.5, -10.5);
        FactionsTest.run("attack " + sentry.getStringUUID());
        FactionsTest.run("wait 10");
        FactionsTest.run("/kill " + sentry.getStringUUID());
        PlayerData data = PlayerData.get(player);
        // The attack, the 10-tick wait and the kill leave dawnguard at -10 and the three factions
        // named next at 2 each, even from no earlier standing; thieves stays at 0.
        assertEquals(List.of(-10, 2, 2, 2, 0), Stream.of("dawnguard", "undead", "vampire_court", "bandits", "thieves")
                .map(data::reputation).toList());
    }

    @Test
    void aWarningLapsesAfter200TicksAndCreativePlayersCallNoGuards() {
        NpcEntity bandit = FactionsTest.spawn("bandit", 60.5, -30.5);
        NpcEntity thief = FactionsTest.spawn("thief", 60.5, -25.5);
        String hit = "attack " + bandit.getStringUUID();
        FactionsTest.run("/gamemode creative");
        // In creative mode the first hit only warns. After 210 ticks, past the 200-tick lapse, the
        // next hit is a fresh warning and costs nothing.
        FactionsTest.run(hit);
        FactionsTest.run("wait 210");
        FactionsTest.run(hit);
        assertEquals(0, PlayerData.get(player).reputation("bandits"));
        FactionsTest.run("wait 20");
        // This hit comes 20 ticks after a warning that still stands, so it costs 5; being in
        // creative mode, the player draws no target from the nearby thief.
        FactionsTest.run(hit);
        assertEquals(-5, PlayerData.get(player).reputation("bandits"));
        assertNull(thief.getTarget());
    }
}
