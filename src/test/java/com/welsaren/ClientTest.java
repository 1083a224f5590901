/*
 * Checks the client side in the same game process as the server. The checks cover the start order,
 * which renderer an NPC gets, that the factions key sends its request and opens the standings
 * screen, and that the speech-bubble command saves the client config.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welsaren.client.FactionsScreen;
import com.welsaren.client.NpcRenderer;
import com.welsaren.entity.NpcEntityTypes;

import java.nio.file.Files;

import net.minecraft.client.main.Game;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The client half, started by the loader's client entry point in the same process. */
class ClientTest {

    @Test
    void clientStartsAndTheFactionsKeyOpensTheStandings() throws Exception {
        Game game = GameTestSupport.game();
        String out = GameTestSupport.startOutput();
        // The start output must log the client starting after the server.
        assertTrue(out.indexOf("Client started") > out.indexOf("Server started"), out);
        GameTestSupport.output();

        game.runNow("/welsaren spawn example_guard ~2 ~ ~");
        game.tick();
        // The NPC spawned by the command just before is fetched from the server's overworld, and
        // its renderer is then asked of the client dispatcher.
        Entity npc = game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> true).get(0);
        assertInstanceOf(NpcRenderer.class, game.minecraft.getEntityRenderDispatcher().getRenderer(npc));

        game.runNow("key key.welsaren.factions");
        // Waiting two ticks gives the request packet and the reply time to arrive before the
        // screen is checked.
        game.runNow("wait 2");
        out = GameTestSupport.output();
        assertTrue(out.contains("Dev -> server: welsaren:request_factions"), out);
        assertInstanceOf(FactionsScreen.class, game.minecraft.gui.screen());
        assertNotNull(game.minecraft.renderFrame());
        // After this key press no screen may be open.
        game.runNow("press 41");
        assertTrue(game.minecraft.gui.screen() == null);
    }

    @Test
    void npcBubblesIsAClientCommandThatSavesTheSetting() throws Exception {
        Game game = GameTestSupport.game();
        GameTestSupport.output();
        game.runNow("/npcbubbles off");
        assertTrue(GameTestSupport.output().contains("hidden"));
        // The command writes the setting into the client's own config file in the game directory,
        // so the check reads the file itself rather than the in-memory value.
        String config = Files.readString(game.gameDir.resolve("config/welsaren-client.json"));
        assertTrue(config.contains("\"show_speech_bubbles\": false"), config);
        game.runNow("/npcbubbles");
        assertTrue(GameTestSupport.output().contains("shown"));
    }
}
