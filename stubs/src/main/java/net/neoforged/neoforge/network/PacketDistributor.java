// Stand-in (plain host) for NeoForge's server-to-client sending: the payload goes through its
// registered codec both ways, is printed, and reaches the client handler.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Where payloads to a client go after their round trip: the stand-in client, once it is up. */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> clientDelivery = (player, payload) -> {};

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(PayloadRegistrar.TO_CLIENT.get(payload.type().id()), payload);
        System.out.println("[payload] server -> " + player.getGameProfile().name() + ": " + payload.type().id());
        clientDelivery.accept(player, decoded);
    }

    @SuppressWarnings("unchecked")
    public static CustomPacketPayload roundTrip(PayloadRegistrar.Entry entry, CustomPacketPayload payload) {
        if (entry == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for this direction");
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
        return RegistryFriendlyByteBuf.roundTrip(codec, payload);
    }
}
