// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface EntityProcessor {
    @Nullable
    Entity process(Entity entity);
}
