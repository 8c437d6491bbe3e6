// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** An entity's synced values by slot; setting a changed value tells the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Object holder;
    private final Object[] values;
    private final EntityDataAccessor<?>[] keys;
    private final boolean[] dirty;

    private SynchedEntityData(Object holder, Object[] values, EntityDataAccessor<?>[] keys) {
        this.holder = holder;
        this.values = values;
        this.keys = keys;
        this.dirty = new boolean[values.length];
    }

    /** A new slot for the class, numbered after every slot its superclasses defined. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    parent = LAST_ID.get(c);
                    break;
                }
            }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (key.id() >= values.length || values[key.id()] == null && !defined(key)) throw new IllegalArgumentException("Data value id not defined: " + key.id());
        return (T) values[key.id()];
    }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        if (force || !Objects.equals(value, values[key.id()])) {
            values[key.id()] = value;
            dirty[key.id()] = true;
            if (holder instanceof net.minecraft.world.entity.Entity e) e.onSyncedDataUpdated(key);
        }
    }
    /** Takes every value that differs from the other entity's, as the entity data packet carries them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(SynchedEntityData from) {
        // Taken values go through set, so they are marked dirty, unlike Minecraft, where values
        // assigned from a packet leave dirty flags unchanged.
        for (int id = 0; id < Math.min(values.length, from.values.length); id++) {
            if (keys[id] != null && !Objects.equals(values[id], from.values[id])
                    && !(values[id] instanceof net.minecraft.world.item.ItemStack a && from.values[id] instanceof net.minecraft.world.item.ItemStack b
                            && net.minecraft.world.item.ItemStack.matches(a, b))) {
                Object value = from.values[id] instanceof net.minecraft.world.item.ItemStack stack ? stack.copy() : from.values[id];
                set((EntityDataAccessor) keys[id], value);
            }
        }
    }

    /**
     * No method here clears a dirty flag, so this stays true after any change, unlike Minecraft,
     * where packing dirty values resets them.
     */
    public boolean isDirty() {
        for (boolean d : dirty) if (d) return true;
        return false;
    }
    private boolean defined(EntityDataAccessor<?> key) { return key.id() < values.length; }

    /** Collects the default of every slot an entity defines. */
    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();

        public Builder(Object holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            values.put(key.id(), value);
            keys.put(key.id(), key);
            return this;
        }
        public SynchedEntityData build() {
            // Sized by the highest defined id with gaps left null, unlike Minecraft, which throws
            // when an entity leaves a slot undefined.
            int size = values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] arr = new Object[size];
            EntityDataAccessor<?>[] accessors = new EntityDataAccessor<?>[size];
            values.forEach((k, v) -> arr[k] = v);
            keys.forEach((k, v) -> accessors[k] = v);
            return new SynchedEntityData(holder, arr, accessors);
        }
    }
}
