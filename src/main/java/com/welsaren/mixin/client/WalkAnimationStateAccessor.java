package com.welsaren.mixin.client;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the fields of {@link WalkAnimationState}, used to read and rewrite
 * the walk animation.
 */
@Mixin(WalkAnimationState.class)
public interface WalkAnimationStateAccessor {

    /**
     * Strings must match the field names in WalkAnimationState. The welsaren$ prefix keeps these
     * methods from clashing with other mixins.
     */
    @Accessor("speedOld")
    float welsaren$getSpeedOld();

    @Accessor("speedOld")
    void welsaren$setSpeedOld(float value);

    @Accessor("speed")
    float welsaren$getSpeed();

    @Accessor("speed")
    void welsaren$setSpeed(float value);

    @Accessor("position")
    float welsaren$getPosition();

    @Accessor("position")
    void welsaren$setPosition(float value);
}
