// Stand-in (plain host) for the game's entity: position, rotation, box, synched data and saving.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Entity {
    private static int nextId = 1;

    private final EntityType<?> type;
    private Level level;
    private int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public int tickCount;
    private boolean onGround = true;
    private @Nullable RemovalReason removalReason;
    private @Nullable Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean invisible;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public @Nullable MinecraftServer getServer() { return level instanceof ServerLevel s ? s.getServer() : null; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }

    public boolean is(Entity other) { return this == other; }
    public boolean is(TagKey<EntityType<?>> tag) { return type.is(tag); }

    // Position and rotation.
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getY(double heightScale) { return position.y + getBbHeight() * heightScale; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    /**
     * Ignores partialTicks and gives the current eye position; the game interpolates between the
     * previous and current position.
     */
    public Vec3 getEyePosition(float partialTicks) { return getEyePosition(); }
    public float getBbWidth() { return type.getWidth() * getScale(); }
    public float getBbHeight() { return type.getHeight() * getScale(); }
    public float getScale() { return 1.0f; }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }

    public void setPos(double x, double y, double z) { this.position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        xOld = x; yOld = y; zOld = z;
        setYRot(yaw);
        setXRot(pitch);
        yRotO = yaw;
        xRotO = pitch;
    }
    public void snapTo(Vec3 pos, float yaw, float pitch) { snapTo(pos.x, pos.y, pos.z, yaw, pitch); }
    public void moveTo(double x, double y, double z, float yaw, float pitch) { snapTo(x, y, z, yaw, pitch); }
    /**
     * Ignores relative and resetCamera, so coordinates are always absolute; the game adds flagged
     * axes to the current position and rotation.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yaw, float pitch, boolean resetCamera) {
        if (level != this.level) {
            this.level.removeEntity(this);
            this.level = level;
            level.addFreshEntity(this);
        }
        snapTo(x, y, z, yaw, pitch);
        return true;
    }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getYRot(float partialTicks) { return Mth.rotLerp(partialTicks, yRotO, yRot); }
    public float getXRot(float partialTicks) { return Mth.lerp(partialTicks, xRotO, xRot); }
    public EntityAttachments getAttachments() { return new EntityAttachments(getBbHeight()); }
    /**
     * Keeps yaw within ±360 by remainder, so 370 becomes 10; the game stores the yaw as given.
     */
    public void setYRot(float yaw) { this.yRot = yaw % 360.0f; }
    public void setXRot(float pitch) { this.xRot = Mth.clamp(pitch % 360.0f, -90.0f, 90.0f); }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yaw) {}
    public void setYBodyRot(float yaw) {}
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, getYHeadRot()); }
    public Vec3 getViewVector(float partialTicks) { return getLookAngle(); }
    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 v) { setDeltaMovement(deltaMovement.add(v)); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }
    /**
     * Pushes only this entity, by 0.05 of the raw offset, so 2 blocks apart gives 0.1; the game
     * normalizes the offset, scales it by distance and pushes both entities apart.
     */
    public void push(Entity other) {
        Vec3 d = position.subtract(other.position);
        if (d.horizontalDistanceSqr() > 1.0E-4) push(d.x * 0.05, 0, d.z * 0.05);
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    /** One game tick: remember the old position, then move by the delta with gravity and ground. */
    public void tick() {
        tickCount++;
        xo = getX(); yo = getY(); zo = getZ();
        xOld = xo; yOld = yo; zOld = zo;
        yRotO = yRot; xRotO = xRot;
        // Moves the entity every tick; the game's base Entity.tick only runs baseTick and leaves
        // movement to subclasses.
        move();
    }

    /**
     * Uses the level's groundHeightAt rather than block collision: landing zeroes vertical speed
     * and keeps 0.6 of horizontal speed, while in the air a vertical speed of 0 becomes (0 - 0.08)
     * × 0.98 = -0.0784.
     */
    protected void move() {
        Vec3 d = deltaMovement;
        double ground = level.groundHeightAt(BlockPos.containing(position.x + d.x, position.y, position.z + d.z));
        double ny = position.y + d.y;
        if (ny <= ground) {
            ny = ground;
            onGround = true;
            d = new Vec3(d.x * 0.6, 0, d.z * 0.6);
        } else {
            onGround = false;
            d = new Vec3(d.x * 0.91, (d.y - 0.08) * 0.98, d.z * 0.91);
        }
        setPos(position.x + deltaMovement.x, ny, position.z + deltaMovement.z);
        if (d.lengthSqr() < 1.0E-6) d = Vec3.ZERO;
        deltaMovement = d;
    }

    // Names.
    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getTypeName() { return type.getDescription(); }
    /**
     * A plain copy of the name; the game also applies team formatting, a hover event and the UUID
     * as insertion.
     */
    public Component getDisplayName() { return getName().copy(); }
    public @Nullable Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public boolean shouldShowName() { return customNameVisible && customName != null; }
    public String getScoreboardName() { return getStringUUID(); }
    public String getPlainTextName() { return getName().getString(); }

    // State.
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public @Nullable RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    protected void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        level.removeEntity(this);
    }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    public boolean isInWater() { return false; }
    public boolean isOnFire() { return false; }
    /**
     * True while alive; the game's base Entity is never pickable and leaves that to subclasses.
     */
    public boolean isPickable() { return isAlive(); }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive(); }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public List<Entity> getPassengers() { return List.of(); }

    public boolean isAlliedTo(Entity other) { return considersEntityAsAlly(other); }

    protected boolean considersEntityAsAlly(Entity other) { return false; }

    /** Damage from another entity or the world; only living entities take it. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) { playSound(sound, 1.0f, 1.0f); }

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public void sendSystemMessage(Component message) {}

    public net.minecraft.world.entity.item.@Nullable ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        var item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    public Optional<String> encodeId() {
        return Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getKey(type)).map(Object::toString);
    }

    /** Writes the whole entity; the stand-in world saves it this way when the server stops. */
    public void saveWithoutId(ValueOutput output) {
        // Uses its own keys, a string UUID and no motion; the game saves Pos, Motion and Rotation
        // lists and an int-array UUID, so saves do not carry over between them.
        output.putString("UUID", uuid.toString());
        output.putDouble("X", getX());
        output.putDouble("Y", getY());
        output.putDouble("Z", getZ());
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        if (customName != null) output.store("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC, customName);
        output.putBoolean("CustomNameVisible", customNameVisible);
        output.putBoolean("Invulnerable", invulnerable);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.getString("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        snapTo(input.getDoubleOr("X", 0), input.getDoubleOr("Y", 0), input.getDoubleOr("Z", 0),
                input.getFloatOr("Yaw", 0), input.getFloatOr("Pitch", 0));
        input.read("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC).ifPresent(c -> customName = c);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        readAdditionalSaveData(input);
    }

    public MutableComponent describeForLog() {
        return Component.literal(getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", "
                + String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", getX(), getY(), getZ()) + "]");
    }

    @Override
    public String toString() {
        return describeForLog().getString();
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
