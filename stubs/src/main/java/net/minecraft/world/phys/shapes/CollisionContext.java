// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is asking for a collision shape (nobody in particular, or an entity). */
public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    /** The plain context, remembering the entity if any. */
    record EntityCollisionContext(Entity entity) implements CollisionContext {
        static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
        public Entity getEntity() { return entity; }
    }
}
