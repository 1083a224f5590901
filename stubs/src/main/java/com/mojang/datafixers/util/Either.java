// Replacement for DataFixerUpper (outside library), written for this project: a value of one of two types.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** Holds either a left value or a right value, never both. */
public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public abstract <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight);

    public Either<L, R> ifLeft(Consumer<? super L> action) {
        left().ifPresent(action);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> action) {
        right().ifPresent(action);
        return this;
    }

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) {
            this.value = value;
        }

        /**
         * Here and in Right, a null value gives an empty Optional, so ifLeft and ifRight skip it,
         * whereas DataFixerUpper's Either uses Optional.of, which throws on null.
         */
        @Override public Optional<L> left() { return Optional.ofNullable(value); }
        @Override public Optional<R> right() { return Optional.empty(); }

        @Override
        public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
            return onLeft.apply(value);
        }

        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> l && Objects.equals(value, l.value); }
        @Override public int hashCode() { return Objects.hashCode(value) * 31 + 1; }
        @Override public String toString() { return "Left[" + value + "]"; }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) {
            this.value = value;
        }

        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.ofNullable(value); }

        @Override
        public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
            return onRight.apply(value);
        }

        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> r && Objects.equals(value, r.value); }
        @Override public int hashCode() { return Objects.hashCode(value) * 31 + 2; }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
