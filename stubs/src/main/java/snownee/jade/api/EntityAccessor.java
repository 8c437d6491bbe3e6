// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

/** An entity being looked at. */
public interface EntityAccessor extends Accessor<Object> {
    Entity getEntity();
}
