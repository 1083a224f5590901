// Replacement for DataFixerUpper (outside library), written for this project: two-way conversion between values and a data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Encodes values of type A into any format with {@link DynamicOps}, and decodes them back. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    Codec<String> STRING = BuiltInCodecs.primitive("String", DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Boolean> BOOL = BuiltInCodecs.primitive("Boolean", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    /** Accepts whole numbers in int range (5 and 5.0, not 5.5). */
    Codec<Integer> INT = BuiltInCodecs.number("Integer", n -> BuiltInCodecs.decimal(n).intValueExact(), DynamicOps::createNumeric);
    /** Accepts whole numbers in long range. */
    Codec<Long> LONG = BuiltInCodecs.number("Long", n -> BuiltInCodecs.decimal(n).longValueExact(), DynamicOps::createNumeric);
    Codec<Float> FLOAT = BuiltInCodecs.number("Float", Number::floatValue, DynamicOps::createNumeric);
    Codec<Double> DOUBLE = BuiltInCodecs.number("Double", Number::doubleValue, DynamicOps::createNumeric);
    /** Keeps the input as it is, in whatever format it came; encoding converts it to the target format. */
    Codec<Dynamic<?>> PASSTHROUGH = BuiltInCodecs.passthrough();

    /** A codec from a separate encoder and decoder. */
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    /** Always decodes to the value, whatever the input; encodes to nothing. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(Pair.of(value, input));
            }
        };
    }

    /** INT limited to [min, max] (inclusive); other values fail with "Value v outside of range [min:max]". */
    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(BuiltInCodecs.range(min, max));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(BuiltInCodecs.range(min, max));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(BuiltInCodecs.range(min, max));
    }

    /** Decodes with the first codec, else with the second; encodes with the side the value holds. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return BuiltInCodecs.either(first, second);
    }

    /** Decodes with the primary codec, falling back to the alternative; always encodes with the primary. */
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return BuiltInCodecs.alternative(primary, alternative);
    }

    /** A map of any size. Keys must encode to strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return BuiltInCodecs.map(keyCodec, valueCodec);
    }

    /** Encodes from a fresh start (ops.empty() as prefix). */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** Decodes the value, dropping the leftover input. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    /** A required field; a missing key fails with "No key name in MapLike[...]". */
    default MapCodec<A> fieldOf(String name) {
        return BuiltInCodecs.field(name, this);
    }

    /** An optional field. Absent (or JSON null) gives empty; a present but invalid value fails. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return BuiltInCodecs.optionalField(name, this);
    }

    /**
     * An optional field with a default. Absent (or JSON null) gives the default; a present but
     * invalid value fails. A value equal to the default is left out when encoding.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return BuiltInCodecs.optionalField(name, this, defaultValue);
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    /** A list of min to max elements (inclusive); decoded lists are unmodifiable. */
    default Codec<List<A>> listOf(int min, int max) {
        return BuiltInCodecs.list(this, min, max);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** Decoding may fail; encoding cannot. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** Both directions may fail. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return BuiltInCodecs.flatXmap(this, to, from);
    }

    /**
     * Runs the check on every decoded value and on every value before encoding. The check's type
     * may narrow A (S extends A): that lets a check typed on a record be chained straight onto
     * RecordCodecBuilder.create(...). A decoded value that is not an S fails instead of throwing.
     */
    default <S extends A> Codec<S> validate(Function<S, DataResult<S>> check) {
        return BuiltInCodecs.validate(this, check);
    }

    /**
     * A codec for a family of types told apart by a key in the same map: this codec reads the
     * key's value (e.g. "type"), the codec function picks the MapCodec for the other fields, which
     * sit beside the key. Encoding asks the type function for the key's value.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return BuiltInCodecs.dispatch(this, typeKey, type, codec);
    }
}
