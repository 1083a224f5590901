// Stand-in (plain host) for the server's level: ticks its entities, sends particles to players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DamageSources damageSources = new DamageSources();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public DamageSources damageSources() { return damageSources; }
    public Difficulty getDifficulty() { return server.getDifficulty(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players().stream().filter(filter).toList();
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e.getType() == type && filter.test((T) e)) out.add((T) e);
        return out;
    }

    /** One tick: time moves on and every entity ticks. */
    public void tick() {
        // Game and day time always advance here; the game advances day time only while the
        // daylight cycle rule is on, and its tick also runs weather, chunks and block updates.
        gameTime++;
        dayTime++;
        for (Entity e : List.copyOf(entities.values())) {
            if (!e.isRemoved()) e.tick();
        }
    }

    /** Particles for every player within 32 blocks; returns how many players got them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) {
            if (sendParticles(p, particle, false, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        }
        return sent;
    }

    /** Particles for one player, if within range (512 blocks when forced, else 32). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        double range = overrideLimiter ? 512 : 32;
        if (player.level() != this || player.distanceToSqr(x, y, z) > range * range) return false;
        // Records the particle on the player instead of sending the game's particle packet to its
        // connection.
        player.receiveParticles(particle, count);
        return true;
    }

    @Override
    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = Math.max(16, 16 * volume);
        for (ServerPlayer p : players()) {
            if (p != except && p.distanceToSqr(x, y, z) < range * range) p.receiveSound(sound);
        }
    }
}
