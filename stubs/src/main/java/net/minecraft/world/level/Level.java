// Stand-in (plain host) for the game's level: a flat world (solid ground below y = 64, air above,
// placed blocks kept), its entities, time of day and weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final com.mojang.serialization.Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = Identifier.CODEC.xmap(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::identifier);
    public static final int GROUND_Y = 64;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockState> placedBlocks = new HashMap<>();
    public final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime = 1000;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { this.gameTime = time; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setWeather(boolean raining, boolean thundering) { this.raining = raining || thundering; this.thundering = thundering; }
    public boolean isBrightOutside() { long t = dayTime % 24000; return t < 12542 || t > 23460; }
    public boolean isDarkOutside() { return !isBrightOutside(); }
    public RandomSource getRandom() { return random; }
    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.INSTANCE; }

    // Blocks.
    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = placedBlocks.get(pos);
        if (placed != null) return placed;
        return pos.getY() < GROUND_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Flags are ignored, no neighbour updates happen and true always comes back, where the game
     * can refuse a change, for example outside the build height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        placedBlocks.put(pos.immutable(), state);
        return true;
    }

    /**
     * Every position counts as loaded, unlike the game, which checks that the chunk is loaded.
     */
    public boolean isLoaded(BlockPos pos) { return true; }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Counts each solid block as a full cube and ignores entities, where the game tests
        // collision shapes and also colliding entities.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (getBlockState(new BlockPos(x, y, z)).isSolid()) return false;
        return true;
    }

    /** The top of the solid column at {@code pos}: where an entity stands. */
    public double groundHeightAt(BlockPos pos) {
        int y = Math.max(pos.getY(), GROUND_Y);
        while (y > GROUND_Y - 64 && !getBlockState(new BlockPos(pos.getX(), y - 1, pos.getZ())).isSolid()) y--;
        while (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isSolid()) y++;
        return y;
    }

    /** Sky light by time of day, or the brightest placed light within reach. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Sky light ignores any cover, and placed light falls off by block distance straight
        // through solid blocks, unlike the game's propagated light.
        int light = isBrightOutside() ? 15 : 4;
        for (Map.Entry<BlockPos, BlockState> e : placedBlocks.entrySet()) {
            int emission = e.getValue().getLightEmission();
            if (emission > 0) {
                BlockPos p = e.getKey();
                int dist = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
                light = Math.max(light, emission - dist);
            }
        }
        return light;
    }

    // Entities.
    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        entity.setLevel(this);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public @Nullable Entity getEntity(int id) { return entities.get(id); }

    public @Nullable Entity getEntity(UUID uuid) {
        for (Entity e : entities.values()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    public abstract List<? extends Player> players();

    public @Nullable Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public @Nullable Player getNearestPlayer(Entity from, double range) {
        Player best = null;
        for (Player p : players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            double d = p.distanceToSqr(from);
            if ((range < 0 || d < range * range) && (best == null || d < best.distanceToSqr(from))) best = p;
        }
        return best;
    }

    public <T extends Entity> @Nullable T getNearestEntity(Class<? extends T> type, Entity from, double range) {
        T best = null;
        for (Entity e : entities.values()) {
            if (e == from || !type.isInstance(e) || !e.isAlive()) continue;
            double d = e.distanceToSqr(from);
            if (d < range * range && (best == null || d < best.distanceToSqr(from))) best = type.cast(e);
        }
        return best;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.getType() == type && e.getBoundingBox().intersects(box) && filter.test((T) e)) out.add((T) e);
        }
        return out;
    }

    /** A sound at a spot, heard by the players near it (recorded on each). */
    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
