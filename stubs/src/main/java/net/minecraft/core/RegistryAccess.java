// Stand-in (plain host) for the registries a server knows; its serialization context is the
// plain ops, since the built-in registries are global here.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
        return ops;
    }
}
