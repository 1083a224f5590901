// Replacement for DataFixerUpper (outside library), written for this project: the codec implementations behind Codec's factories.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Package-private. Holds no static codec fields, so it can be loaded before or after Codec's
 * constants without seeing half-initialised values.
 */
final class BuiltInCodecs {
    private BuiltInCodecs() {
    }

    /** Reads a primitive value of type A from any format. */
    interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    /** Writes a primitive value of type A in any format. */
    interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    // ---- primitives ----

    static <A> Codec<A> primitive(String name, Reader<A> reader, Writer<A> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return mergeValue(ops, prefix, writer.write(ops, input));
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static <A extends Number> Codec<A> number(String name, Function<Number, A> convert, Writer<A> writer) {
        return primitive(name, new Reader<>() {
            @Override
            public <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).flatMap(n -> {
                    // A conversion that throws ArithmeticException or NumberFormatException
                    // becomes an error result here, whereas DataFixerUpper's number codecs narrow
                    // with Number's methods such as intValue, which truncate instead of failing.
                    try {
                        return DataResult.success(convert.apply(n));
                    } catch (ArithmeticException | NumberFormatException e) {
                        return DataResult.error(() -> "Not a valid " + name + ": " + n);
                    }
                });
            }
        }, writer);
    }

    /** The exact decimal value of a parsed number, for whole-number checks. */
    static BigDecimal decimal(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) {
            return BigDecimal.valueOf(n.longValue());
        }
        return new BigDecimal(n.toString());
    }

    static Codec<Dynamic<?>> passthrough() {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
                // Any non-empty prefix is an error here, and an empty Dynamic is still converted,
                // whereas DataFixerUpper's passthrough returns the prefix for an empty Dynamic and
                // merges a map or list value into the prefix.
                return mergeValue(ops, prefix, input.convert(ops).getValue());
            }

            @Override
            public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
            }

            @Override
            public String toString() {
                return "Passthrough";
            }
        };
    }

    /** A plain value can only start a new encoding, not be added to an existing one. */
    static <T> DataResult<T> mergeValue(DynamicOps<T> ops, T prefix, T value) {
        if (prefix == null || prefix.equals(ops.empty())) {
            return DataResult.success(value);
        }
        return DataResult.error(() -> "Cannot merge " + value + " into " + prefix, prefix);
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> range(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
    }

    // ---- transforming codecs ----

    /** Runs a narrowing check; a value of the wrong class is an error, not an exception. */
    @SuppressWarnings("unchecked")
    static <A, S extends A> DataResult<S> check(A value, Function<S, DataResult<S>> check) {
        S narrowed;
        try {
            narrowed = (S) value;
            return check.apply(narrowed);
        } catch (ClassCastException e) {
            return DataResult.error(() -> "Unexpected value " + value + ": " + e.getMessage());
        }
    }

    /**
     * Checks a result. An error keeps its own message (the check's complaints about a partial
     * value would only repeat it); its partial value is kept only if it passes the check.
     */
    static <A, S extends A> DataResult<S> checkResult(DataResult<A> result, Function<S, DataResult<S>> check) {
        if (result instanceof DataResult.Error<A> e) {
            return new DataResult.Error<>(e.messageSupplier(), e.partialValue().flatMap(p -> check(p, check).result()));
        }
        return check(result.getOrThrow(), check);
    }

    static <A, S extends A> Codec<S> validate(Codec<A> codec, Function<S, DataResult<S>> check) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return check.apply(input).flatMap(s -> codec.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> decoded = codec.decode(ops, input);
                T rest = decoded.resultOrPartial().map(Pair::getSecond).orElse(ops.empty());
                return checkResult(decoded.map(Pair::getFirst), check).map(s -> Pair.of(s, rest));
            }

            @Override
            public String toString() {
                return codec + "[validated]";
            }
        };
    }

    static <A, S> Codec<S> flatXmap(Codec<A> codec, Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return widen(from.apply(input)).flatMap(a -> codec.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input).flatMap(p -> widen(to.apply(p.getFirst()))
                        .map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public String toString() {
                return codec + "[mapped]";
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <R> DataResult<R> widen(DataResult<? extends R> result) {
        return (DataResult<R>) result; // results are read-only, so this is safe
    }

    // ---- fields ----

    /** Whether a map entry counts as absent for optional fields: missing, or the empty value (JSON null). */
    private static <T> boolean absent(DynamicOps<T> ops, T value) {
        return value == null || value.equals(ops.empty());
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return put(out, name, codec.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (absent(ops, value)) {
                    return DataResult.success(Optional.empty());
                }
                return codec.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                return input.isEmpty() ? DataResult.success(out) : put(out, name, codec.encodeStart(ops, input.get()));
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + "]";
            }
        };
    }

    static <A> MapCodec<A> optionalField(String name, Codec<A> codec, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (absent(ops, value)) {
                    return DataResult.success(defaultValue);
                }
                return codec.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return Objects.equals(input, defaultValue) ? DataResult.success(out)
                        : put(out, name, codec.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + " = " + defaultValue + "]";
            }
        };
    }

    /** Adds an encoded entry (or its partial value) to the map. */
    private static <T> DataResult<Map<String, T>> put(Map<String, T> out, String name, DataResult<T> encoded) {
        encoded.resultOrPartial().ifPresent(value -> out.put(name, value));
        return encoded.isSuccess() ? DataResult.success(out)
                : DataResult.error(encoded.error().orElseThrow().messageSupplier(), out);
    }

    // ---- collections ----

    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                DataResult<List<A>> size = checkSize(input.size());
                if (size.isError()) {
                    return DataResult.error(size.error().orElseThrow().messageSupplier());
                }
                List<T> out = new ArrayList<>(input.size());
                List<String> errors = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    r.resultOrPartial(errors::add).ifPresent(out::add);
                }
                // A non-empty prefix makes the whole encoding fail here, whereas DataFixerUpper's
                // list codec appends the new elements to a list prefix.
                return finish(errors, ops.createList(out)).flatMap(t -> mergeValue(ops, prefix, t));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(elements -> {
                    DataResult<List<A>> size = checkSize(elements.size());
                    if (size.isError()) {
                        return size;
                    }
                    List<A> out = new ArrayList<>(elements.size());
                    List<String> errors = new ArrayList<>();
                    for (T t : elements) {
                        DataResult<A> r = element.parse(ops, t);
                        r.ifSuccess(out::add).ifError(e -> errors.add(e.message()));
                    }
                    // The partial value of a failed list holds the elements that did decode.
                    return finish(errors, Collections.unmodifiableList(out));
                }).map(list -> Pair.of(list, ops.empty()));
            }

            private DataResult<List<A>> checkSize(int size) {
                if (size < min) {
                    return DataResult.error(() -> "List too short: at least " + min + " element(s) needed, found " + size);
                }
                if (size > max) {
                    return DataResult.error(() -> "List too long: at most " + max + " element(s) allowed, found " + size);
                }
                return DataResult.success(List.of());
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> map(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                input.forEach((k, v) -> {
                    Optional<String> key = keyCodec.encodeStart(ops, k).flatMap(ops::getStringValue)
                            .resultOrPartial(errors::add);
                    Optional<T> value = valueCodec.encodeStart(ops, v).resultOrPartial(errors::add);
                    if (key.isPresent() && value.isPresent()) {
                        out.put(key.get(), value.get());
                    }
                });
                // As with lists, a non-empty prefix is an error here, whereas DataFixerUpper's map
                // codec merges the entries into an existing map prefix.
                return finish(errors, ops.createMap(out)).flatMap(t -> mergeValue(ops, prefix, t));
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    map.entries().forEach((k, v) -> {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(k));
                        DataResult<V> value = valueCodec.parse(ops, v);
                        key.ifError(e -> errors.add(e.message()));
                        value.ifError(e -> errors.add(e.message()));
                        if (key.isSuccess() && value.isSuccess()) {
                            out.put(key.getOrThrow(), value.getOrThrow());
                        }
                    });
                    // The partial value of a failed map holds the entries that did decode.
                    return finish(errors, Collections.unmodifiableMap(out));
                }).map(m -> Pair.of(m, ops.empty()));
            }

            @Override
            public String toString() {
                return "Map[" + keyCodec + " -> " + valueCodec + "]";
            }
        };
    }

    /** Success when there are no errors, else an error with all messages and the value as partial. */
    static <R> DataResult<R> finish(List<String> errors, R value) {
        if (errors.isEmpty()) {
            return DataResult.success(value);
        }
        List<String> copy = List.copyOf(errors);
        return DataResult.error(() -> String.join("; ", copy), value);
    }

    // ---- choices ----

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> left = first.decode(ops, input);
                if (left.isSuccess()) {
                    return left.map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                }
                DataResult<Pair<S, T>> right = second.decode(ops, input);
                if (right.isSuccess()) {
                    return right.map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                }
                String a = left.error().orElseThrow().message();
                String b = right.error().orElseThrow().message();
                // The partial values of both failed alternatives are dropped here, whereas
                // DataFixerUpper's either codec returns a failed alternative that still carries a
                // partial result.
                return DataResult.error(() -> "Neither alternative matched: " + a + "; " + b);
            }

            @Override
            public String toString() {
                return "Either[" + first + " | " + second + "]";
            }
        };
    }

    static <A> Codec<A> alternative(Codec<A> primary, Codec<? extends A> alternative) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return primary.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> first = primary.decode(ops, input);
                if (first.isSuccess()) {
                    return first;
                }
                DataResult<Pair<A, T>> second = alternative.decode(ops, input)
                        .map(p -> Pair.of(p.getFirst(), p.getSecond()));
                if (second.isSuccess()) {
                    return second;
                }
                String a = first.error().orElseThrow().message();
                String b = second.error().orElseThrow().message();
                Optional<Pair<A, T>> partial = first.resultOrPartial().or(second::resultOrPartial);
                return partial.isPresent()
                        ? DataResult.error(() -> a + "; " + b, partial.get())
                        : DataResult.error(() -> a + "; " + b);
            }

            @Override
            public String toString() {
                return primary + " or " + alternative;
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <A, E> Codec<E> dispatch(Codec<A> keyCodec, String typeKey, Function<? super E, ? extends A> type,
                                    Function<? super A, ? extends MapCodec<? extends E>> codecs) {
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T key = input.get(typeKey);
                if (key == null) {
                    return DataResult.error(() -> "No key " + typeKey + " in " + input);
                }
                return keyCodec.parse(ops, key).flatMap(k -> {
                    MapCodec<? extends E> codec = codecs.apply(k);
                    if (codec == null) {
                        return DataResult.error(() -> "No codec for " + typeKey + " " + k);
                    }
                    return widen(codec.decode(ops, input));
                });
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(E input, DynamicOps<T> ops, Map<String, T> out) {
                A k = type.apply(input);
                MapCodec<E> codec = (MapCodec<E>) codecs.apply(k);
                if (codec == null) {
                    return DataResult.error(() -> "No codec for " + typeKey + " " + k, out);
                }
                DataResult<Map<String, T>> keyResult = put(out, typeKey, keyCodec.encodeStart(ops, k));
                if (keyResult.isError()) {
                    return keyResult;
                }
                return codec.encode(input, ops, out);
            }

            @Override
            public String toString() {
                return "Dispatch[" + typeKey + ": " + keyCodec + "]";
            }
        }.codec();
    }
}
