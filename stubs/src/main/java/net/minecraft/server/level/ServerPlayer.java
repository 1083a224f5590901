// Stand-in (plain host) for the player on the server: chat printed to standard output, and what
// particles and sounds reached it printed and kept for reading.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** Particle types and sounds sent to this player, newest last, for reading in tries. */
    public final List<String> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }
    public void setGameMode(GameType type) { this.gameType = type; }
    public GameType gameMode() { return gameType; }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Chat, or with {@code overlay} the line above the hotbar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public void receiveParticles(ParticleOptions particle, int count) {
        remember("particle", particle + " x" + count);
    }

    public void receiveSound(SoundEvent sound) {
        remember("sound", sound.location().toString());
    }

    /** Kept, and printed the way the host prints each payload that reaches the player. */
    private void remember(String kind, String what) {
        System.out.println("[" + kind + "] server -> " + getGameProfile().name() + ": " + what);
        received.add(kind + " " + what);
        if (received.size() > 200) received.remove(0);
    }
}
