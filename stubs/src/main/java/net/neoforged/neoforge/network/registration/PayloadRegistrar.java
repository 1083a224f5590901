// Stand-in (plain host) for NeoForge's payload registrar: each type with its codec and handler,
// per direction, which the stand-in networking calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Unlike NeoForge, which passes registrations to its network registry, this stub keeps each codec
 * and handler in two public static maps, one per direction, keyed by payload id.
 */
public class PayloadRegistrar {
    public record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec, IPayloadHandler<?> handler) {
    }

    public static final Map<Identifier, Entry> TO_CLIENT = new HashMap<>();
    public static final Map<Identifier, Entry> TO_SERVER = new HashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, type, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, type, codec, handler);
    }

    private PayloadRegistrar add(Map<Identifier, Entry> map, CustomPacketPayload.Type<?> type,
            StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec, IPayloadHandler<?> handler) {
        if (map.putIfAbsent(type.id(), new Entry(codec, handler)) != null) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        return this;
    }
}
