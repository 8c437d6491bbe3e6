/*
 * Defines a two-way binary codec over a Netty ByteBuf and builds larger codecs out of smaller
 * ones. `of` wraps an encode function and a decode function into an instance, and `unit`, `map`
 * and every `composite` overload return codecs built through `of`, so each derived codec only
 * delegates to the codecs it was made from. A composite writes its fields in the order their
 * codecs are passed and reads them back in that same order, so both ends must build it with the
 * same argument order. The `encoder` and `decoder` adapters hand the codec Forge's FriendlyByteBuf
 * through an unchecked cast.
 */
package com.renronix.allayfolks.network;

import io.netty.buffer.ByteBuf;

/**
 * A minimal buffer codec with {@code of}, {@code unit}, {@code map}, {@code apply} and
 * {@code composite} combinators (up to eight fields), adaptable to Forge's encoder/decoder functions.
 */
public interface StreamCodec<B extends ByteBuf, T> {
    /**
     * Composites call this on each field codec in turn, so an implementation must consume exactly
     * the bytes its own encode wrote, or every later field is read from the wrong position.
     */
    T decode(B buf);

    /**
     * Must write exactly what decode on the same codec reads back; composites depend on this to
     * keep fields aligned.
     */
    void encode(B buf, T value);

    /**
     * Returns an anonymous instance that only holds the two functions. Nothing is checked here, so
     * a null function fails only when its matching method is called.
     */
    static <B extends ByteBuf, T> StreamCodec<B, T> of(final java.util.function.BiConsumer<B, T> enc,
                                                      final java.util.function.Function<B, T> dec) {
        return new StreamCodec<B, T>() {
            @Override public T decode(B buf) { return dec.apply(buf); }
            @Override public void encode(B buf, T v) { enc.accept(buf, v); }
        };
    }

    /** Writes nothing and decodes a fixed constant. */
    static <B extends ByteBuf, T> StreamCodec<B, T> unit(final T value) {
        // The value passed to encode is ignored, so decode always returns the captured constant,
        // the same instance on every call, even if a different value was encoded.
        return of((buf, v) -> {}, buf -> value);
    }

    /**
     * Encode runs `from` and then this codec's encode, and decode runs this codec's decode and
     * then `to`, so the wire format is unchanged. For example, an integer codec mapped with to =
     * Integer::toString and from = Integer::parseInt writes "7" as the int 7 and decodes it back
     * as "7".
     */
    default <O> StreamCodec<B, O> map(final java.util.function.Function<? super T, ? extends O> to,
                                      final java.util.function.Function<? super O, ? extends T> from) {
        final StreamCodec<B, T> self = this;
        return of((buf, o) -> self.encode(buf, from.apply(o)), buf -> to.apply(self.decode(buf)));
    }

    /** Applies a codec transformation to this codec. */
    default <O> StreamCodec<B, O> apply(final java.util.function.Function<StreamCodec<B, T>, StreamCodec<B, O>> op) {
        // The result is whatever `op` returns, which lets a transformation be chained onto a codec
        // in a fluent call.
        return op.apply(this);
    }

    // ---- composite(field codec, getter, ..., constructor) ----

