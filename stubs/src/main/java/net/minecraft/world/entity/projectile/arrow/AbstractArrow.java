// Stand-in (plain host) for the game's arrow: damage by speed, credited to its shooter.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }

    @Override
    protected void onHitEntity(ServerLevel level, LivingEntity target) {
        // Unlike the game's arrow, no critical bonus is ever added.
        float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
        target.hurtServer(level, level.damageSources().arrow(this, getOwner()), damage);
    }
}
