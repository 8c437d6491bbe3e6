// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** Base of the events about a living entity. */
public abstract class LivingEvent extends EntityEvent {
    protected LivingEvent(Object entity) {
        super(entity);
    }

    /** Posted when a living entity jumps. */
    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity entity) {
            super(entity);
        }

        public LivingEntity getEntity() {
            return (LivingEntity) entity();
        }
    }
}
