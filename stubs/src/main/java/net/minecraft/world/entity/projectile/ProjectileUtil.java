// Stand-in (plain host) for the game's projectile helpers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** An arrow leaving the mob's eyes, its damage scaled by the draw power. */
    public static AbstractArrow getMobArrow(LivingEntity mob, ItemStack ammo, float power, ItemStack weapon) {
        Arrow arrow = new Arrow(EntityType.ARROW, mob.level());
        arrow.setOwner(mob);
        arrow.setPos(mob.getX(), mob.getEyeY() - 0.1, mob.getZ());
        arrow.setBaseDamage(arrow.getBaseDamage() * Math.max(0.1, power) + mob.getRandom().nextGaussian() * 0.25);
        return arrow;
    }
}
