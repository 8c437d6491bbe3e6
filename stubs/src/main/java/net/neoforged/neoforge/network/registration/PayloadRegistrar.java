// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers payload types on one channel version: each type with its stream codec, its handler
 * and the direction it travels. Every registration is kept (see registered()).
 */
public class PayloadRegistrar {
    /**
     * BIDIRECTIONAL is never produced here, because this stub has no playBidirectional, which
     * NeoForge's registrar provides.
     */
    public enum Direction {
        TO_CLIENT("S->C"),
        TO_SERVER("C->S"),
        BIDIRECTIONAL("both");

        private final String arrow;

        Direction(String arrow) {
            this.arrow = arrow;
        }

        public String arrow() {
            return arrow;
        }
    }

    /** One registered payload type. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            Direction direction, String version, boolean optional) {
        /** Runs the handler as the receiving side would. */
        public void handle(T payload, IPayloadContext context) {
            handler.handle(payload, context);
        }
    }

    /**
     * One static list is shared by every registrar and channel version and is never cleared, so
     * add() accepts each payload type only once per process.
     */
    private static final List<Registration<?>> REGISTERED = Collections.synchronizedList(new ArrayList<>());

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Direction.TO_CLIENT);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Direction.TO_SERVER);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
        synchronized (REGISTERED) {
            for (Registration<?> r : REGISTERED) {
                if (r.type().equals(type)) {
                    throw new IllegalStateException("Payload " + type + " is already registered");
                }
            }
            REGISTERED.add(new Registration<>(type, codec, handler, direction, version, optional));
        }
        return this;
    }

    /** Every payload registered so far, in registration order. */
    public static List<Registration<?>> registered() {
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED);
        }
    }

    /** The payload as the other side reads it: written through the type's codec and read back. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T copy(Registration<T> registration, T payload,
            net.minecraft.core.RegistryAccess registries) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registries);
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec();
        codec.encode(buf, payload);
        T read = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException(registration.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return read;
    }

    /** The registration of a payload type, if it was registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Optional<Registration<T>> find(CustomPacketPayload.Type<T> type) {
        synchronized (REGISTERED) {
            for (Registration<?> r : REGISTERED) {
                if (r.type().equals(type)) {
                    return Optional.of((Registration<T>) r);
                }
            }
        }
        return Optional.empty();
    }
}
