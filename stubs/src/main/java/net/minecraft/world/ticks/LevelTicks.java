// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.ticks;

import java.util.function.Consumer;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The scheduled ticks of one kind (blocks) that wait in a level. */
public final class LevelTicks<T> {
    private final Consumer<BoundingBox> clear;

    public LevelTicks(Consumer<BoundingBox> clear) {
        this.clear = clear;
    }

    /** Drops every tick waiting at a position inside the box. */
    public void clearArea(BoundingBox box) {
        clear.accept(box);
    }
}
