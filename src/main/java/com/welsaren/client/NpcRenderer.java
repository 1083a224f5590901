package com.welsaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.welsaren.data.ArmStyle;
import com.welsaren.data.Emote;
import com.welsaren.entity.NpcEntity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

public class NpcRenderer extends HumanoidMobRenderer<NpcEntity, AvatarRenderState, PlayerModel> {

	/** Client skin cache for profile-based skins. */
	private final PlayerSkinRenderCache skinCache;

	/** Maximum distance at which a quest marker is shown. */
	private static final double MARKER_DISTANCE = 32.0;

	public NpcRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false) {
			@Override
			public void setupAnim(AvatarRenderState state) {
				super.setupAnim(state);
				NpcPoses.apply(this, state);
			}
		}, 0.5f);
		this.skinCache = context.getPlayerSkinRenderCache();
		CustomModels.context = context;
		this.addLayer(new HumanoidArmorLayer<>(this, ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), part -> new PlayerModel(part, false)), context.getEquipmentRenderer()));
	}

	/**
	 * The vanilla avatar state plus the quest marker and animation progress.
	 */
	public static class NpcAvatarState extends AvatarRenderState {
		public @Nullable Component questMarker;
		/** The NPC's current emote; {@link #emoteAge} is its progress. */
		public @Nullable Emote emote;
		public float emoteAge;
		/**
		 * The NPC's selected idle pose ({@link NpcEntity#idlePose}), set only while it is idle.
		 */
		public @Nullable Emote idlePose;
		/** Custom-model animation id (prefixed {@code custom:}). */
		public @Nullable String customAnimation;
		/** Ticks into {@link #customAnimation}. */
		public float customAge;
		/** Length in ticks of {@link #customAnimation}, at least one. */
		public float customLength;
		/** A selected custom idle pose id, set only while the NPC is idle. */
		public @Nullable String customIdle;
	}

	@Override
	public AvatarRenderState createRenderState() {
		return new NpcAvatarState();
	}

	@Override
	public void extractRenderState(NpcEntity npc, AvatarRenderState state, float partialTicks) {
		// Must run first: it fills nameTag, distanceToCameraSq and walkAnimationSpeed, which the
		// steps below read, and it would overwrite the pose fields extractAnimation sets.
		super.extractRenderState(npc, state, partialTicks);
		state.id = npc.getId();
		PlayerSkin skin = skinFor(npc);
		ArmStyle arms = npc.arms();
		if (arms != ArmStyle.AUTO) {
			// Any style other than AUTO forces the model type. Body, cape, elytra and secure flag
			// are kept from the resolved skin.
			PlayerModelType model = arms == ArmStyle.SLIM ? PlayerModelType.SLIM : PlayerModelType.WIDE;
			skin = new PlayerSkin(skin.body(), skin.cape(), skin.elytra(), model, skin.secure());
		}
		state.skin = skin;
		// Speech runs before the quest marker, so the marker only fills nameTagAttachment if
		// speech left it null.
		extractSpeech(npc, state, partialTicks);
		extractQuestMarker(npc, state, partialTicks);
		extractAnimation(npc, state, partialTicks);
		previewClock(npc, state);
	}

	/** Preview NPCs (negative ids) take their age from the wall clock so their motion keeps running. */
	static void previewClock(NpcEntity npc, LivingEntityRenderState state) {
		if (npc.getId() < 0) {
			// Wraps every hour (3,600,000 ms) at 50 ms per tick, so the float stays below 72,000.
			// For example, 125,000 ms gives 2,500 ticks.
			state.ageInTicks = (Util.getMillis() % 3_600_000L) / 50f;
		}
	}

	/** Captures the current animation and an appropriate empty-hand/idle pose without mutating the shared model. */
	private void extractAnimation(NpcEntity npc, AvatarRenderState state, float partialTicks) {
		// States not created by createRenderState are left untouched.
		if (!(state instanceof NpcAvatarState npcState)) return;
		Emote emote = npc.currentEmote();
		npcState.emote = emote;
		npcState.emoteAge = emote != null ? npc.emoteAge(partialTicks) : 0f;
		String playing = npc.currentAnimation();
		boolean custom = playing != null && playing.startsWith("custom:");
		npcState.customAnimation = custom ? playing : null;
		npcState.customAge = custom ? npc.emoteAge(partialTicks) : 0f;
		// Never below one tick, even when the lookup returns zero or less.
		npcState.customLength = custom ? Math.max(1f, CustomModels.lengthTicks(playing)) : 0f;

		// Idle pose only when nothing is playing, the NPC stands still and has no target.
		boolean shouldIdle = playing == null && state.walkAnimationSpeed < 0.05f && npc.getTarget() == null;
		npcState.idlePose = shouldIdle ? npc.idlePose() : null;
		String idle = npc.idlePoseId();
		// idlePoseId() is dereferenced here even when not idling, so it must not return null.
		npcState.customIdle = shouldIdle && idle.startsWith("custom:") ? idle : null;
		// Sitting and sleeping are expressed through the render-state fields only.
		Emote fixed = emote != null ? emote : npcState.idlePose;
		if (fixed == Emote.SIT) {
			// Reuses the vanilla riding leg pose.
			state.isPassenger = true;
		} else if (fixed == Emote.SLEEP) {
			// Pose.SLEEPING + bedOrientation lays the model flat.
			state.pose = Pose.SLEEPING;
			state.bedOrientation = Direction.fromYRot(npc.getYRot(partialTicks));
		}
	}

	/** Quest marker for the NPC, or null when it has none or is too far from the camera. */
	static @Nullable Component markerFor(NpcEntity npc, double distanceToCameraSq) {
		int kind = ClientQuests.marker(npc.getId());
		if (kind == 0) return null;
		// Compares squared distances, so the limit is 32² = 1024.
		if (distanceToCameraSq > MARKER_DISTANCE * MARKER_DISTANCE) return null;
		// Kinds 1 and 3 are gold. Any other nonzero kind is a gray "?".
		return switch (kind) {
			case 1 -> Component.literal("!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
			case 3 -> Component.literal("?").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
			default -> Component.literal("?").withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD);
		};
	}

	private void extractQuestMarker(NpcEntity npc, AvatarRenderState state, float partialTicks) {
		if (!(state instanceof NpcAvatarState ext)) return;
		ext.questMarker = markerFor(npc, state.distanceToCameraSq);
		// Ensure a name-tag attachment exists so the marker has an anchor.
		if (ext.questMarker != null && state.nameTagAttachment == null) {
			state.nameTagAttachment = npc.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, npc.getYRot(partialTicks));
		}
	}

	/** Maximum distance at which speech is shown. */
	static final double SPEECH_DISTANCE = 16.0;

	/**
	 * Shows speech in place of the name tag, moving the name to the score line.
	 */
	private void extractSpeech(NpcEntity npc, AvatarRenderState state, float partialTicks) {
		Component speech = npc.speech();
		// Squared limit 16² = 256. A null speech leaves the name tag unchanged.
		if (speech == null || state.distanceToCameraSq > SPEECH_DISTANCE * SPEECH_DISTANCE) return;
		if (!NpcClientSettings.showSpeechBubbles()) return;
		// A null name tag leaves the score line empty.
		state.scoreText = state.nameTag;
		state.nameTag = speech;
		if (state.nameTagAttachment == null) {
			state.nameTagAttachment = npc.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, npc.getYRot(partialTicks));
		}
	}

	/** Skin from the skin file if set, else from the profile, else a default seeded by the template id. */
	private PlayerSkin skinFor(NpcEntity npc) {
		if (!npc.skinFile().isEmpty()) {
			PlayerSkin custom = ClientSkins.get(npc.skinFile(), npc.arms() == ArmStyle.SLIM ? PlayerModelType.SLIM : PlayerModelType.WIDE);
			// A file that yields no skin falls through to the profile.
			if (custom != null) return custom;
		}
		ResolvableProfile profile = npc.profile();
		if (profile.equals(ResolvableProfile.Static.EMPTY)) {
			// Deterministic fallback from the template id.
			UUID defaultSkinSeed = UUID.nameUUIDFromBytes(
				("welsaren:" + npc.templateId()).getBytes(StandardCharsets.UTF_8));
			return DefaultPlayerSkin.get(defaultSkinSeed);
		}
		return skinCache.getOrDefault(profile).playerSkin();
	}

	@Override
	protected HumanoidModel.ArmPose getArmPose(NpcEntity npc, HumanoidArm arm) {
		HumanoidModel.ArmPose pose = super.getArmPose(npc, arm);
		// Vanilla poses win. The branches below only refine an empty pose.
		if (pose != HumanoidModel.ArmPose.EMPTY) return pose;

		ItemStack stack = npc.getItemHeldByArm(arm);
		if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
		// Only the arm holding the hand in use shows the use animation.
		if (npc.isUsingItem() && npc.getUsedItemHand().asArm(npc.getMainArm()) == arm) {
			ItemUseAnimation animation = stack.getUseAnimation();
			if (animation == ItemUseAnimation.BOW) return HumanoidModel.ArmPose.BOW_AND_ARROW;
			if (animation == ItemUseAnimation.CROSSBOW) return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
		}
		// A charged crossbow that is not being used is held aimed.
		if (stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack)) {
			return HumanoidModel.ArmPose.CROSSBOW_HOLD;
		}
		return HumanoidModel.ArmPose.ITEM;
	}

	@Override
	public Identifier getTextureLocation(AvatarRenderState state) {
		return state.skin.body().texturePath();
	}

	/**
	 * 0.9375 is 15/16.
	 */
	@Override
	protected void scale(AvatarRenderState state, PoseStack poseStack) {
		// Same scale as vanilla players.
		poseStack.scale(0.9375f, 0.9375f, 0.9375f);
	}
}
