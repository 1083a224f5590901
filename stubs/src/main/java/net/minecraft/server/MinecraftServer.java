// Stand-in (plain host) for the game's server: one flat overworld, the online players, the
// command set, the world folder, and entity saving when it stops.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld exists here, so any other dimension key gives null; the game's server has
     * a level for each loaded dimension.
     */
    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) { return key == Level.OVERWORLD ? overworld : null; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    /**
     * Fixed at normal here; the game's server reads the difficulty from its world data.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, new Vec3(0, Level.GROUND_Y, 0), new Vec2(0, 0), null, PermissionSet.ALL_PERMISSIONS, false);
    }

    /** One server tick: every level ticks. The loaders' tick listeners run after it. */
    public void tickServer() {
        // The game's tick also runs scheduled tasks and autosaves and keeps pace with the clock;
        // here it only counts and ticks the overworld.
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick();
    }

    private Path entitiesFile() {
        return worldDir.resolve("entities.json");
    }

    private Path levelFile() {
        return worldDir.resolve("level.json");
    }

    /** The clock and weather of the world, kept with it as the game keeps them in its level data. */
    private void saveLevelData() throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("Time", overworld.getGameTime());
        json.addProperty("DayTime", overworld.getDayTime());
        json.addProperty("raining", overworld.isRaining());
        json.addProperty("thundering", overworld.isThundering());
        Files.writeString(levelFile(), json.toString());
    }

    private void loadLevelData() throws IOException {
        if (!Files.exists(levelFile())) return;
        JsonObject json = JsonParser.parseString(Files.readString(levelFile())).getAsJsonObject();
        overworld.setGameTime(json.get("Time").getAsLong());
        overworld.setDayTime(json.get("DayTime").getAsLong());
        overworld.setWeather(json.get("raining").getAsBoolean(), json.get("thundering").getAsBoolean());
    }

    /** Writes every entity through its save output, the players each in their own file (and the level's clock and weather). */
    public void saveEntities() throws IOException {
        // Everything is written as JSON in the world folder, unlike the game, which stores
        // entities in chunk region files and players as compressed NBT.
        playerList.saveAll();
        JsonArray all = new JsonArray();
        for (Entity e : overworld.getAllEntities()) {
            if (e instanceof ServerPlayer || e.isRemoved() || e.encodeId().isEmpty()) continue;
            JsonObject json = new JsonObject();
            json.addProperty("id", e.encodeId().get());
            e.saveWithoutId(new ValueOutput(json));
            all.add(json);
        }
        Files.createDirectories(worldDir);
        Files.writeString(entitiesFile(), new GsonBuilder().setPrettyPrinting().create().toJson(all));
        saveLevelData();
    }

    /** Reads back the entities saved when the server last stopped. */
    public void loadEntities() throws IOException {
        loadLevelData();
        if (!Files.exists(entitiesFile())) return;
        for (JsonElement element : JsonParser.parseString(Files.readString(entitiesFile())).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(json.get("id").getAsString()));
            Entity entity = type == null ? null : type.create(overworld, EntitySpawnReason.LOAD);
            if (entity == null) continue;
            entity.load(new ValueInput(json));
            overworld.addFreshEntity(entity);
        }
    }
}
