// Stand-in (plain host) for the game's bootstrap: the vanilla registries filled before any mod loads.
package net.minecraft.server;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Only runs these classes' static setup; the game's bootstrap also freezes the built-in
        // registries after filling them.
        for (Class<?> c : new Class<?>[] {Blocks.class, Items.class, EntityType.class, SoundEvents.class, ParticleTypes.class,
                MobEffects.class, Potions.class, DefaultAttributes.class}) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
