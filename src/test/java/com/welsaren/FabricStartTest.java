/*
 * Starts the game, lists templates and stops the server. It then checks the startup log, the
 * manifest and quest payloads sent to the player Dev, the listed guard template, and the default
 * faction, NPC and respawn files in the world's welsaren folder.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;

import org.junit.jupiter.api.Test;

class FabricStartTest {

    @Test
    void startsListsTemplatesAndSavesOnStop() throws Exception {
        Game game = GameTestSupport.game();
        game.runNow("/welsaren list");
        game.runNow("stop");
        // Output is read after stop, so it spans startup, the listing and shutdown.
        String out = GameTestSupport.output();
        Path content = GameTestSupport.world().resolve("welsaren");

        assertTrue(out.contains("NPC Maker starting on Fabric"), out);
        assertTrue(out.contains("server -> Dev: welsaren:custom_manifest"), out);
        assertTrue(out.contains("server -> Dev: welsaren:quest_sync"), out);
        assertTrue(out.contains("example_guard — Dawnguard Sentry"), out);
        for (String faction : new String[] {"dawnguard", "undead", "vampire_court"}) {
            assertTrue(Files.exists(content.resolve("factions/" + faction + ".json")), faction);
        }
        assertTrue(Files.exists(content.resolve("npcs/example_guard.json")));
        assertTrue(Files.exists(content.resolve("respawns.json")));
    }
}
