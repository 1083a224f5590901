// Stand-in (plain host) for Fabric's living entity damage and death events.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    /**
     * Only after-events here; Fabric also has ALLOW_DAMAGE and ALLOW_DEATH.
     */
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(ls -> (e, s) -> ls.forEach(l -> l.afterDeath(e, s)));
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(ls -> (e, s, b, t, bl) -> ls.forEach(l -> l.afterDamage(e, s, b, t, bl)));

    private ServerLivingEntityEvents() {}

    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }

    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamage, float damageTaken, boolean blocked);
    }
}
