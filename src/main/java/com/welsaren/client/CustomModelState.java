package com.welsaren.client;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.jspecify.annotations.Nullable;

/** Extracted render state for a custom-model NPC: the renderer plus the NPC-specific extras the pose
 *  needs. */
public class CustomModelState extends LivingEntityRenderState {
    /**
     * Set by CustomModelRenderer.extractRenderState on every frame the state is filled.
     */
    public @Nullable CustomModelRenderer renderer;
    /** The playing pack clip's id ({@code custom:...}), or null when none plays. */
    public @Nullable String animation;
    /** Age of the playing clip, and 0 while there is none. */
    public float animationAge;
    /** Length of the playing clip in ticks (at least 1), and 0 while there is none. */
    public float animationLength;
    /** The idle pose's id when it is a pack clip, or null. */
    public @Nullable String idlePose;
}
