// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
    public static class ContextlessType {
    }
    public static class StructureTemplateType {
    }
}
