// Replacement for DataFixerUpper (outside library), written for this project: builds record codecs from field codecs and getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record codec: a MapCodec for the field plus the getter that reads it from the
 * record. Use: {@code RecordCodecBuilder.create(i -> i.group(a.fieldOf("a").forGetter(R::a), ...)
 * .apply(i, R::new))}. Decoding runs every field and reports all their errors together.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, ? extends F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, ? extends F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    /** A field: what {@link MapCodec#forGetter} returns. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, ? extends F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /**
     * A codec for a whole record object. The bounds are loose on purpose: with a target type
     * ({@code Codec<R> C = create(...)}) O is R; chained without one ({@code create(...).validate(R::check)})
     * O falls back to Object and validate narrows the codec to R.
     */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<? extends O, ? extends O>> builder) {
        return mapCodec(builder).codec();
    }

    /** The record's fields as a MapCodec, e.g. for a dispatch type's fields. */
    @SuppressWarnings("unchecked")
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<? extends O, ? extends O>> builder) {
        RecordCodecBuilder<? extends O, ? extends O> built = builder.apply(new Instance<>());
        return (MapCodec<O>) built.codec;
    }

    /** Builds the record MapCodec from the fields and a constructor taking their values in order. */
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(Function.identity(), new RecordMapCodec<>(List.copyOf(fields), constructor));
    }

    private static final class RecordMapCodec<O> extends MapCodec<O> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private final Function<Object[], O> constructor;

        RecordMapCodec(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
            this.fields = fields;
            this.constructor = constructor;
        }

        @Override
        public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
            Object[] values = new Object[fields.size()];
            List<String> errors = new ArrayList<>();
            boolean complete = true;
            for (int n = 0; n < values.length; n++) {
                DataResult<?> r = fields.get(n).codec.decode(ops, input);
                if (r instanceof DataResult.Error<?> e) {
                    errors.add(e.message());
                }
                if (r.resultOrPartial().isPresent()) {
                    values[n] = r.resultOrPartial().get();
                } else {
                    complete = false;
                }
            }
            if (!complete) {
                return DataResult.error(() -> String.join("; ", errors));
            }
            O value;
            // In this stub a RuntimeException from the constructor becomes an error result whose
            // message also carries every field error; in DataFixerUpper the constructor runs
            // inside DataResult's map, which does not catch, so the exception reaches the caller
            // of decode.
            try {
                value = constructor.apply(values);
            } catch (RuntimeException e) {
                errors.add("Could not build record: " + e);
                return DataResult.error(() -> String.join("; ", errors));
            }
            // With errors, the record built from partial field values is the partial value.
            return errors.isEmpty() ? DataResult.success(value) : DataResult.error(() -> String.join("; ", errors), value);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
            List<String> errors = new ArrayList<>();
            for (RecordCodecBuilder<O, ?> field : fields) {
                encodeField(field, input, ops, out).ifError(e -> errors.add(e.message()));
            }
            return errors.isEmpty() ? DataResult.success(out) : DataResult.error(() -> String.join("; ", errors), out);
        }

        private static <O, F, T> DataResult<Map<String, T>> encodeField(RecordCodecBuilder<O, F> field, O input,
                                                                         DynamicOps<T> ops, Map<String, T> out) {
            return field.codec.encode(field.getter.apply(input), ops, out);
        }

        @Override
        public String toString() {
            return "RecordCodec" + fields.stream().map(f -> f.codec).toList();
        }
    }

    /** Passed to the builder function; its group(...) collects the fields. */
    public static final class Instance<O> {
        /**
         * Instance in this stub offers only group. DataFixerUpper's Instance is a full applicative
         * that also has point, stable, ap and map, which code written against the library may
         * call.
         */
        private Instance() {
        }

        public <R extends O, F1> P1<R, F1> group(RecordCodecBuilder<R, F1> f1) {
            return new P1<>(List.of(f1));
        }

        public <R extends O, F1, F2> P2<R, F1, F2> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <R extends O, F1, F2, F3> P3<R, F1, F2, F3> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <R extends O, F1, F2, F3, F4> P4<R, F1, F2, F3, F4> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <R extends O, F1, F2, F3, F4, F5> P5<R, F1, F2, F3, F4, F5> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6> P6<R, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6) {
            return new P6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7> P7<R, F1, F2, F3, F4, F5, F6, F7> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7) {
            return new P7<>(List.of(f1, f2, f3, f4, f5, f6, f7));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8> P8<R, F1, F2, F3, F4, F5, F6, F7, F8> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8) {
            return new P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9> P9<R, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9) {
            return new P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> P10<R, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9, RecordCodecBuilder<R, F10> f10) {
            return new P10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> P11<R, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9, RecordCodecBuilder<R, F10> f10, RecordCodecBuilder<R, F11> f11) {
            return new P11<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> P12<R, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9, RecordCodecBuilder<R, F10> f10, RecordCodecBuilder<R, F11> f11, RecordCodecBuilder<R, F12> f12) {
            return new P12<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> P13<R, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9, RecordCodecBuilder<R, F10> f10, RecordCodecBuilder<R, F11> f11, RecordCodecBuilder<R, F12> f12, RecordCodecBuilder<R, F13> f13) {
            return new P13<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> P14<R, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9, RecordCodecBuilder<R, F10> f10, RecordCodecBuilder<R, F11> f11, RecordCodecBuilder<R, F12> f12, RecordCodecBuilder<R, F13> f13, RecordCodecBuilder<R, F14> f14) {
            return new P14<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> P15<R, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9, RecordCodecBuilder<R, F10> f10, RecordCodecBuilder<R, F11> f11, RecordCodecBuilder<R, F12> f12, RecordCodecBuilder<R, F13> f13, RecordCodecBuilder<R, F14> f14, RecordCodecBuilder<R, F15> f15) {
            return new P15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15));
        }

        public <R extends O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> P16<R, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> group(RecordCodecBuilder<R, F1> f1, RecordCodecBuilder<R, F2> f2, RecordCodecBuilder<R, F3> f3, RecordCodecBuilder<R, F4> f4, RecordCodecBuilder<R, F5> f5, RecordCodecBuilder<R, F6> f6, RecordCodecBuilder<R, F7> f7, RecordCodecBuilder<R, F8> f8, RecordCodecBuilder<R, F9> f9, RecordCodecBuilder<R, F10> f10, RecordCodecBuilder<R, F11> f11, RecordCodecBuilder<R, F12> f12, RecordCodecBuilder<R, F13> f13, RecordCodecBuilder<R, F14> f14, RecordCodecBuilder<R, F15> f15, RecordCodecBuilder<R, F16> f16) {
            return new P16<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16));
        }
    }

    /** The 1 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P1(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /**
         * The instance argument is ignored here and in the apply of every other P class. In
         * DataFixerUpper it is the applicative that combines the field decoders and encoders; this
         * stub joins the fields itself in RecordMapCodec.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function<F1, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0]));
        }
    }

    /** The 2 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P2(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, BiFunction<F1, F2, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1]));
        }
    }

    /** The 3 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P3(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function3<F1, F2, F3, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2]));
        }
    }

    /** The 4 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P4(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function4<F1, F2, F3, F4, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3]));
        }
    }

    /** The 5 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P5(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function5<F1, F2, F3, F4, F5, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4]));
        }
    }

    /** The 6 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P6(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function6<F1, F2, F3, F4, F5, F6, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5]));
        }
    }

    /** The 7 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P7<O, F1, F2, F3, F4, F5, F6, F7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P7(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function7<F1, F2, F3, F4, F5, F6, F7, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6]));
        }
    }

    /** The 8 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P8(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7]));
        }
    }

    /** The 9 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P9(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8]));
        }
    }

    /** The 10 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P10(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9]));
        }
    }

    /** The 11 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P11(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function11<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10]));
        }
    }

    /** The 12 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P12(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function12<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10], (F12) a[11]));
        }
    }

    /** The 13 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P13(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function13<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10], (F12) a[11], (F13) a[12]));
        }
    }

    /** The 14 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P14(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function14<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10], (F12) a[11], (F13) a[12], (F14) a[13]));
        }
    }

    /** The 15 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P15(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10], (F12) a[11], (F13) a[12], (F14) a[13], (F15) a[14]));
        }
    }

    /** The 16 field(s) of a group; apply(instance, constructor) finishes the record codec. */
    public static final class P16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P16(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<?> instance, Function16<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16, O> constructor) {
            return build(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10], (F12) a[11], (F13) a[12], (F14) a[13], (F15) a[14], (F16) a[15]));
        }
    }
}
