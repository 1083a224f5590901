// Replacement for DataFixerUpper (outside library), written for this project: the reading half of a codec.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads a value from the format T. */
public interface Decoder<A> {
    /** The decoded value, paired with what is left of the input (ops.empty() when all was used). */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);
}
