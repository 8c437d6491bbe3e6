// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.syncher;

/** The key of one synced value of an entity: its slot id and serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override
    public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
    @Override
    public int hashCode() { return id; }
}
