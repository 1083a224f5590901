// Stand-in (plain host) for the game's damage source factory.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * generic and genericKill build a new source on each call, where the game's factory reuses one
 * instance of each.
 */
public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob, mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return new DamageSource("arrow", arrow, owner); }
    public DamageSource generic() { return new DamageSource("generic", null, null); }
    public DamageSource genericKill() { return new DamageSource("genericKill", null, null); }
}
