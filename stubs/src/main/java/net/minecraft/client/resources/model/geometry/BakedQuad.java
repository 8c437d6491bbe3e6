// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.model.geometry;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/**
 * One four-cornered face of a baked model: its corners (in block units), each corner's packed texture
 * coordinates, the side it faces and how it is drawn.
 */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction,
        MaterialInfo materialInfo) {

    public Vector3fc position(int corner) {
        return switch (corner) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    public long packedUV(int corner) {
        return switch (corner) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    /** The pass the quad is drawn in, its tint index (-1 for none) and the side its shading is taken from. */
    public record MaterialInfo(ChunkSectionLayer layer, int tintIndex, @Nullable Direction shadeDirectionOverride) {
    }
}