    static <B extends ByteBuf, T, A> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, java.util.function.Function<A, T> make) {
        // The getter pulls the field out of the value for encoding, and `make` rebuilds the value
        // from the decoded field. The `? super B` bound lets a field codec written for a wider
        // buffer type serve here, e.g. a StreamCodec<ByteBuf, Integer> as a field of a
        // StreamCodec<FriendlyByteBuf, T>.
        return of((buf, t) -> ca.encode(buf, ga.apply(t)), buf -> make.apply(ca.decode(buf)));
    }

    static <B extends ByteBuf, T, A, C> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, StreamCodec<? super B, C> cc,
            java.util.function.Function<T, C> gc, java.util.function.BiFunction<A, C, T> make) {
        // Fields are written as A then C and read in that same order, so for an int and a string
        // the int bytes come first. Swapping the codec arguments changes the wire layout.
        return of((buf, t) -> { ca.encode(buf, ga.apply(t)); cc.encode(buf, gc.apply(t)); },
                buf -> make.apply(ca.decode(buf), cc.decode(buf)));
    }

    static <B extends ByteBuf, T, A, C, D> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, StreamCodec<? super B, C> cc,
            java.util.function.Function<T, C> gc, StreamCodec<? super B, D> cd,
            java.util.function.Function<T, D> gd, F3<A, C, D, T> make) {
        // Locals hold the fields already read, so the reads run strictly a, c, then d before
        // `make` is called. The larger overloads below follow this same pattern.
        return of((buf, t) -> { ca.encode(buf, ga.apply(t)); cc.encode(buf, gc.apply(t));
                                cd.encode(buf, gd.apply(t)); },
                buf -> { A a = ca.decode(buf); C c = cc.decode(buf);
                         return make.apply(a, c, cd.decode(buf)); });
    }

    static <B extends ByteBuf, T, A, C, D, E> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, StreamCodec<? super B, C> cc,
            java.util.function.Function<T, C> gc, StreamCodec<? super B, D> cd,
            java.util.function.Function<T, D> gd, StreamCodec<? super B, E> ce,
            java.util.function.Function<T, E> ge, F4<A, C, D, E, T> make) {
        return of((buf, t) -> { ca.encode(buf, ga.apply(t)); cc.encode(buf, gc.apply(t));
                                cd.encode(buf, gd.apply(t)); ce.encode(buf, ge.apply(t)); },
                buf -> { A a = ca.decode(buf); C c = cc.decode(buf); D d = cd.decode(buf);
                         return make.apply(a, c, d, ce.decode(buf)); });
    }

    static <B extends ByteBuf, T, A, C, D, E, G> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, StreamCodec<? super B, C> cc,
            java.util.function.Function<T, C> gc, StreamCodec<? super B, D> cd,
            java.util.function.Function<T, D> gd, StreamCodec<? super B, E> ce,
            java.util.function.Function<T, E> ge, StreamCodec<? super B, G> cg,
            java.util.function.Function<T, G> gg, F5<A, C, D, E, G, T> make) {
        return of((buf, t) -> { ca.encode(buf, ga.apply(t)); cc.encode(buf, gc.apply(t));
                                cd.encode(buf, gd.apply(t)); ce.encode(buf, ge.apply(t));
                                cg.encode(buf, gg.apply(t)); },
                buf -> { A a = ca.decode(buf); C c = cc.decode(buf); D d = cd.decode(buf); E e = ce.decode(buf);
                         return make.apply(a, c, d, e, cg.decode(buf)); });
    }

    static <B extends ByteBuf, T, A, C, D, E, G, H> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, StreamCodec<? super B, C> cc,
            java.util.function.Function<T, C> gc, StreamCodec<? super B, D> cd,
            java.util.function.Function<T, D> gd, StreamCodec<? super B, E> ce,
            java.util.function.Function<T, E> ge, StreamCodec<? super B, G> cg,
            java.util.function.Function<T, G> gg, StreamCodec<? super B, H> ch,
            java.util.function.Function<T, H> gh, F6<A, C, D, E, G, H, T> make) {
        return of((buf, t) -> { ca.encode(buf, ga.apply(t)); cc.encode(buf, gc.apply(t));
                                cd.encode(buf, gd.apply(t)); ce.encode(buf, ge.apply(t));
                                cg.encode(buf, gg.apply(t)); ch.encode(buf, gh.apply(t)); },
                buf -> { A a = ca.decode(buf); C c = cc.decode(buf); D d = cd.decode(buf); E e = ce.decode(buf);
                         G g = cg.decode(buf); return make.apply(a, c, d, e, g, ch.decode(buf)); });
    }

    static <B extends ByteBuf, T, A, C, D, E, G, H, I> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, StreamCodec<? super B, C> cc,
            java.util.function.Function<T, C> gc, StreamCodec<? super B, D> cd,
            java.util.function.Function<T, D> gd, StreamCodec<? super B, E> ce,
            java.util.function.Function<T, E> ge, StreamCodec<? super B, G> cg,
            java.util.function.Function<T, G> gg, StreamCodec<? super B, H> ch,
            java.util.function.Function<T, H> gh, StreamCodec<? super B, I> ci,
            java.util.function.Function<T, I> gi, F7<A, C, D, E, G, H, I, T> make) {
        return of((buf, t) -> { ca.encode(buf, ga.apply(t)); cc.encode(buf, gc.apply(t));
                                cd.encode(buf, gd.apply(t)); ce.encode(buf, ge.apply(t));
                                cg.encode(buf, gg.apply(t)); ch.encode(buf, gh.apply(t));
                                ci.encode(buf, gi.apply(t)); },
                buf -> { A a = ca.decode(buf); C c = cc.decode(buf); D d = cd.decode(buf); E e = ce.decode(buf);
                         G g = cg.decode(buf); H h = ch.decode(buf); return make.apply(a, c, d, e, g, h, ci.decode(buf)); });
    }

    /**
     * The eight-field form is the largest overload. A record with more fields has to nest a
     * composite as a single field codec, or be written directly with `of`.
     */
    static <B extends ByteBuf, T, A, C, D, E, G, H, I, J> StreamCodec<B, T> composite(StreamCodec<? super B, A> ca,
            java.util.function.Function<T, A> ga, StreamCodec<? super B, C> cc,
            java.util.function.Function<T, C> gc, StreamCodec<? super B, D> cd,
            java.util.function.Function<T, D> gd, StreamCodec<? super B, E> ce,
            java.util.function.Function<T, E> ge, StreamCodec<? super B, G> cg,
            java.util.function.Function<T, G> gg, StreamCodec<? super B, H> ch,
            java.util.function.Function<T, H> gh, StreamCodec<? super B, I> ci,
            java.util.function.Function<T, I> gi, StreamCodec<? super B, J> cj,
            java.util.function.Function<T, J> gj, F8<A, C, D, E, G, H, I, J, T> make) {
        return of((buf, t) -> { ca.encode(buf, ga.apply(t)); cc.encode(buf, gc.apply(t));
                                cd.encode(buf, gd.apply(t)); ce.encode(buf, ge.apply(t));
                                cg.encode(buf, gg.apply(t)); ch.encode(buf, gh.apply(t));
                                ci.encode(buf, gi.apply(t)); cj.encode(buf, gj.apply(t)); },
                buf -> { A a = ca.decode(buf); C c = cc.decode(buf); D d = cd.decode(buf); E e = ce.decode(buf);
                         G g = cg.decode(buf); H h = ch.decode(buf); I i = ci.decode(buf);
                         return make.apply(a, c, d, e, g, h, i, cj.decode(buf)); });
    }

    // Arity interfaces used by the composite overloads.
    interface F3<A, C, D, R> { R apply(A a, C c, D d); }
    interface F4<A, C, D, E, R> { R apply(A a, C c, D d, E e); }
    interface F5<A, C, D, E, G, R> { R apply(A a, C c, D d, E e, G g); }
    interface F6<A, C, D, E, G, H, R> { R apply(A a, C c, D d, E e, G g, H h); }
    interface F7<A, C, D, E, G, H, I, R> { R apply(A a, C c, D d, E e, G g, H h, I i); }
    /**
     * In each of these interfaces the last type parameter is the result, and the others follow the
     * field order of the composite that takes it.
     */
    interface F8<A, C, D, E, G, H, I, J, R> { R apply(A a, C c, D d, E e, G g, H h, I i, J j); }

    /** Adapts this codec to the encoder/decoder function shapes taken by Forge packet registration. */
    @SuppressWarnings("unchecked")
    default java.util.function.BiConsumer<T, net.minecraft.network.FriendlyByteBuf> encoder() {
        // Forge passes the value first and the buffer second, the reverse of encode's order. The
        // buffer is cast to B without a check, so only codecs whose B is a type FriendlyByteBuf is
        // an instance of can be adapted.
        return (value, buf) -> encode((B) (Object) buf, value);
    }

    @SuppressWarnings("unchecked")
    default java.util.function.Function<net.minecraft.network.FriendlyByteBuf, T> decoder() {
        // Applies the same unchecked cast as `encoder`. Each call reads one value from the buffer
        // Forge supplies.
        return buf -> decode((B) (Object) buf);
    }
}
