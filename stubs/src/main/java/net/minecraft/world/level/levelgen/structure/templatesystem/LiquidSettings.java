// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Whether placed blocks take on the water already there. */
public enum LiquidSettings {
    IGNORE_WATERLOGGING, APPLY_WATERLOGGING
}
