// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface EntityProcessor {
    EntityProcessor NOP = entity -> entity;

    @Nullable
    Entity process(Entity entity);
}
