// Stand-in (plain host) for the game's living entity: health, attributes, effects, equipment,
// damage and death (which call the loaders' listeners).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    /** The loaders' damage and death listeners; the stand-in Fabric and NeoForge add theirs here. */
    public static final List<DamageListener> DAMAGE_LISTENERS = new ArrayList<>();
    public static final List<DeathListener> DEATH_LISTENERS = new ArrayList<>();

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration = 10;
    public int deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected boolean dead;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private @Nullable LivingEntity lastHurtMob;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemTicks;
    private @Nullable InteractionHand usedHand;
    protected int noActionTime;
    private boolean permanentlyInvulnerable;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createLivingAttributes() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.ARMOR).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.SCALE);
    }

    /**
     * Defines no synced values here; the game keeps health and effect particle data in synced
     * entity data.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
        input.read("equipment", EQUIPMENT_CODEC).ifPresent(saved -> saved.forEach(this::setItemSlot));
        input.read("attributes", ATTRIBUTES_CODEC).ifPresent(saved -> {
            var own = attributes.byName();
            saved.forEach((name, base) -> { if (own.containsKey(name)) own.get(name).setBaseValue(base); });
        });
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);
        equipment.forEach((slot, stack) -> { if (!stack.isEmpty()) worn.put(slot, stack); });
        if (!worn.isEmpty()) output.store("equipment", EQUIPMENT_CODEC, worn);
        Map<String, Double> bases = new LinkedHashMap<>();
        attributes.byName().forEach((name, instance) -> bases.put(name, instance.getBaseValue()));
        // Only base values are saved here; the game also saves each attribute's modifiers.
        output.store("attributes", ATTRIBUTES_CODEC, bases);
        if (!effects.isEmpty()) {
            com.google.gson.JsonArray active = new com.google.gson.JsonArray();
            for (MobEffectInstance e : effects.values()) {
                com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                o.addProperty("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value())));
                o.addProperty("duration", e.getDuration());
                o.addProperty("amplifier", e.getAmplifier());
                active.add(o);
            }
            output.json().add("active_effects", active);
        }
    }

    private static final com.mojang.serialization.Codec<Map<String, Double>> ATTRIBUTES_CODEC =
            com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, com.mojang.serialization.Codec.DOUBLE);

    private static final com.mojang.serialization.Codec<Map<EquipmentSlot, ItemStack>> EQUIPMENT_CODEC =
            com.mojang.serialization.Codec.unboundedMap(net.minecraft.util.StringRepresentable.fromEnum(EquipmentSlot::values), ItemStack.CODEC);

    // Attributes.
    public AttributeMap getAttributes() { return attributes; }
    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    @Override public float getScale() { return attributes.hasAttribute(Attributes.SCALE) ? (float) getAttributeValue(Attributes.SCALE) : 1.0f; }

    // Health.
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    // Rotation.
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yaw) { this.yHeadRot = yaw; }
    @Override public void setYBodyRot(float yaw) { this.yBodyRot = yaw; }

    // Effects.
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    /**
     * Always replaces an instance of the same effect and returns true here; the game merges with
     * an existing instance and can refuse the effect.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        effect.getEffect().value().applyInstant(this, effect.getAmplifier());
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // Equipment.
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getWeaponItem() { return getMainHandItem(); }
    /**
     * Always the right arm here; in the game each entity type supplies its main arm.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public ItemStack getItemHeldByArm(HumanoidArm arm) { return arm == getMainArm() ? getMainHandItem() : getOffhandItem(); }

    // Using items.
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand != null ? usedHand : InteractionHand.MAIN_HAND; }
    public int getTicksUsingItem() { return isUsingItem() ? useItemTicks : 0; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemTicks = 0;
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemTicks = 0;
    }
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItem.getUseDuration(this) - useItemTicks);
        stopUsingItem();
    }
    private void tickUsingItem() {
        if (useItem.isEmpty()) return;
        useItemTicks++;
        int duration = useItem.getUseDuration(this);
        if (duration > 0 && useItemTicks >= duration && useItem.getItem().finishesOnUse()) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            InteractionHand hand = usedHand;
            stopUsingItem();
            if (hand != null) setItemInHand(hand, result);
        }
    }

    // Combat.
    public @Nullable LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }
    public @Nullable Player getLastHurtByPlayer() { return lastHurtByPlayer; }
    public @Nullable LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity target) {
        if (target instanceof LivingEntity l) lastHurtMob = l;
        lastHurtMobTimestamp = tickCount;
    }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && (p.isCreative() || p.isSpectator())); }
    /**
     * Only compares levels here; the game also limits the distance and casts a ray that blocks can
     * stop.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public int getNoActionTime() { return noActionTime; }
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return permanentlyInvulnerable || isInvulnerable() && !source.isCreativePlayer(); }
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.permanentlyInvulnerable = invulnerable; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A kill goes through the invulnerability left by the last hit; other damage waits for it.
        if (!isAlive() || isInvulnerableTo(level, source) || hurtTime > 0 && !source.getMsgId().equals("genericKill")) return false;
        // Armor cuts a fixed share here, e.g. 10 armor turns 10 damage into 10 × 0.6 = 6; the
        // game's formula also weighs the damage, armor toughness, protection enchantments and
        // effects.
        float taken = Math.max(0, amount * (1 - Math.min(20, getArmorValue()) / 25.0f));
        health = Math.max(0, health - taken);
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
            if (attacker instanceof Player p) {
                lastHurtByPlayer = p;
                lastHurtByPlayerMemoryTime = 100;
            }
            Entity direct = source.getDirectEntity() != null ? source.getDirectEntity() : attacker;
            knockback(0.4, getX() - direct.getX(), getZ() - direct.getZ());
        }
        SoundEvent hurt = getHurtSound(source);
        if (hurt != null && health > 0) playSound(hurt, 1.0f, 1.0f);
        for (DamageListener l : List.copyOf(DAMAGE_LISTENERS)) l.afterDamage(this, source, amount, taken);
        if (health <= 0) die(source);
        return true;
    }

    public void knockback(double strength, double dx, double dz) {
        strength *= 1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        double len = Math.sqrt(dx * dx + dz * dz);
        if (strength <= 0 || len < 1.0E-5) return;
        // Adds the push to current motion with a fixed lift of 0.2; the game halves current
        // horizontal motion first and lifts only an entity on the ground.
        setDeltaMovement(getDeltaMovement().add(dx / len * strength, 0.2, dz / len * strength));
        setOnGround(false);
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        SoundEvent sound = getDeathSound();
        if (sound != null) playSound(sound, 1.0f, 1.0f);
        // Drops only the custom loot here; the game also rolls the loot table and drops
        // experience.
        if (level() instanceof ServerLevel server) dropCustomDeathLoot(server, source);
        for (DeathListener l : List.copyOf(DEATH_LISTENERS)) l.afterDeath(this, source);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source) {}

    protected @Nullable SoundEvent getHurtSound(DamageSource source) { return null; }
    protected @Nullable SoundEvent getDeathSound() { return null; }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        // Who last hurt it is forgotten 100 ticks after the hit.
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) lastHurtByPlayer = null;
        // The body stays for 20 ticks after death, then it is gone.
        if (isDeadOrDying() && ++deathTime >= 20 && !(this instanceof Player)) remove(RemovalReason.KILLED);
        tickUsingItem();
        for (MobEffectInstance e : List.copyOf(effects.values())) {
            if (!e.tick(this)) effects.remove(e.getEffect());
        }
        if (isAlive()) aiStep();
    }

    /** Living movement: the stand-in steps toward what the AI set, in {@link Mob}. */
    public void aiStep() {}

    public interface DamageListener {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamage, float damageTaken);
    }

    public interface DeathListener {
        void afterDeath(LivingEntity entity, DamageSource source);
    }
}
