/*
 * Starts a game with GameTestSupport.game(false) and checks, by the replies, that /welsaren list
 * is refused, /factions still sends the standings payload, and /welsaren list works once the
 * player is in creative mode.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class PermissionTest {

    @Test
    void onlyOperatorsAndCreativePlayersRunWelsaren() throws Exception {
        Game game = GameTestSupport.game(false);
        GameTestSupport.output();
        game.runNow("/welsaren list");
        assertFalse(GameTestSupport.output().contains("NPC template(s)"));
        game.runNow("/factions");
        assertTrue(GameTestSupport.output().contains("welsaren:faction_standings"));
        game.player.setGameMode(GameType.CREATIVE);
        game.runNow("/welsaren list");
        assertTrue(GameTestSupport.output().contains("NPC template(s)"));
    }
}
