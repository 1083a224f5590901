// Replacement for DataFixerUpper (outside library), written for this project: the outcome of encoding or decoding.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Either a success holding a value, or an error holding a lazily built message and, optionally,
 * a partial value (what could still be decoded or encoded despite the error).
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    /** The value of a success; empty for an error, even one with a partial value. */
    Optional<R> result();

    /** This result as an error; empty for a success. */
    Optional<Error<R>> error();

    /** The value of a success, or the partial value of an error. */
    Optional<R> resultOrPartial();

    <U> DataResult<U> map(Function<? super R, ? extends U> mapper);

    /** Chains another step. An error's partial value is passed on, and the messages are joined. */
    <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> mapper);

    DataResult<R> mapError(UnaryOperator<String> mapper);

    /** Gives an error a partial value; a success is unchanged. */
    DataResult<R> setPartial(R partial);

    default boolean isSuccess() {
        return this instanceof Success<R>;
    }

    default boolean isError() {
        return this instanceof Error<R>;
    }

    /** Like {@link #resultOrPartial()}, first passing an error's message to the consumer. */
    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
        }
        return resultOrPartial();
    }

    /** The value of a success; an error throws the exception made from its message. */
    default <E extends Throwable> R getOrThrow(Function<String, E> exceptionFactory) throws E {
        if (this instanceof Success<R> s) {
            return s.value();
        }
        throw exceptionFactory.apply(((Error<R>) this).message());
    }

    /** The value of a success; an error throws IllegalStateException with its message. */
    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default DataResult<R> ifSuccess(Consumer<? super R> action) {
        if (this instanceof Success<R> s) {
            action.accept(s.value());
        }
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> action) {
        if (this instanceof Error<R> e) {
            action.accept(e);
        }
        return this;
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.ofNullable(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }

        @Override
        public <U> DataResult<U> map(Function<? super R, ? extends U> mapper) {
            return new Success<>(mapper.apply(value));
        }

        @Override
        public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> mapper) {
            return mapper.apply(value);
        }

        @Override public DataResult<R> mapError(UnaryOperator<String> mapper) { return this; }
        @Override public DataResult<R> setPartial(R partial) { return this; }
        @Override public String toString() { return "DataResult.Success[" + value + "]"; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @Override public Optional<R> resultOrPartial() { return partialValue; }

        @Override
        public <U> DataResult<U> map(Function<? super R, ? extends U> mapper) {
            return new Error<>(messageSupplier, partialValue.map(mapper));
        }

        @Override
        public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> mapper) {
            if (partialValue.isEmpty()) {
                return new Error<>(messageSupplier, Optional.empty());
            }
            DataResult<U> next = mapper.apply(partialValue.get());
            if (next instanceof Error<U> e) {
                return new Error<>(() -> message() + "; " + e.message(), e.partialValue());
            }
            return new Error<>(messageSupplier, next.result());
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> mapper) {
            return new Error<>(() -> mapper.apply(message()), partialValue);
        }

        @Override
        public DataResult<R> setPartial(R partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial));
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]";
        }
    }
}
