// Stand-in (plain host) for the game's item data component type, with the codec that writes it.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public record DataComponentType<T>(String name, Codec<T> codec) {
    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
