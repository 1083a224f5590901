// Stand-in (plain host) for NeoForge's damage events.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() { return entity; }
    public DamageSource getSource() { return source; }

    /** After the damage is taken: how much health it cost. */
    public static class Post extends LivingDamageEvent {
        private final float healthDamage;

        /**
         * NeoForge builds Post from a damage container; this stub takes the health cost directly.
         */
        public Post(LivingEntity entity, DamageSource source, float healthDamage) {
            super(entity, source);
            this.healthDamage = healthDamage;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
