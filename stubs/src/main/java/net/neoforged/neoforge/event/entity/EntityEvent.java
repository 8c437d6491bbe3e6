// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity;

import net.neoforged.bus.api.Event;

/** Base of the events about one entity; each family gives the entity back with its own type. */
public abstract class EntityEvent extends Event {
    private final Object entity;

    protected EntityEvent(Object entity) {
        this.entity = entity;
    }

    protected Object entity() {
        return entity;
    }
}
