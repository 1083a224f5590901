package com.welsaren.entity;

import com.welsaren.Constants;
import com.welsaren.NpcPermissions;
import com.welsaren.ai.AiRule;
import com.welsaren.ai.AiRules;
import com.welsaren.ai.Threats;
import com.welsaren.content.NpcContent;
import com.welsaren.custom.AnimationClip;
import com.welsaren.custom.CustomContent;
import com.welsaren.data.Appearance;
import com.welsaren.data.ArmStyle;
import com.welsaren.data.Behavior;
import com.welsaren.data.CombatStance;
import com.welsaren.data.Effects;
import com.welsaren.data.Emote;
import com.welsaren.data.Equipment;
import com.welsaren.data.ItemUse;
import com.welsaren.data.MovementMode;
import com.welsaren.data.NpcDefinition;
import com.welsaren.data.ParticleSpec;
import com.welsaren.data.SoundSpec;
import com.welsaren.data.Speech;
import com.welsaren.data.Stats;
import com.welsaren.dialogue.DialogueManager;
import com.welsaren.editor.NpcEditing;
import com.welsaren.entity.ai.DefendAlliedPlayersGoal;
import com.welsaren.entity.ai.DefendOwnerGoal;
import com.welsaren.entity.ai.FaceHomeGoal;
import com.welsaren.entity.ai.FleeAndHideGoal;
import com.welsaren.entity.ai.FollowOwnerGoal;
import com.welsaren.entity.ai.NpcMeleeAttackGoal;
import com.welsaren.entity.ai.NpcRangedAttackGoal;
import com.welsaren.entity.ai.PatrolGoal;
import com.welsaren.entity.ai.ReturnHomeGoal;
import com.welsaren.entity.ai.RulesGoal;
import com.welsaren.entity.ai.TalkToPlayerGoal;
import com.welsaren.faction.Factions;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.faction.Relation;
import com.welsaren.item.NpcWandItem;
import com.welsaren.quest.QuestManager;
import com.welsaren.text.TextTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.context.DirectionalPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A world placed NPC. Its template, an {@link com.welsaren.data.NpcDefinition NpcDefinition},
 * decides how it reads (skin, model, name color, gear, stands still or moves around, fights or is
 * passive, and what special effects or emotes it shows). The entity holds what makes each placed one
 * its own: its instance record (home, patrol, owner) and what it carries.
 */
public class NpcEntity extends PathfinderMob {

