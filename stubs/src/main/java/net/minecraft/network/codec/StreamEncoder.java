// Replacement for the game's network encoder interface, written for this project.
package net.minecraft.network.codec;

/** Writes one value of type {@code T} to a buffer of type {@code O}. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
