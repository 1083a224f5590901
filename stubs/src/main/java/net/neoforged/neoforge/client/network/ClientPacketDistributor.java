// Stand-in (plain host) for NeoForge's client-to-server sending: the payload goes through its
// registered codec both ways, is printed, and reaches the server handler.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /** To the server, as the server's player with this client player's UUID. */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        sendToServer((ServerPlayer) mc.level.getEntity(mc.player.getUUID()), payload);
    }

    /** The stand-in's delivery: through the codec, then the server handler with that player. */
    @SuppressWarnings("unchecked")
    public static void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Entry entry = PayloadRegistrar.TO_SERVER.get(payload.type().id());
        CustomPacketPayload decoded = PacketDistributor.roundTrip(entry, payload);
        System.out.println("[payload] " + player.getGameProfile().name() + " -> server: " + payload.type().id());
        ((IPayloadHandler<CustomPacketPayload>) entry.handler()).handle(decoded, () -> player);
    }
}
