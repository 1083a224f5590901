package com.welsaren.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.world.phys.Vec3;

/**
 * Where a template's entity "wants" to be: its home position and facing. A non-empty
 * {@link #owner} turns the NPC into a companion following that player (see {@link #isCompanion()});
 * {@link #waiting} pauses following in place.
 */
public record NpcInstance(String template, Vec3 home, float yaw, float pitch, Optional<UUID> owner, boolean waiting,
                          PatrolRoute patrol) {
    /**
     * Only template and home are required. A missing yaw or pitch reads as 0, waiting as false,
     * owner as empty and patrol as NONE.
     */
    public static final Codec<NpcInstance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    Codec.STRING.fieldOf("template").forGetter(NpcInstance::template),
                    Vec3.CODEC.fieldOf("home").forGetter(NpcInstance::home),
                    Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(NpcInstance::yaw),
                    Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(NpcInstance::pitch),
                    UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(NpcInstance::owner),
                    Codec.BOOL.optionalFieldOf("waiting", false).forGetter(NpcInstance::waiting),
                    PatrolRoute.CODEC.optionalFieldOf("patrol", PatrolRoute.NONE).forGetter(NpcInstance::patrol))
            .apply(i, NpcInstance::new));

    /** Plain fresh placement of a template at a position. */
    public static NpcInstance placed(String template, Vec3 home, float yaw, float pitch) {
        // A fresh placement has no owner, is not waiting and has no route.
        return new NpcInstance(template, home, yaw, pitch, Optional.empty(), false, PatrolRoute.NONE);
    }

    public NpcInstance withTemplate(String newTemplate) {
        return new NpcInstance(newTemplate, home, yaw, pitch, owner, waiting, patrol);
    }

    public NpcInstance withHome(Vec3 newHome, float newYaw, float newPitch) {
        return new NpcInstance(template, newHome, newYaw, newPitch, owner, waiting, patrol);
    }

    public NpcInstance withOwner(Optional<UUID> newOwner) {
        // Waiting is always reset when the owner changes.
        return new NpcInstance(template, home, yaw, pitch, newOwner, false, patrol);
    }

    public NpcInstance withWaiting(boolean newWaiting) {
        return new NpcInstance(template, home, yaw, pitch, owner, newWaiting, patrol);
    }

    public NpcInstance withPatrol(PatrolRoute newPatrol) {
        return new NpcInstance(template, home, yaw, pitch, owner, waiting, newPatrol);
    }

    /**
     * Companion status rests only on the owner; waiting does not change it.
     */
    public boolean isCompanion() {
        return owner.isPresent();
    }

    /** Whether the NPC should walk its waypoint route: it has one and isn't serving as a companion. */
    public boolean isPatrolling() {
        // The route is kept while the NPC is owned, so clearing the owner makes it patrol again
        // without re-entering points.
        return !patrol.isEmpty() && !isCompanion();
    }
}
