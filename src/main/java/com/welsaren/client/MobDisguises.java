package com.welsaren.client;

import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.mixin.client.WalkAnimationStateAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Client-side stand-in entities for mob-model NPCs. For a mob model an {@link NpcEntity} is drawn
 * through a live entity of the chosen type instead of its player body. The stand-ins are never
 * added to the world.
 */
public final class MobDisguises {

    /** One selectable model: the entity-type id ({@code ""} = the player body, the NPC's normal
     *  skinned look), a {@code welsaren_custom:<model>} marker for a designed rig, and the display
     *  name shown in the picker. */
    public record Option(String id, Component name) {}

    /** The player body first, then every designed model, then every mob type, name-sorted. */
    public static List<Option> options() {
        List<Option> mobs = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // The player and NPC types are skipped because the empty id already stands for the
            // player body.
            if (type == EntityTypes.PLAYER || type == NpcEntityTypes.npc()) continue;
            if (DefaultAttributes.hasSupplier(type)) { // constructible, animatable living entity
                // Registry keys are full ids such as "minecraft:zombie", the same form standInFor
                // compares against.
                mobs.add(new Option(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(),
                        type.getDescription()));
            }
        }
        // Sorted by the displayed name text, so the order follows the names as shown rather than
        // the ids.
        mobs.sort(Comparator.comparing(o -> o.name().getString()));
        List<Option> all = new ArrayList<>();
        all.add(new Option("", Component.literal("Player (uses the skin)")));
        for (String model : CustomModels.modelNames()) {
            all.add(new Option("welsaren_custom:" + model,
                    Component.literal("★ " + model + " (custom model)")));
        }
        all.addAll(mobs);
        return all;
    }

    /** The live stand-ins, one per NPC, rebuilt when their type changes. A weak map so an entity is
     *  released as soon as its NPC is discarded. */
    private static final Map<NpcEntity, LivingEntity> STAND_INS = new WeakHashMap<>();

    /** Stand-in ids that didn't build into a usable living rendering target, never retried. */
    private static final Set<String> UNUSABLE = new HashSet<>();

    /** A base mapped well below every real entity id, so stand-in ids don't collide with real ones. */
    private static final int ID_BASE = -1313865728;

    private MobDisguises() {}

    /** Builds a live, never-spawned entity of {@code typeId} in the given level, or null when it
     *  can't. */
    public static @Nullable LivingEntity create(Level level, String typeId, int entityId) {
        if (UNUSABLE.contains(typeId)) return null;
        Identifier key = Identifier.tryParse(typeId);
        // An id that doesn't parse is treated like an unknown type and ends up in UNUSABLE.
        Optional<EntityType<?>> type = key == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
        Entity made = null;
        try {
            made = type.map(t -> t.create(level, EntitySpawnReason.LOAD)).orElse(null);
        } catch (Exception e) { // a type that can't be constructed here
        }
        if (made instanceof LivingEntity living) {
            living.setId(entityId);
            return living;
        }
        // Reached for unparsable ids, unregistered types, constructors that throw, and types that
        // aren't living entities alike.
        UNUSABLE.add(typeId);
        return null;
    }

    /** The stand-in for {@code npc}, refreshed from its current state, or null when the NPC keeps
     *  its player body or its type can't be built on the client. */
    public static @Nullable LivingEntity standInFor(NpcEntity npc) {
        String typeId = npc.modelId();
        if (typeId.isEmpty()) return null;
        LivingEntity standIn = STAND_INS.get(npc);
        if (standIn == null || !typeId.equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(standIn.getType()).toString())) {
            standIn = create(npc.level(), typeId, ID_BASE - npc.getId());
            if (standIn == null) {
                STAND_INS.remove(npc);
                return null;
            }
            STAND_INS.put(npc, standIn);
        }
        copy(npc, standIn);
        return standIn;
    }

    /** Mirrors the NPC's placement, look, pose and swing onto its stand-in. The walk animation is
     *  copied field-for-field. */
    private static void copy(NpcEntity npc, LivingEntity to) {
        to.setPos(npc.getX(), npc.getY(), npc.getZ());
        to.xo = npc.xo;
        to.yo = npc.yo;
        to.zo = npc.zo;
        to.xOld = npc.xOld;
        to.yOld = npc.yOld;
        to.zOld = npc.zOld;
        to.setYRot(npc.getYRot());
        to.yRotO = npc.yRotO;
        to.setXRot(npc.getXRot());
        to.xRotO = npc.xRotO;
        to.yBodyRot = npc.yBodyRot;
        to.yBodyRotO = npc.yBodyRotO;
        to.yHeadRot = npc.yHeadRot;
        to.yHeadRotO = npc.yHeadRotO;
        to.tickCount = npc.tickCount; // idle animations key off this
        to.hurtTime = npc.hurtTime;
        to.hurtDuration = npc.hurtDuration;
        to.deathTime = npc.deathTime;
        to.setOnGround(npc.onGround());
        to.setInvisible(npc.isInvisible());
        to.setPose(npc.getPose());
        to.setHealth(npc.isDeadOrDying() ? 0 : to.getMaxHealth()); // keeps the death pose live

        // The accessor reaches the walk animation's fields; speedOld is needed alongside speed so
        // limb swing interpolates between ticks.
        WalkAnimationStateAccessor from = (WalkAnimationStateAccessor) npc.walkAnimation;
        WalkAnimationStateAccessor walk = (WalkAnimationStateAccessor) to.walkAnimation;
        walk.welsaren$setSpeedOld(from.welsaren$getSpeedOld());
        walk.welsaren$setSpeed(from.welsaren$getSpeed());
        walk.welsaren$setPosition(from.welsaren$getPosition());

        Component name = npc.getCustomName();
        if (!(name == null ? to.getCustomName() == null : name.equals(to.getCustomName()))) {
            to.setCustomName(name);
        }
        to.setCustomNameVisible(npc.isCustomNameVisible());

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack wanted = npc.getItemBySlot(slot);
            if (!ItemStack.matches(wanted, to.getItemBySlot(slot))) to.setItemSlot(slot, wanted.copy());
        }
        AttributeInstance fromScale = npc.getAttribute(Attributes.SCALE);
        AttributeInstance toScale = to.getAttribute(Attributes.SCALE);
        // Scale is copied only when both entities carry the attribute; types without it keep their
        // own size.
        if (fromScale != null && toScale != null && toScale.getBaseValue() != fromScale.getBaseValue()) {
            toScale.setBaseValue(fromScale.getBaseValue());
        }
    }

    /** Swaps the extracted name tag for the dialogue, and places the name tag and quest mark at the
     *  stand-in's own name-tag attachment. */
    public static void decorate(NpcEntity npc, LivingEntity standIn, EntityRenderState state,
            float partialTicks) {
        Component speech = npc.speech();
        // Bubbles show only within 16 blocks, since 256 is 16 squared.
        boolean speaking = speech != null && NpcClientSettings.showSpeechBubbles()
                && state.distanceToCameraSq <= NpcRenderer.SPEECH_DISTANCE * NpcRenderer.SPEECH_DISTANCE;
        Component marker = NpcRenderer.markerFor(npc, state.distanceToCameraSq);
        if ((speaking || marker != null) && state.nameTagAttachment == null) {
            state.nameTagAttachment = standIn.getAttachments().getNullable(
                    EntityAttachment.NAME_TAG, 0, standIn.getYRot(partialTicks));
        }
        if (speaking) {
            // The NPC's name moves to the score line while the speech takes the name-tag slot.
            state.scoreText = state.nameTag;
            state.nameTag = speech;
        }
        QuestMarkerRenderer.setMarker(state, marker);
    }
}
