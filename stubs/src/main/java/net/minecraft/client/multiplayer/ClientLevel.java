// Stand-in (plain host) for the client's level. In this single-player stand-in the client sees the
// server level's own entities, so entity lookups go to it.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private final LocalPlayer player;

    public ClientLevel(ServerLevel server, LocalPlayer player) {
        super(server.dimension(), true);
        this.server = server;
        this.player = player;
    }

    @Override public long getGameTime() { return server.getGameTime(); }
    @Override public long getDayTime() { return server.getDayTime(); }
    @Override public @Nullable Entity getEntity(int id) { return server.getEntity(id); }
    @Override public @Nullable Entity getEntity(UUID uuid) { return server.getEntity(uuid); }
    @Override public Iterable<Entity> getAllEntities() { return server.getAllEntities(); }
    @Override public List<LocalPlayer> players() { return List.of(player); }
}
