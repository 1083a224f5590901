// Stand-in (plain host) for Fabric's player join event.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(ls -> (h, s, m) -> ls.forEach(l -> l.onPlayReady(h, s, m)));

    private ServerPlayConnectionEvents() {}

    public interface Join {
        void onPlayReady(Handler handler, PacketSender sender, MinecraftServer server);
    }

    /** The joining player's connection; only its player is read. */
    public record Handler(ServerPlayer player) {
        public ServerPlayer getPlayer() {
            return player;
        }
    }

    /** Sends to the joining player. */
    public record PacketSender(ServerPlayer player) {
    }
}
