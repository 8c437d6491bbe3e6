// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** The outcome of encoding or decoding: a value, or an error message with maybe a partial value. */
public abstract sealed class DataResult<R> permits DataResult.Success, DataResult.Error {
    /**
     * Neither kind of result here carries a Lifecycle, unlike DataFixerUpper's, whose success and
     * error both record one and whose flatMap combines them.
     */
    public static <R> DataResult<R> success(R value) { return new Success<>(value); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }
    /**
     * A null partial gives an error without a partial value in this stub, whereas DataFixerUpper
     * wraps it with Optional.of, which throws on null.
     */
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.ofNullable(partial)); }

    public abstract Optional<R> result();
    public abstract Optional<Error<R>> error();
    public abstract Optional<R> resultOrPartial();
    public abstract <R2> DataResult<R2> map(Function<? super R, ? extends R2> f);
    public abstract <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f);
    public abstract DataResult<R> mapError(UnaryOperator<String> f);
    public abstract boolean isSuccess();

    public final boolean isError() { return !isSuccess(); }
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return resultOrPartial();
    }
    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        Optional<Error<R>> e = error();
        if (e.isPresent()) throw exception.apply(e.get().message());
        return result().orElseThrow();
    }
    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    public R orElse(R other) { return result().orElse(other); }
    public R orElseGet(Supplier<? extends R> other) { return result().isPresent() ? result().get() : other.get(); }
    public DataResult<R> ifSuccess(Consumer<? super R> c) { result().ifPresent(c); return this; }
    public DataResult<R> ifError(Consumer<? super Error<R>> c) { error().ifPresent(c); return this; }

    /** A value. */
    public static final class Success<R> extends DataResult<R> {
        private final R value;
        Success(R value) { this.value = value; }
        public R value() { return value; }
        public Optional<R> result() { return Optional.of(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public Optional<R> resultOrPartial() { return Optional.of(value); }
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) { return success(f.apply(value)); }
        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) { return f.apply(value); }
        public DataResult<R> mapError(UnaryOperator<String> f) { return this; }
        public boolean isSuccess() { return true; }
        @Override
        public String toString() { return "DataResult.Success[" + value + "]"; }
    }

    /** An error message, with maybe a partial value. */
    public static final class Error<R> extends DataResult<R> {
        private final Supplier<String> messageSupplier;
        private final Optional<R> partialValue;
        Error(Supplier<String> message, Optional<R> partial) {
            this.messageSupplier = message;
            this.partialValue = partial;
        }
        public String message() { return messageSupplier.get(); }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public Optional<R> resultOrPartial() { return partialValue; }
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) { return new Error<>(messageSupplier, partialValue.map(f)); }
        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<R2> next = f.apply(partialValue.get());
            if (next instanceof Error<R2> e) return new Error<>(() -> message() + "; " + e.message(), e.partialValue);
            return new Error<>(messageSupplier, next.result());
        }
        public DataResult<R> mapError(UnaryOperator<String> f) { return new Error<>(() -> f.apply(message()), partialValue); }
        public boolean isSuccess() { return false; }
        @Override
        public String toString() { return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]"; }
    }
}
