// Replacement for the game's registry-aware packet buffer, written for this project; no registries here.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The buffer play-phase payloads are coded on. The game also carries registry access; this stand-in does not. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
