// Replacement for DataFixerUpper (outside library), written for this project: a codec for some fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads its value from named entries of a map and writes it as entries into a map, so several
 * MapCodecs can share one object (record fields, or a dispatch type key beside the fields).
 */
public abstract class MapCodec<A> {

    /** Decodes from the entries; entries this codec does not know are ignored. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /**
     * Adds the input's entries to {@code out} and returns it; an error still returns the map
     * (with whatever was written) as its partial value.
     */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    /** A MapCodec that writes nothing and always decodes to the value. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(out);
            }
        };
    }

    /** This MapCodec as a codec for a whole map value. */
    public Codec<A> codec() {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                if (prefix != null && !prefix.equals(ops.empty())) {
                    DataResult<MapLike<T>> existing = ops.getMap(prefix);
                    if (existing.isError()) {
                        return DataResult.error(() -> "Cannot add fields to " + prefix);
                    }
                    out.putAll(existing.getOrThrow().entries());
                }
                return MapCodec.this.encode(input, ops, out).map(ops::createMap);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> MapCodec.this.decode(ops, map))
                        .map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public String toString() {
                return MapCodec.this.toString();
            }
        };
    }

    /** Pairs this field with the record getter that reads it, for RecordCodecBuilder's group(...). */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, ? extends A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** As {@link Codec#validate}: checks decoded values and values about to be encoded. */
    public <S extends A> MapCodec<S> validate(Function<S, DataResult<S>> check) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return BuiltInCodecs.checkResult(self.decode(ops, input), check);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> out) {
                DataResult<S> checked = check.apply(input);
                if (checked instanceof DataResult.Error<S> e) {
                    return DataResult.error(e.messageSupplier(), out);
                }
                return self.encode(input, ops, out);
            }
        };
    }
}