	private static final EntityDataAccessor<String> DATA_TEMPLATE =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<ResolvableProfile> DATA_PROFILE =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.RESOLVABLE_PROFILE);
	private static final EntityDataAccessor<Byte> DATA_ARMS =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<String> DATA_SKIN_FILE =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> DATA_MODEL =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> DATA_EMOTE =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> DATA_EMOTE_TICK =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_EMOTE_LENGTH =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<String> DATA_IDLE_POSE =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Optional<Component>> DATA_SPEECH =
			SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.OPTIONAL_COMPONENT);

	/** Guards only target hostiles within this many blocks of their post. */
	private static final double GUARD_RADIUS = 16.0;

	private @Nullable NpcInstance instance;

	public NpcEntity(EntityType<? extends NpcEntity> type, Level level) {
		super(type, level);
		// Together with removeWhenFarAway() returning false, this keeps placed NPCs from
		// despawning.
		setPersistenceRequired();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, Stats.DEFAULT.health())
				.add(Attributes.ATTACK_DAMAGE, Stats.DEFAULT.strength())
				.add(Attributes.MOVEMENT_SPEED, Stats.DEFAULT.speed())
				.add(Attributes.FOLLOW_RANGE, 32.0);
	}

	/**
	 * Spawns a placed NPC of a given template. Returns {@code null} if there is no such template or
	 * the entity cannot be created.
	 */
	public static @Nullable NpcEntity place(ServerLevel level, String templateId, Vec3 pos, float yaw, float pitch) {
		if (NpcContent.NPCS.get(templateId).isEmpty()) return null;
		return place(level, NpcInstance.placed(templateId, pos, yaw, pitch));
	}

	/** Spawns an NPC from an existing instance record. */
	public static @Nullable NpcEntity place(ServerLevel level, NpcInstance instance) {
		NpcEntity npc = NpcEntityTypes.npc().create(level, EntitySpawnReason.COMMAND);
		if (npc == null) return null;
		var pos = instance.home();
		npc.snapTo(pos.x, pos.y, pos.z, instance.yaw(), instance.pitch());
		npc.setYHeadRot(instance.yaw());
		npc.setYBodyRot(instance.yaw());
		// The instance must be set before applyTemplate(), which does nothing without one.
		// applyTemplate() also writes the synced template id that definition() reads, so restock()
		// has to come after it or it finds no template. setHealth() follows both, so it fills up
		// to the template's max health and not the default.
		npc.instance = instance;
		npc.applyTemplate(true);
		npc.restock();
		npc.setHealth(npc.getMaxHealth());
		level.addFreshEntity(npc);
		return npc;
	}

	/** Re-applies the current template and restocks every placed NPC in every loaded level; returns how many. */
	public static int refreshAll(MinecraftServer server) {
		int count = 0;
		for (ServerLevel level : server.getAllLevels()) {
			for (NpcEntity npc : level.getEntities(NpcEntityTypes.npc(), npc -> true)) {
				// applyTemplate(true) already resets gear, and restock() sets it again and refills
				// the inventory from scratch.
				npc.applyTemplate(true);
				npc.restock();
				count++;
			}
		}
		return count;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_TEMPLATE, "");
		builder.define(DATA_PROFILE, ResolvableProfile.Static.EMPTY);
		builder.define(DATA_ARMS, (byte) ArmStyle.AUTO.ordinal());
		builder.define(DATA_SKIN_FILE, "");
		builder.define(DATA_MODEL, "");
		builder.define(DATA_EMOTE, "");
		builder.define(DATA_EMOTE_TICK, 0);
		builder.define(DATA_EMOTE_LENGTH, 0);
		builder.define(DATA_IDLE_POSE, "");
		builder.define(DATA_SPEECH, Optional.empty());
	}

	public String templateId() {
		return this.entityData.get(DATA_TEMPLATE);
	}

	public Optional<NpcDefinition> definition() {
		return NpcContent.NPCS.get(templateId());
	}

	/** The per-entity record (home, patrol, owner, waiting), or {@code null} if none was set. */
	public @Nullable NpcInstance instance() {
		return this.instance;
	}

	public ResolvableProfile profile() {
		return this.entityData.get(DATA_PROFILE);
	}

	public ArmStyle arms() {
		byte value = this.entityData.get(DATA_ARMS);
		// An out-of-range byte falls back to AUTO. Client and server must share ArmStyle's order,
		// since only the ordinal is synced.
		return value >= 0 && value < ArmStyle.values().length ? ArmStyle.values()[value] : ArmStyle.AUTO;
	}

	/** Switches this placed NPC to a different template (its own look, moves, equipment, effects). */
	public void setTemplate(String template) {
		if (this.instance == null) return;
		this.instance = this.instance.withTemplate(template);
		applyTemplate(false);
	}

	/**
	 * Shows the look of {@code template} on this entity using the given appearance and name, without
	 * touching its behaviour or equipment.
	 */
	public void previewLook(String template, Appearance look, String name) {
		// definition() follows this synced id, so until applyTemplate() runs again, speech,
		// effects, item use and rules all read the previewed template and not the instance's own.
		this.entityData.set(DATA_TEMPLATE, template);
		applyLook(look, name);
		setBase(Attributes.SCALE, look.scale());
	}

	/** Puts an appearance and a name on the entity. */
	private void applyLook(Appearance look, String name) {
		// A blank or absent username gives the empty profile.
		this.entityData.set(DATA_PROFILE, look.skinUsername().filter(n -> !n.isBlank())
				.map(ResolvableProfile::createUnresolved).orElse(ResolvableProfile.Static.EMPTY));
		this.entityData.set(DATA_SKIN_FILE, look.skinFile().orElse(""));
		this.entityData.set(DATA_MODEL, look.model().orElse(""));
		this.entityData.set(DATA_ARMS, (byte) look.arms().ordinal());
		setCustomName(Component.literal(name).withColor(look.nameColorRgb()));
		setCustomNameVisible(look.showName());
	}

	public String skinFile() {
		return this.entityData.get(DATA_SKIN_FILE);
	}

	public String modelId() {
		return this.entityData.get(DATA_MODEL);
	}

	/** Plays a built-in emote; every client animates it off the synced start tick. */
	public void playEmote(Emote emote) {
		startAnimation(emote.id(), emote.ticks());
	}

	/**
	 * Plays any animation by id: built-in emotes and custom clips alike. Unknown ids are ignored, and
	 * a custom clip's length comes from its definition.
	 */
	public void playAnimation(String id) {
		Emote emote = Emote.byId(id);
		if (emote != null) {
			playEmote(emote);
			return;
		}
		var clip = CustomContent.animation(id);
		if (clip != null) {
			// Looping clips run at least 100 ticks, others at least 10.
			int ticks = (int) Math.ceil(clip.length() * 20.0);
			startAnimation(id, clip.loop() == AnimationClip.Loop.LOOP ? Math.max(100, ticks) : Math.max(10, ticks));
		}
	}

	private void startAnimation(String id, int ticks) {
		this.entityData.set(DATA_EMOTE, id);
		// Game time is cast to int here and in emoteAge(), so the subtraction stays consistent.
		this.entityData.set(DATA_EMOTE_TICK, (int) level().getGameTime());
		this.entityData.set(DATA_EMOTE_LENGTH, ticks);
	}

	/** The animation playing right now, or {@code null} once it has finished. */
	public @Nullable String currentAnimation() {
		String id = this.entityData.get(DATA_EMOTE);
		// The clip still counts as playing at exactly its length and ends on the tick after.
		return id.isEmpty() || emoteAge(0) > this.entityData.get(DATA_EMOTE_LENGTH) ? null : id;
	}

	/** The built-in emote playing right now, or {@code null} for any other (or no) animation. */
	public @Nullable Emote currentEmote() {
		String id = currentAnimation();
		return id == null ? null : Emote.byId(id);
	}

	/** The pose this NPC holds when nothing is playing, or empty. */
	public String idlePoseId() {
		return this.entityData.get(DATA_IDLE_POSE);
	}

	/** Ticks since the current animation started, including {@code partialTicks} of render time. */
	public float emoteAge(float partialTicks) {
		return (int) level().getGameTime() - this.entityData.get(DATA_EMOTE_TICK) + partialTicks;
	}

	/** The idle stance this NPC holds whenever no emote is playing, shared by every client rendering it. */
	public @Nullable Emote idlePose() {
		return Emote.byId(this.entityData.get(DATA_IDLE_POSE));
	}

	// Client-side smoothed facing: the body yaw while moving, the head yaw while standing.
	private float facingYaw;
	private float facingYawO;
	private boolean facingStarted;

	private void tickFacing() {
		// The threshold 0.0004 is a horizontal speed of 0.02 blocks per tick.
		float target = getDeltaMovement().horizontalDistanceSqr() > 0.0004 ? this.yBodyRot : this.yHeadRot;
		if (!this.facingStarted) {
			this.facingYaw = target;
			this.facingStarted = true;
		}
		this.facingYawO = this.facingYaw;
		// Turn slowly instead of snapping when movement changes.
		this.facingYaw = Mth.approachDegrees(this.facingYaw, target, 15.0f);
	}

	/** How the NPC's model should be turned, smoothed and interpolated for {@code partialTicks}. */
	public float facingYaw(float partialTicks) {
		// Before the first client tick, the body yaw is used.
		return this.facingStarted ? Mth.rotLerp(partialTicks, this.facingYawO, this.facingYaw) : this.yBodyRot;
	}

	/** Shows an idle pose without touching this NPC's behaviour, for previews. */
	public void previewIdlePose(String pose) {
		this.entityData.set(DATA_IDLE_POSE, pose);
	}

	private int emoteCheck;
	/**
	 * The first idle emote comes no sooner than 200 ticks after the entity is created or loaded.
	 */
	private int emoteCooldown = 200;

	private void tickAnimationsAndAura() {
		var found = definition().map(NpcDefinition::effects);
		if (found.isEmpty() || !isAlive() || !(level() instanceof ServerLevel level)) return;
		Effects effects = found.get();

		// The aura is continuous: spawned every interval while a player is near.
		effects.aura().ifPresent(spec -> {
			if (tickCount % spec.interval() == 0 && level.getNearestPlayer(this, 32) != null) spec.spawn(level, this);
		});

		// Now and then, while nothing else is going on and a player is near, play one of the idle
		// emotes.
		if (emoteCooldown > 0) emoteCooldown--;
		// Emotes are considered once every 20 ticks, while the cooldown counts down every tick.
		if (++emoteCheck < 20 || effects.idleEmotes().isEmpty()) return;
		emoteCheck = 0;
		boolean busy = conversationPartner != null || getTarget() != null
				|| getDeltaMovement().horizontalDistanceSqr() > 0.0004 || currentAnimation() != null;
		if (emoteCooldown > 0 || busy || level.getNearestPlayer(this, 8) == null) return;

		playAnimation(pick(effects.idleEmotes()));
		float jitter = 0.75f + getRandom().nextFloat() * 0.5f;
		// Example: a 30 s interval is 600 ticks, jittered to 450 to 750.
		emoteCooldown = (int) (effects.emoteIntervalSeconds() * 20 * jitter);
	}

	/** Shows one of the definition's particle effects (greeting, hurt, death) on demand. */
	public void showEffect(Function<Effects, Optional<ParticleSpec>> which) {
		if (!(level() instanceof ServerLevel level)) return;
		definition().flatMap(d -> which.apply(d.effects())).ifPresent(spec -> spec.spawn(level, this));
	}

	/** Reapplies the current template's appearance and stats. Equipment is left alone. */
	public void applyTemplate() {
		applyTemplate(false);
	}

	/** Reapplies the current template's appearance and stats, optionally restocking equipment too. */
	public void applyTemplate(boolean resetGear) {
		if (this.instance == null || level().isClientSide()) return;
		// This must be written before definition() is called, because definition() looks the
		// template up by this synced id and not by the instance record.
		this.entityData.set(DATA_TEMPLATE, this.instance.template());
		var found = definition();
		// On a missing template the entity keeps whatever stats and goals it had before, which is
		// only FloatGoal if it was never applied. Only the name changes, to flag the problem.
		if (found.isEmpty()) {
			setCustomName(Component.literal("Missing template: " + this.instance.template())
					.withStyle(ChatFormatting.RED));
			setCustomNameVisible(true);
			Constants.LOG.warn("NPC at {} uses missing template '{}'", blockPosition(), this.instance.template());
			return;
		}
		NpcDefinition def = found.get();
		Appearance look = def.appearance();
		applyLook(look, def.displayName());
		this.entityData.set(DATA_IDLE_POSE, def.effects().idlePose().orElse(""));
		Stats stats = def.stats();
		setBase(Attributes.MAX_HEALTH, stats.health());
		setBase(Attributes.ATTACK_DAMAGE, stats.strength());
		setBase(Attributes.ARMOR, stats.armor());
		setBase(Attributes.MOVEMENT_SPEED, stats.speed());
		setBase(Attributes.KNOCKBACK_RESISTANCE, stats.knockbackResistance());
		setBase(Attributes.SCALE, look.scale()); // bigger means a bigger hitbox
		// Lowering max health does not lower current health, so it is clamped here.
		if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
		setPermanentlyInvulnerable(def.behavior().invulnerable());

		// Drop chances always follow the template; the gear itself only when resetGear is set.
		Equipment gear = def.equipment();
		for (EquipmentSlot slot : Equipment.SLOTS) {
			// Copied so the template's stack is never shared with the entity.
			if (resetGear) setItemSlot(slot, gear.get(slot).copy());
			setDropChance(slot, gear.dropChance());
		}
		rebuildGoals(def.behavior());
	}

	private void setBase(Holder<Attribute> attribute, double value) {
		AttributeInstance instance = getAttribute(attribute);
		if (instance != null) instance.setBaseValue(value);
	}

	@Override
	protected void registerGoals() {
		// The rest are added by rebuildGoals() once a template is applied.
		goalSelector.addGoal(0, new FloatGoal(this));
	}

	private void rebuildGoals(Behavior behavior) {
		// Both selectors are emptied, including the FloatGoal from registerGoals(), and rebuilt
		// from scratch. clearHome() drops a wander restriction left by an earlier template.
		goalSelector.removeAllGoals(goal -> true);
		targetSelector.removeAllGoals(goal -> true);
		clearHome();

		boolean fights = behavior.combat() != CombatStance.PASSIVE;
		boolean companion = this.instance != null && this.instance.isCompanion();
		boolean patrolling = isPatrolActive();

		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(0, new TalkToPlayerGoal(this));
		goalSelector.addGoal(0, new RulesGoal(this));
		if (!fights && behavior.flee()) {
			goalSelector.addGoal(1, new FleeAndHideGoal(this));
		}
		if (fights) {
			goalSelector.addGoal(1, new NpcRangedAttackGoal(this));
			goalSelector.addGoal(1, new NpcMeleeAttackGoal(this));
		}

		// Movement takes one branch in this order: a companion follows, else an active patrol,
		// else wandering around home, else returning home.
		if (companion) {
			goalSelector.addGoal(2, new FollowOwnerGoal(this));
		} else if (patrolling) {
			goalSelector.addGoal(3, new PatrolGoal(this));
		} else if (behavior.movement() == MovementMode.WANDER && this.instance != null) {
			setHomeTo(BlockPos.containing(this.instance.home()), behavior.wanderRadius());
			goalSelector.addGoal(3, new MoveTowardsRestrictionGoal(this, 1.0));
			goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
		} else {
			goalSelector.addGoal(3, new ReturnHomeGoal(this));
		}

		if (behavior.lookAtPlayers()) {
			goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8f));
		}
		// && binds tighter than ||, so this reads companion || (WANDER && !patrolling). A
		// patrolling non-companion gets neither look-around goal.
		if (companion || behavior.movement() == MovementMode.WANDER && !patrolling) {
			goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		} else if (!patrolling) {
			goalSelector.addGoal(9, new FaceHomeGoal(this));
		}

		if (fights) {
			targetSelector.addGoal(1, new HurtByTargetGoal(this));
			if (companion) {
				targetSelector.addGoal(2, new DefendOwnerGoal(this));
			}
			if (behavior.combat() == CombatStance.GUARD || behavior.combat() == CombatStance.AGGRESSIVE) {
				boolean guard = behavior.combat() == CombatStance.GUARD;
				// Defend allied players first, then go after hostile factions (guards only near their post).
				targetSelector.addGoal(2, new DefendAlliedPlayersGoal(this, () -> guard ? guardPost() : position()));
				targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
						(target, level) -> Factions.isHostile(this, target)
								&& (!guard || isNearGuardPost(target))));
			}
		}
	}

	/** Does this NPC fight to defend allied players? */
	public boolean fightsForAllies() {
		return definition().map(d -> d.behavior().combat() != CombatStance.PASSIVE).orElse(false);
	}

	private Vec3 guardPost() {
		// A companion or a patrolling guard has no fixed post, so its post is its current
		// position. GUARD_RADIUS 16 compares against 256 blocks squared.
		return this.instance == null || this.instance.isCompanion() || isPatrolActive()
				? position() : this.instance.home();
	}

	private boolean isNearGuardPost(LivingEntity target) {
		return target.distanceToSqr(guardPost()) < GUARD_RADIUS * GUARD_RADIUS;
	}

	// ---------------------------------------------------------------------------------------------
	// Route editing: one player at a time edits the patrol route, and the patrol stands down
	// meanwhile. An edit nobody touches for a minute ends by itself.

	private @Nullable UUID routeEditor;
	private int lastEditTouch;
	/**
	 * 1200 ticks, one minute.
	 */
	private static final int EDIT_TIMEOUT_TICKS = 20 * 60;

	// AI rules: evaluated every 10 ticks.
	private int rulesCheck;
	/** Each rule's last firing tick, for its cooldown. Not saved. */
	private final Map<Integer, Integer> ruleLastFired = new HashMap<>();
	/** The movement rule in control this evaluation pass (run by {@link com.welsaren.entity.ai.RulesGoal}). */
	private @Nullable AiRule activeMovementRule;
	private @Nullable LivingEntity activeRuleTarget;

	public @Nullable AiRule activeMovementRule() {
		return this.activeMovementRule;
	}

	public @Nullable LivingEntity activeRuleTarget() {
		return this.activeRuleTarget;
	}

	private void tickRules() {
		if (++this.rulesCheck < 10) return;
		this.rulesCheck = 0;
		List<AiRule> rules = definition().map(NpcDefinition::aiRules).orElse(List.of());
		AiRule movement = null;
		LivingEntity movementTarget = null;
		if (isAlive() && this.instance != null) {
			for (int i = 0; i < rules.size(); i++) {
				AiRule rule = rules.get(i);
				// After the first matching movement rule, later movement rules are skipped without
				// being checked. Every non-movement rule is still checked and can fire in the same
				// pass.
				if (rule.then().isMovement() && movement != null) continue; // first matching movement rule wins
				AiRules.Match match = AiRules.check(this, rule);
				if (!match.matched()) continue;
				if (rule.then().isMovement()) {
					movement = rule;
					movementTarget = match.target();
				} else {
					// Cooldowns are keyed by rule index in the list, so reordering a template's
					// rules moves the cooldowns with them. A rule that has never fired may fire at
					// once.
					Integer last = this.ruleLastFired.get(i);
					if (last == null || this.tickCount - last >= rule.cooldownTicks()) {
						this.ruleLastFired.put(i, this.tickCount);
						AiRules.fire(this, rule, match.target());
					}
				}
			}
		}
		// Both are reset every pass, so a dead NPC or one without an instance ends up with no
		// movement rule in control.
		this.activeMovementRule = movement;
		this.activeRuleTarget = movementTarget;
	}

	/** Why this NPC does what it does, for debugging: the goals by priority, rules, danger. */
	public List<String> debugLines() {
		List<String> lines = new ArrayList<>();
		definition().ifPresent(def -> {
			var b = def.behavior();
			lines.add("Template: movement " + b.movement().getSerializedName() + ", combat "
					+ b.combat().getSerializedName() + ", flee " + b.flee()
					+ ", " + def.aiRules().size() + " rule(s)");
		});
		for (WrappedGoal goal : this.goalSelector.getAvailableGoals()) {
			lines.add((goal.isRunning() ? "> " : "   ") + goal.getPriority() + " "
					+ goal.getGoal().getClass().getSimpleName());
		}
		for (WrappedGoal goal : this.targetSelector.getAvailableGoals()) {
			lines.add((goal.isRunning() ? "> " : "   ") + "target " + goal.getPriority() + " "
					+ goal.getGoal().getClass().getSimpleName());
		}
		lines.add("Rule in control: " + (this.activeMovementRule == null ? "none"
				: this.activeMovementRule.when().getSerializedName() + " -> "
						+ this.activeMovementRule.then().getSerializedName()));
		LivingEntity danger = Threats.nearestDanger(this, 10);
		lines.add("Danger nearby: " + (danger == null ? "none" : danger.getName().getString()));
		lines.add("Target: " + (getTarget() == null ? "none" : getTarget().getName().getString()));
		// 100 ticks without action is where the note applies.
		lines.add("Idle ticks: " + getNoActionTime() + (getNoActionTime() >= 100 ? " (no player near, so it won't wander)" : ""));
		return lines;
	}

	/** Says a rule line, unless speech bubbles are turned off. */
	public void sayIfAllowed(String line) {
		// Without a template, bubbles count as on.
		if (definition().map(d -> d.speech().bubbles()).orElse(true)) sayLine(line);
	}

	/** Uses one of this NPC's own items (must be in its inventory), running its finish effects. */
	public void useInventoryItem(Item item) {
		int slot = findSlot(s -> s.is(item));
		if (slot >= 0) consumeSlot(slot);
	}

	/** Places a block from this NPC's own inventory: at or beside its feet, or at {@code pos} if given. */
	public boolean placeBlock(Optional<Item> item, Optional<BlockPos> pos) {
		if (!(level() instanceof ServerLevel server)) return false;
		// With no item given, any block item in the inventory is used.
		int slot = findSlot(s -> s.getItem() instanceof BlockItem && item.map(s::is).orElse(true));
		if (slot < 0) return false;
		ItemStack stack = this.inventory.getItem(slot);
		var blockItem = (BlockItem) stack.getItem();
		List<BlockPos> spots = new ArrayList<>();
		if (pos.isPresent()) {
			spots.add(pos.get());
		} else {
			BlockPos feet = blockPosition();
			// The feet spot is tried only for blocks without collision, such as torches, so the
			// NPC is never placed into a solid block.
			if (blockItem.getBlock().defaultBlockState().getCollisionShape(server, feet).isEmpty()) spots.add(feet);
			spots.add(feet.relative(getDirection()));
			for (Direction side : Direction.Plane.HORIZONTAL) spots.add(feet.relative(side));
		}
		for (BlockPos spot : spots) {
			// Spots more than 6 blocks away (36 squared) are skipped.
			if (!server.getBlockState(spot).canBeReplaced() || spot.distSqr(blockPosition()) > 36) continue;
			var context = new DirectionalPlaceContext(
					server, spot, Direction.DOWN, stack, Direction.UP);
			if (blockItem.place(context).consumesAction()) {
				this.inventory.setChanged();
				return true;
			}
		}
		return false;
	}

	/** Runs a command, dispatched as this NPC (so @s resolves to it). */
	public void runCommandAsNpc(String command) {
		if (!(level() instanceof ServerLevel server)) return;
		// The source carries this entity and level, so @s and relative coordinates resolve to the
		// NPC. Output is suppressed and failures are only logged.
		CommandSourceStack source = server.getServer().createCommandSourceStack()
				.withEntity(this).withLevel(server)
				.withPosition(position())
				.withPermission(PermissionSet.ALL_PERMISSIONS)
				.withSuppressedOutput();
		try {
			server.getServer().getCommands().performPrefixedCommand(source, command);
		} catch (Exception e) {
			Constants.LOG.error("AI rule command failed: {}", command, e);
		}
	}

	public boolean isPatrolActive() {
		// While a route edit is open, the patrol is treated as off.
		return this.instance != null && this.instance.isPatrolling() && this.routeEditor == null;
	}

	public boolean isBeingEditedBy(Player player) {
		return player.getUUID().equals(this.routeEditor);
	}

	public void startRouteEdit(Player player) {
		this.routeEditor = player.getUUID();
		this.lastEditTouch = this.tickCount;
		getNavigation().stop();
		// Goals are rebuilt without resetting gear.
		applyTemplate(); // rebuild the goals, so the patrol stands down
	}

	public void touchRouteEdit(Player player) {
		if (isBeingEditedBy(player)) this.lastEditTouch = this.tickCount;
	}

	public void finishRouteEdit() {
		if (this.routeEditor == null) return;
		this.routeEditor = null;
		applyTemplate(); // rebuild the goals, so the patrol picks up again
	}

	/** An edit left untouched for a minute ends, and the patrol goes back to the NPC. */
	private void tickRouteEdit() {
		if (this.routeEditor != null && this.tickCount - this.lastEditTouch > EDIT_TIMEOUT_TICKS) finishRouteEdit();
	}

	public void setPatrol(PatrolRoute route) {
		if (this.instance == null) return;
		this.instance = this.instance.withPatrol(route);
		getNavigation().stop();
		applyTemplate();
	}

	// ---------------------------------------------------------------------------------------------
	// What the NPC carries, eats, and fires: its own container, filled from the template.

	private final SimpleContainer inventory = new SimpleContainer(27);
	private boolean inventoryStocked;
	/**
	 * Starting at -1000 makes a fresh NPC count as long out of combat and long since eating.
	 */
	private int lastCombatTick = -1000;
	private int lastAteTick = -1000;
	private int itemUseCheck;

	public SimpleContainer inventory() {
		return this.inventory;
	}

	/** Fills the inventory and hands out the gear the template carries. */
	public void restock() {
		// Anything the NPC carried is discarded. Template items beyond 27 slots are dropped.
		this.inventory.clearContent();
		definition().ifPresent(def -> {
			for (EquipmentSlot slot : Equipment.SLOTS) {
				setItemSlot(slot, def.equipment().get(slot).copy());
			}
			List<ItemStack> items = def.inventory();
			for (int i = 0; i < items.size() && i < this.inventory.getContainerSize(); i++) {
				this.inventory.setItem(i, items.get(i).copy());
			}
		});
		// The flag is set even when no template was found and nothing was filled.
		this.inventoryStocked = true;
	}

	private Optional<ItemUse> itemUse() {
		return definition().map(d -> d.behavior().itemUse());
	}

	private static boolean isRangedWeapon(ItemStack stack) {
		return stack.getItem() instanceof BowItem || stack.getItem() instanceof CrossbowItem;
	}

	private static boolean isMeleeWeapon(ItemStack stack) {
		return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.is(Items.TRIDENT)
				|| stack.is(Items.MACE) || stack.is(ItemTags.SPEARS);
	}

	private int findSlot(Predicate<ItemStack> test) {
		for (int i = 0; i < this.inventory.getContainerSize(); i++) {
			ItemStack stack = this.inventory.getItem(i);
			if (!stack.isEmpty() && test.test(stack)) return i;
		}
		return -1;
	}

	private boolean hasAmmo() {
		// With no item-use settings, or useAmmo off, the NPC always counts as having ammo.
		return itemUse().map(u -> !u.useAmmo()).orElse(true) || findSlot(stack -> stack.is(ItemTags.ARROWS)) >= 0;
	}

	/** Is the NPC holding a bow or crossbow it can fire (with the arrows to fire it)? */
	public boolean canFireRangedWeapon() {
		return isRangedWeapon(getMainHandItem()) && hasAmmo();
	}

	/** Fires what it is holding at {@code target}, from its own inventory (or without using ammo, if set so). */
	public void shootAt(LivingEntity target, float power) {
		if (!(level() instanceof ServerLevel server)) return;
		ItemStack weapon = getMainHandItem();
		boolean useAmmo = itemUse().map(ItemUse::useAmmo).orElse(true);
		int ammoSlot = findSlot(stack -> stack.is(ItemTags.ARROWS));
		ItemStack ammo;
		if (useAmmo) {
			if (ammoSlot < 0) return;
			// split(1) takes the arrow out of the inventory stack itself.
			ammo = this.inventory.getItem(ammoSlot).split(1);
			this.inventory.setChanged();
		} else {
			// Without ammo use, the stack is copied and not depleted. With no arrows at all, a
			// plain arrow is fired.
			ammo = ammoSlot >= 0 ? this.inventory.getItem(ammoSlot).copyWithCount(1) : new ItemStack(Items.ARROW);
		}
		AbstractArrow arrow = ProjectileUtil.getMobArrow(this, ammo, power, weapon);
		double dx = target.getX() - getX();
		// Aims at one third of the target's height. The upward term below adds 0.2 per block of
		// horizontal distance, so a target 20 blocks away gets 4 added to dy.
		double dy = target.getY(1.0 / 3.0) - arrow.getY();
		double dz = target.getZ() - getZ();
		double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
		// Spread shrinks with difficulty id: 0, 1, 2, 3 give 14, 10, 6, 2.
		float uncertainty = 14 - server.getDifficulty().getId() * 4;
		Projectile.spawnProjectileUsingShoot(arrow, server, ammo, dx, dy + horizontalDistance * 0.2, dz, 1.6f, uncertainty);
		playSound(weapon.getItem() instanceof CrossbowItem ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.ARROW_SHOOT,
				1.0f, 1.0f / (getRandom().nextFloat() * 0.4f + 0.8f));
	}

	private int lightCheck;

	/** Cures, heals, eats, switches weapons and lights dark spots as the template allows. Checked every 10 ticks. */
	private void tickItemUse() {
		if (getTarget() != null) this.lastCombatTick = this.tickCount;
		// lastCombatTick is updated every tick, before the throttle. The rest runs every 10 ticks
		// and not while an item is in use.
		if (++this.itemUseCheck < 10 || !isAlive() || isUsingItem()) return;
		this.itemUseCheck = 0;
		Optional<ItemUse> found = itemUse();
		if (found.isEmpty()) return;
		ItemUse use = found.get();

		// Cure, heal and eat each return after acting, so at most one of them happens per check,
		// in this priority.
		if (use.cure() && hasHarmfulEffect() && consumeFirst(stack -> stack.is(Items.MILK_BUCKET))) return;
		// Heals below 40 percent; with 20 max health, below 8.
		if (use.heal() && getHealth() < getMaxHealth() * 0.4f
				&& consumeFirst(NpcEntity::isHealingItem)) return;

		// Out of combat it eats its own rations, one bite at a time.
		boolean outOfCombat = this.tickCount - this.lastCombatTick > 100;
		// Out of combat means more than 100 ticks without a target. Bites are at least 60 ticks
		// apart.
		if (use.eat() && outOfCombat && getHealth() < getMaxHealth() && this.tickCount - this.lastAteTick > 60) {
			// Healing items are skipped here so they stay in reserve for the low-health check.
			int slot = findSlot(stack -> stack.has(DataComponents.FOOD) && !isHealingItem(stack));
			if (slot >= 0) {
				// Read before consumeSlot(), which may empty the slot.
				FoodProperties food = this.inventory.getItem(slot).get(DataComponents.FOOD);
				consumeSlot(slot);
				heal(food == null ? 1 : Math.max(1, food.nutrition()));
				this.lastAteTick = this.tickCount;
				return;
			}
		}
		if (use.switchWeapons()) switchWeapons();
		if (use.lightUp() && outOfCombat && --this.lightCheck <= 0) {
			// lightCheck starts at 0, so the first out-of-combat check lights; after that, once
			// every 40 ticks.
			this.lightCheck = 4; // every fourth check
			lightUpDarkSpot();
		}
	}

	/** Places a torch at its own feet when it is dark there; only close to home unless a companion. */
	private void lightUpDarkSpot() {
		// Only where the light level at its feet is below 8. Non-companions only within 16 blocks
		// of home.
		if (this.instance == null || level().getMaxLocalRawBrightness(blockPosition()) >= 8) return;
		if (!this.instance.isCompanion() && distanceToSqr(this.instance.home()) > 16 * 16) return;
		int slot = findSlot(stack -> stack.is(Items.TORCH) || stack.is(Items.SOUL_TORCH)
				|| stack.is(Items.COPPER_TORCH));
		if (slot >= 0) placeBlock(Optional.of(this.inventory.getItem(slot).getItem()), Optional.of(blockPosition()));
	}

	private boolean hasHarmfulEffect() {
		return getActiveEffects().stream().anyMatch(e -> e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL);
	}

	private static boolean isHealingItem(ItemStack stack) {
		if (stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE)) return true;
		if (!stack.is(Items.POTION)) return false;
		PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
		if (contents == null) return false;
		for (MobEffectInstance effect : contents.getAllEffects()) {
			if (effect.getEffect().is(MobEffects.INSTANT_HEALTH) || effect.getEffect().is(MobEffects.REGENERATION)) {
				return true;
			}
		}
		return false;
	}

	private boolean consumeFirst(Predicate<ItemStack> test) {
		int slot = findSlot(test);
		if (slot < 0) return false;
		consumeSlot(slot);
		return true;
	}

	/** Consumes one from the stack, running its finish effects (a milk bucket hands back an empty one). */
	private void consumeSlot(int slot) {
		// Uses a single split-off item so the rest of the stack stays in the slot.
		ItemStack single = this.inventory.getItem(slot).split(1);
		ItemStack remainder = single.finishUsingItem(level(), this);
		if (!remainder.isEmpty()) {
			ItemStack leftover = this.inventory.addItem(remainder);
			// A remainder that does not fit in the inventory is dropped in the world.
			if (!leftover.isEmpty()) spawnAtLocation((ServerLevel) level(), leftover);
		}
		this.inventory.setChanged();
	}

	/** Swaps between its ranged and melee weapon to suit the distance and its ammo. */
	private void switchWeapons() {
		ItemStack held = getMainHandItem();
		LivingEntity target = getTarget();
		if (target == null) {
			// Out of combat: put the default weapon back once the fight has been over for a bit.
			ItemStack usual = definition().map(d -> d.equipment().mainHand()).orElse(ItemStack.EMPTY);
			// The usual weapon returns only 100 ticks after the last tick with a target.
			if (!usual.isEmpty() && !ItemStack.isSameItem(held, usual) && this.tickCount - this.lastCombatTick > 100) {
				swapInto(findSlot(stack -> ItemStack.isSameItem(stack, usual)));
			}
			return;
		}
		double distance = distanceToSqr(target);
		// Ranged beyond 7 blocks, melee inside 4. Between 4 and 7 the held weapon stays, so it
		// does not flip every check.
		if (!isRangedWeapon(held) && distance > 7 * 7 && hasAmmo()) {
			swapInto(findSlot(NpcEntity::isRangedWeapon));
		} else if (isRangedWeapon(held) && (distance < 4 * 4 || !hasAmmo())) {
			swapInto(findSlot(NpcEntity::isMeleeWeapon));
		}
	}

	private void swapInto(int slot) {
		if (slot < 0) return;
		ItemStack fresh = this.inventory.getItem(slot);
		ItemStack old = getMainHandItem();
		// Stops any bow draw before the hand item changes.
		stopUsingItem();
		setItemSlot(EquipmentSlot.MAINHAND, fresh);
		// The old item takes the emptied slot. If the hand was empty, that slot is left empty.
		this.inventory.setItem(slot, old); // the old weapon goes back into the pack
	}

	// ---------------------------------------------------------------------------------------------
	// Companions: follow their owner, or wait when told to.

	/** The companion's owner if they are online; {@code null} otherwise. */
	public @Nullable Player companionOwner() {
		return this.instance == null || this.instance.owner().isEmpty()
				? null : level().getPlayerByUUID(this.instance.owner().get());
	}

	public boolean isCompanionOf(Player player) {
		return this.instance != null
				&& this.instance.owner().map(id -> id.equals(player.getUUID())).orElse(false);
	}

	/** Makes this NPC a companion (or sends it back to staying put). */
	public void setOwner(Optional<UUID> owner) {
		if (this.instance == null) return;
		this.instance = this.instance.withOwner(owner);
		// Going back on duty: stay at the spot it was just standing in.
		if (owner.isEmpty()) this.instance = this.instance.withHome(position(), getYRot(), getXRot());
		setTarget(null);
		applyTemplate();
	}

	/** Moves the NPC to a new home and re-anchors it there. */
	public void moveHome(Vec3 pos, float yaw, float pitch) {
		if (this.instance == null) return;
		this.instance = this.instance.withHome(pos, yaw, pitch);
		snapTo(pos.x, pos.y, pos.z, yaw, pitch);
		setYHeadRot(yaw);
		setYBodyRot(yaw);
		getNavigation().stop();
		applyTemplate();
	}

	// ---------------------------------------------------------------------------------------------
	// Conversation: right-clicking an NPC starts its dialogue.

	/**
	 * Right-click: shift toggles waiting for the owner of a companion, or opens the editor for those
	 * allowed; otherwise talks (quests and dialogue).
	 */
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Off-hand clicks and clicks holding the wand pass through untouched.
		if (hand != InteractionHand.MAIN_HAND || player.getItemInHand(hand).getItem() instanceof NpcWandItem) {
			return InteractionResult.PASS;
		}
		if (level().isClientSide()) return InteractionResult.SUCCESS;
		var found = definition();
		if (this.instance == null || found.isEmpty()) return InteractionResult.PASS;
		NpcDefinition def = found.get();

		// The wait toggle is checked before the editor, so an owner who may edit toggles waiting
		// instead.
		if (player.isShiftKeyDown() && isCompanionOf(player)) {
			this.instance = this.instance.withWaiting(!this.instance.waiting());
			getNavigation().stop();
			player.sendSystemMessage(getDisplayName().copy().append(Component.literal(
					this.instance.waiting() ? " will wait here." : " is following you.").withStyle(ChatFormatting.GRAY)));
			return InteractionResult.SUCCESS_SERVER;
		}
		if (player.isShiftKeyDown() && NpcPermissions.canEdit(player)
				&& player instanceof ServerPlayer editor) {
			NpcEditing.open(editor, this);
			return InteractionResult.SUCCESS_SERVER;
		}
		if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
		// Quest progress is counted even when no dialogue starts.
		boolean questProgress = QuestManager.onTalk(serverPlayer, this);
		if (!DialogueManager.start(serverPlayer, this)) {
			return questProgress ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
		}
		def.sounds().greet().ifPresent(this::playSpec);
		def.effects().greetEmote().ifPresent(this::playAnimation);
		showEffect(Effects::onGreet);
		return InteractionResult.SUCCESS_SERVER;
	}

	private @Nullable UUID conversationPartner;

	/** The player this NPC is talking to, or {@code null}. Cleared as soon as they leave. */
	public @Nullable Player conversationPartner() {
		if (this.conversationPartner == null) return null;
		Player player = level().getPlayerByUUID(this.conversationPartner);
		// The stored id is dropped once the player is gone.
		if (player == null) this.conversationPartner = null;
		return player;
	}

	public void startConversation(Player player) {
		this.conversationPartner = player.getUUID();
		getNavigation().stop();
		clearSpeech();
	}

	/**
	 * Ends the conversation, but only when it was with {@code player}: walking away from one of
	 * somebody else's dialogues must not cut yours short.
	 */
	public void endConversation(@Nullable Player player) {
		// A null player ends any conversation.
		if (player == null || player.getUUID().equals(this.conversationPartner)) this.conversationPartner = null;
	}

	// ---------------------------------------------------------------------------------------------
	// Sounds: this NPC plays the sounds of its template.

	private void playSpec(SoundSpec spec) {
		playSound(spec.event(), spec.volume(), spec.pitch());
	}

	/** Plays the template's ambient sound, if it has one. */
	public void playAmbientSound() {
		definition().flatMap(d -> d.sounds().ambient()).ifPresent(this::playSpec);
	}

	@Override
	protected @Nullable SoundEvent getHurtSound(DamageSource source) {
		return definition().flatMap(d -> d.sounds().hurt()).map(SoundSpec::event).orElse(SoundEvents.PLAYER_HURT);
	}

	@Override
	protected @Nullable SoundEvent getDeathSound() {
		return definition().flatMap(d -> d.sounds().death()).map(SoundSpec::event).orElse(SoundEvents.PLAYER_DEATH);
	}

	private int speechCheck;
	private final Set<UUID> playersNear = new HashSet<>();
	private final Map<UUID, Long> lastApproachLine = new HashMap<>();

	private int speechTicks;

	public @Nullable Component speech() {
		return this.entityData.get(DATA_SPEECH).orElse(null);
	}

	/** Clears the bubble when it runs out, and now and then says one of the idle lines around players. */
	private int idleCooldown = 100;

	private void tickSpeech() {
		// The bubble clears on the tick the counter reaches zero. A count of zero means no timer
		// is running.
		if (this.speechTicks > 0 && --this.speechTicks == 0) {
			this.entityData.set(DATA_SPEECH, Optional.empty());
		}
		if (this.idleCooldown > 0) this.idleCooldown--;

		// Checked once a second.
		if (++this.speechCheck < 20) return;
		this.speechCheck = 0;

		Optional<Speech> found = definition().map(NpcDefinition::speech);
		if (found.isEmpty() || !found.get().bubbles() || !isAlive()) {
			this.playersNear.clear();
			return;
		}
		Speech speech = found.get();
		long now = level().getGameTime();
		double radiusSq = (double) speech.radius() * speech.radius();

		// Someone who is new to the area, or has come back after going away, gets a greeting.
		Set<UUID> nearNow = new HashSet<>();
		Player newcomer = null;
		for (Player player : level().players()) {
			if (player.isSpectator() || player.distanceToSqr(this) > radiusSq) continue;
			nearNow.add(player.getUUID());
			// Only the first eligible newcomer per pass is greeted.
			if (newcomer == null && !this.playersNear.contains(player.getUUID())) {
				Long last = this.lastApproachLine.get(player.getUUID());
				if (last == null || now - last >= speech.approachCooldownSeconds() * 20L) newcomer = player;
			}
		}
		// The set is refreshed even during a conversation, so someone who arrives meanwhile is not
		// greeted afterwards.
		this.playersNear.clear();
		this.playersNear.addAll(nearNow);
		// Entries older than the cooldown are pruned, since they no longer block a greeting.
		this.lastApproachLine.values().removeIf(t -> now - t > speech.approachCooldownSeconds() * 20L);

		if (this.conversationPartner != null) return; // busy talking: no bubble lines

		if (newcomer != null && !speech.approach().isEmpty()) {
			this.lastApproachLine.put(newcomer.getUUID(), now);
			sayLine(pick(speech.approach()));
			// A greeting pushes the next idle line back.
			this.idleCooldown = Math.max(this.idleCooldown, nextIdleDelay(speech));
		} else if (!nearNow.isEmpty() && this.speechTicks <= 0 && this.idleCooldown <= 0 && !speech.idle().isEmpty()) {
			sayLine(pick(speech.idle()));
			this.idleCooldown = nextIdleDelay(speech);
		}
	}

	/** Says one of the hit warning lines, if the template has them turned on. */
	public void sayHitWarning() {
		definition().map(NpcDefinition::speech)
				.filter(s -> s.bubbles() && s.warnOnHit() && !s.hitWarning().isEmpty())
				.ifPresent(s -> sayLine(pick(s.hitWarning())));
	}

	private void sayLine(String line) {
		Component text = TextTags.parse(line);
		// Shows for 60 ticks plus 2 per character, capped at 200: 30 characters give 120 ticks,
		// and the cap is reached at 70.
		say(text, Math.min(200, 60 + text.getString().length() * 2));
	}

	private String pick(List<String> lines) {
		// lines must not be empty. Every caller checks this first.
		return lines.get(getRandom().nextInt(lines.size()));
	}

	private int nextIdleDelay(Speech speech) {
		float jitter = 0.75f + getRandom().nextFloat() * 0.5f; // +/-25%
		return (int) (speech.intervalSeconds() * 20 * jitter);
	}

	/** Says a line in a speech bubble for a few seconds. */
	public void say(Component text, int ticks) {
		this.entityData.set(DATA_SPEECH, Optional.of(text));
		this.speechTicks = ticks;
	}

	private void clearSpeech() {
		this.speechTicks = 0;
		this.entityData.set(DATA_SPEECH, Optional.empty());
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) {
			tickFacing();
			return;
		}
		// A synced id that is still empty means applyTemplate() has not taken effect yet, for
		// example when it ran before the template could be found.
		if (this.instance != null && templateId().isEmpty()) {
			// The instance exists but its template has not been applied yet.
			applyTemplate();
		}
		if (this.instance != null && !this.inventoryStocked && definition().isPresent()) {
			restock(); // stock it once if it never was
		}
		tickSpeech();
		tickAnimationsAndAura();
		tickItemUse();
		tickRouteEdit();
		tickRules();
	}

	@Override
	public boolean removeWhenFarAway(double distSq) {
		return false;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		if (this.instance != null) {
			output.store("welsaren", NpcInstance.CODEC, this.instance);
		}
		// An inventory that was never stocked is not written at all, so after loading, tick()
		// stocks it from the template.
		if (this.inventoryStocked) {
			List<ItemStack> items = new ArrayList<>();
			for (int i = 0; i < this.inventory.getContainerSize(); i++) {
				items.add(this.inventory.getItem(i));
			}
			// OPTIONAL_CODEC keeps empty slots, so every item loads back into the same slot index.
			output.store(INVENTORY_KEY, ItemStack.OPTIONAL_CODEC.listOf(), items);
		}
	}

	private static final String INVENTORY_KEY = "welsaren_inventory";

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		input.read("welsaren", NpcInstance.CODEC).ifPresent(loaded -> {
			this.instance = loaded;
			// Loading does not reset gear, so equipment saved with the mob survives. Only stats,
			// look and goals are refreshed from the template.
			applyTemplate();
		});
		input.read(INVENTORY_KEY, ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(items -> {
			this.inventory.clearContent();
			for (int i = 0; i < items.size() && i < this.inventory.getContainerSize(); i++) {
				this.inventory.setItem(i, items.get(i));
			}
			// Marking the inventory stocked keeps tick() from restocking over the loaded items.
			this.inventoryStocked = true;
		});
	}

	@Override
	protected boolean considersEntityAsAlly(Entity other) {
		// NPCs whose factions are allied also count as allies.
		return super.considersEntityAsAlly(other)
				|| other instanceof NpcEntity npc && Factions.relation(this, npc) == Relation.ALLIED;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Allied NPCs do not hurt each other.
		if (source.getEntity() instanceof NpcEntity attacker
				&& attacker != this && isAlliedTo(attacker)) {
			return false;
		}
		boolean hurt = super.hurtServer(level, source, amount);
		if (hurt) showEffect(Effects::onHurt);
		if (hurt && source.getEntity() instanceof ServerPlayer player
				&& PlayerFactions.wasWarningHit(player, this)) {
			// A warning hit does not make the NPC fight back.
			setLastHurtByMob(null);
			if (getTarget() == player) setTarget(null);
		}
		return hurt;
	}

	@Override
	public void die(DamageSource source) {
		// die() can be reached more than once. Particles and respawn only happen on the transition
		// into dead.
		boolean wasDead = this.dead;
		super.die(source);
		if (!wasDead && this.dead) {
			showEffect(Effects::onDeath);
		}
		if (!wasDead && this.dead && this.instance != null && level() instanceof ServerLevel server) {
			// Schedule a respawn if the template wants one.
			definition().filter(d -> d.behavior().respawn())
					.ifPresent(d -> NpcRespawns.schedule(server, this.instance, d.behavior().respawnSeconds()));
		}
	}

	/** The entity's name tag, or its template id when it has none. */
	public Component label() {
		// Falls back to the template id when there is no name.
		return hasCustomName() ? getDisplayName() : Component.literal(templateId());
	}

	/** Picks NpcEntities out of an arbitrary entity selection. */
	public static List<NpcEntity> only(Collection<? extends Entity> entities) {
		return entities.stream().filter(NpcEntity.class::isInstance).map(NpcEntity.class::cast).toList();
	}
}
