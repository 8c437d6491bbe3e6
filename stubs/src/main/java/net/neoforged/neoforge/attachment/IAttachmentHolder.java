// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.attachment;

import com.google.common.collect.MapMaker;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Something that carries attachments (an entity, a chunk, a level). The default methods keep each
 * holder's values in a map of their own; a holder may keep them itself by overriding these.
 */
public interface IAttachmentHolder {
    /** The values of every holder that doesn't keep its own, by holder identity. */
    ConcurrentMap<IAttachmentHolder, Map<AttachmentType<?>, Object>> VALUES = new MapMaker().weakKeys().makeMap();

    private Map<AttachmentType<?>, Object> attachmentMap() {
        return VALUES.computeIfAbsent(this, h -> new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) {
        return (T) attachmentMap().computeIfAbsent(type, t -> type.createDefault(this));
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachmentMap().put(type, data);
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    default boolean hasData(AttachmentType<?> type) {
        return attachmentMap().containsKey(type);
    }

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> T removeData(AttachmentType<T> type) {
        return (T) attachmentMap().remove(type);
    }
}
