// Stand-in (plain host) for the game's status effect: instant healing, or health changed every
// so many ticks.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final float instantHealth;
    private final float healthPerPulse;
    private final int pulseTicks;

    public MobEffect(MobEffectCategory category, float instantHealth, float healthPerPulse, int pulseTicks) {
        this.category = category;
        this.instantHealth = instantHealth;
        this.healthPerPulse = healthPerPulse;
        this.pulseTicks = pulseTicks;
    }

    public MobEffectCategory getCategory() { return category; }

    public void applyInstant(LivingEntity entity, int amplifier) {
        // Heals instantHealth × (amplifier + 1), 12 at amplifier 2; the game heals 4 << amplifier,
        // 16.
        if (instantHealth != 0) entity.setHealth(entity.getHealth() + instantHealth * (amplifier + 1));
    }

    public void tick(LivingEntity entity, int age, int amplifier) {
        if (pulseTicks > 0 && age % Math.max(1, pulseTicks >> amplifier) == 0 && healthPerPulse != 0) {
            entity.setHealth(Math.max(healthPerPulse < 0 ? 1 : 0, entity.getHealth() + healthPerPulse));
        }
    }
}
