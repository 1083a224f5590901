// Stand-in (plain host) for starting the game with the mod: Fabric unless "neoforge" is given,
// "--no-op" logs the player in without operator rights, "--creative" in creative mode. Reads what
// the player does from standard input, one line at a time, and ticks 20 times a second.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.loader.impl.FabricHost;
import net.neoforged.fml.loading.NeoForgeHost;

public final class Main {
    private static final String END = "\u0000end";

    private Main() {}

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        LoaderHost loader = options.contains("neoforge") ? new NeoForgeHost() : new FabricHost();
        Game game = new Game(Path.of("run"), loader, !options.contains("--no-op"));
        if (options.contains("--creative")) game.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // End of input stops the game like "stop".
            }
            lines.add(END);
        }, "input");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!game.isStopped()) {
            game.tick();
            if (!game.isWaiting()) {
                String line = lines.poll();
                if (line == END) game.stop();
                else if (line != null) {
                    System.out.println("> " + line);
                    game.run(line);
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }
}
