// Stand-in (plain host) for the server's list of online players, each saved in the world's
// playerdata folder and read back when it logs in.
package net.minecraft.server.players;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public @Nullable ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    private static Path file(ServerPlayer player) {
        // Saves are JSON files here; the game writes compressed NBT files ending in .dat.
        return player.getServer().getWorldPath(LevelResource.ROOT).resolve("playerdata/" + player.getStringUUID() + ".json");
    }

    /** Reads the player's save into it; false when it has none (a first login). */
    public boolean load(ServerPlayer player) throws IOException {
        if (!Files.exists(file(player))) return false;
        player.load(new ValueInput(JsonParser.parseString(Files.readString(file(player))).getAsJsonObject()));
        return true;
    }

    public void saveAll() throws IOException {
        for (ServerPlayer p : players) {
            JsonObject json = new JsonObject();
            p.saveWithoutId(new ValueOutput(json));
            Files.createDirectories(file(p).getParent());
            Files.writeString(file(p), new GsonBuilder().setPrettyPrinting().create().toJson(json));
        }
    }
}
