/*
 * Starts the game on the NeoForge host and checks the start message, then exercises both sides:
 * spawning and using an NPC sends open_dialogue and opens DialogueScreen, /npcbubbles off reports
 * hidden, and /factions opens FactionsScreen. GameTestSupport keeps one game per JVM, so the
 * NeoForge host takes effect only when this is the first call in the JVM.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welsaren.client.DialogueScreen;
import com.welsaren.client.FactionsScreen;

import net.minecraft.client.main.Game;
import net.neoforged.fml.loading.NeoForgeHost;

import org.junit.jupiter.api.Test;

class NeoForgeStartTest {

    @Test
    void startsThroughTheModClassesAndRunsBothHalves() throws Exception {
        Game game = GameTestSupport.game(new NeoForgeHost(), true);
        assertTrue(GameTestSupport.startOutput().contains("NPC Maker starting on NeoForge"));
        // Drains the start text so the next check sees only the dialogue packet.
        GameTestSupport.output();
        game.runNow("/welsaren spawn example_guard ~2 ~ ~");
        game.runNow("use @n[type=welsaren:npc]");
        game.runNow("wait 2");
        assertTrue(GameTestSupport.output().contains("server -> Dev: welsaren:open_dialogue"));
        assertInstanceOf(DialogueScreen.class, game.minecraft.gui.screen());
        game.runNow("/npcbubbles off");
        assertTrue(GameTestSupport.output().contains("hidden"));
        game.runNow("/factions");
        game.runNow("wait 2");
        assertInstanceOf(FactionsScreen.class, game.minecraft.gui.screen());
    }
}
