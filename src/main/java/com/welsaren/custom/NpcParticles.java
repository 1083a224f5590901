package com.welsaren.custom;

import com.welsaren.Constants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;

/**
 * 32 particle types backing the custom particles of custom/particles/; each uploaded
 * particle is mapped to one of these slots.
 */
public final class NpcParticles {
    public static final List<SimpleParticleType> CUSTOM = new ArrayList<>();

    static {
        // List index equals slot number, and the count follows CustomContent.PARTICLE_SLOTS.
        for (int i = 0; i < CustomContent.PARTICLE_SLOTS; i++) CUSTOM.add(new Slot());
    }

    private NpcParticles() {
    }

    public static Identifier id(int slot) {
        // Same "custom_" + slot naming as CustomContent.particleType.
        return Constants.id("custom_" + slot);
    }

    private static final class Slot extends SimpleParticleType {
        Slot() {
            super(false);
        }
    }
}
