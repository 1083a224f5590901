// Replacement for the game's network decoder interface, written for this project.
package net.minecraft.network.codec;

/** Reads one value of type {@code T} from a buffer of type {@code I}. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
