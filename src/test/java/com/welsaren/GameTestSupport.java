package com.welsaren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricHost;
import net.minecraft.client.main.Game;
import net.minecraft.client.main.LoaderHost;

/**
 * Starts the stand-in game with the mod through its entry points (Fabric unless a test asks for
 * NeoForge), once per test class (the build runs each test class in its own JVM), and keeps what
 * it printed.
 */
public final class GameTestSupport {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Game game;
    private static String startOutput;

    private GameTestSupport() {}

    public static Game game() throws IOException {
        return game(true);
    }

    public static Game game(boolean operator) throws IOException {
        return game(new FabricHost(), operator);
    }

    /** The game on a loader, the player an operator or not (both fixed by the first call). */
    public static synchronized Game game(LoaderHost loader, boolean operator) throws IOException {
        if (game == null) {
            PrintStream both = new PrintStream(OUT, true, StandardCharsets.UTF_8);
            System.setOut(both);
            System.setErr(both);
            game = new Game(Files.createTempDirectory("welsaren-game"), loader, operator);
            startOutput = OUT.toString(StandardCharsets.UTF_8);
        }
        return game;
    }

    /** What the start printed. */
    public static String startOutput() throws IOException {
        game();
        return startOutput;
    }

    /** Everything printed since the last call. */
    public static synchronized String output() {
        String text = OUT.toString(StandardCharsets.UTF_8);
        OUT.reset();
        return text;
    }

    /** Writes {@code welsaren/<name>.json} in the world, single quotes standing for double ones. */
    public static void file(String name, String json) throws IOException {
        Path path = world().resolve("welsaren/" + name + ".json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, json.replace('\'', '"'));
    }

    public static Path world() throws IOException {
        return game().server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
    }
}
