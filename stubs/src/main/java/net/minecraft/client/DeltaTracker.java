// Stand-in (plain host) for the game's frame timing, passed to HUD layers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = () -> 1.0F;

    /** How far the frame is between two ticks, 0 to 1. */
    float partialTick();
}
