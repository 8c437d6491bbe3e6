// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable {
    TOP, BOTTOM, DOUBLE;

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override
    public String toString() { return getSerializedName(); }
}
