// Stand-in (plain host) for the game's mob: goal selectors, navigation, look control, a target,
// a home restriction and the straight-line movement that the navigation asks for.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    protected final MoveControl moveControl;
    private final Sensing sensing;
    private @Nullable LivingEntity target;
    private boolean persistenceRequired;
    private boolean aggressive;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.sensing = new Sensing(this);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    protected void registerGoals() {}

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public Sensing getSensing() { return sensing; }
    public GoalSelector goalSelector() { return goalSelector; }
    public GoalSelector targetSelector() { return targetSelector; }

    public @Nullable LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean removeWhenFarAway(double distSq) { return true; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public int getHeadRotSpeed() { return 10; }

    // Home restriction.
    public void setHomeTo(BlockPos pos, int radius) {
        this.homePosition = pos;
        this.homeRadius = radius;
    }
    public void clearHome() { this.homeRadius = -1; }
    public boolean hasHome() { return homeRadius != -1; }
    public BlockPos getHomePosition() { return homePosition; }
    public int getHomeRadius() { return homeRadius; }
    public boolean isWithinHome() { return isWithinHome(blockPosition()); }
    public boolean isWithinHome(BlockPos pos) { return !hasHome() || homePosition.distSqr(pos) < (double) homeRadius * homeRadius; }

    /** A melee hit with the mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Only damage is applied here; the game also adds knockback and enchantment effects on a
        // hit.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + getMainHandItem().getAttackDamageBonus();
        boolean hurt = target.hurtServer(level, level.damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        // Measures centre distance here: two mobs 0.6 wide reach 0.3 + 0.3 + 1.4 = 2.0 blocks; the
        // game tests a widened attack box against the target's hitbox.
        double reach = getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + 1.4;
        return distanceToSqr(target) <= reach * reach;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    /** Now and then, more likely the longer it was quiet, the mob makes its ambient sound. */
    @Override
    public void tick() {
        super.tick();
        if (isAlive() && level() instanceof ServerLevel && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    public int getAmbientSoundInterval() { return 80; }
    protected @Nullable SoundEvent getAmbientSound() { return null; }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, 1.0f, 1.0f);
    }

    /** Each worn or held stack drops by its slot's drop chance. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && random.nextFloat() < getDropChance(slot)) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /** Runs the target and goal selectors, then the navigation, the move and the look control. */
    @Override
    public void aiStep() {
        noActionTime++;
        if (!(level() instanceof ServerLevel)) return;
        // Unlike the game, no despawn check follows; a player within 32 blocks only resets the
        // idle count.
        if (level().getNearestPlayer(this, 32) != null) noActionTime = 0;
        if (target != null && !target.isAlive()) target = null;
        // Sensing is not ticked here; the game clears its line-of-sight cache each step before the
        // selectors run.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }
}
