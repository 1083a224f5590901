// Stand-in (plain host) for Fabric's server networking: every payload goes through its codec both
// ways and is printed; what the client sends reaches the receivers registered here.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Every payload is encoded and decoded with the codec registered for its direction and printed,
 * instead of going over a connection; clientbound payloads then go to clientDelivery, and
 * serverbound ones go straight to the receiver registered for their id on the caller's thread,
 * whereas Fabric runs receivers on the server thread.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    /** Where payloads to a client go after their round trip: the stand-in client, once it is up. */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> clientDelivery = (player, payload) -> {};

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundPlay().codec(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for SERVERBOUND");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(PayloadTypeRegistry.clientboundPlay(), payload);
        System.out.println("[payload] server -> " + player.getGameProfile().name() + ": " + payload.type().id());
        clientDelivery.accept(player, decoded);
    }

    /** A payload from the client: through its codec, then to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(PayloadTypeRegistry.serverboundPlay(), payload);
        System.out.println("[payload] " + player.getGameProfile().name() + " -> server: " + payload.type().id());
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(decoded, new Context(player));
    }

    static CustomPacketPayload roundTrip(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = registry.codec(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for this direction");
        return RegistryFriendlyByteBuf.roundTrip(codec, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * The context carries only the player and its server, while Fabric's context also offers a
     * response sender.
     */
    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return player.getServer();
        }
    }
}
