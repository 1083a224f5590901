/*
 * Builds the NPC entity type under a fixed registry key and keeps it in a static field, so later
 * code can fetch it through npc() without holding the registration result.
 */
package com.welsaren.entity;

import com.welsaren.Constants;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class NpcEntityTypes {
    public static final ResourceKey<EntityType<?>> NPC_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Constants.id("npc"));

    /**
     * Null until create() runs; npc() returns whatever create() last built.
     */
    private static EntityType<NpcEntity> npc;

    private NpcEntityTypes() {
    }

    public static EntityType<NpcEntity> create() {
        npc = EntityType.Builder.of(NpcEntity::new, MobCategory.MISC)
                .sized(0.6f, 1.8f)
                .eyeHeight(1.62f)
                .clientTrackingRange(10)
                .build(NPC_KEY);
        return npc;
    }

    public static EntityType<NpcEntity> npc() {
        return npc;
    }
}
