// Replacement for DataFixerUpper (outside library), written for this project: the writing half of a codec.
package com.mojang.serialization;

/** Turns a value into the format T. */
public interface Encoder<A> {
    /**
     * Encodes the input. The prefix is what has been built so far: ops.empty() to start fresh, or a
     * map that map-shaped values add their fields to.
     */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
}
