/*
 * Holds fixed miniature scenes keyed by look name and draws the one asked for. Each scene is a
 * list of pieces, each a block state with a box given as two corners in sixteenths of a block. The
 * helpers build those boxes from a few fixed anchors. For each piece, draw moves the pose to the
 * box, scales a unit block to the box's size and renders it. Each piece gets its own push and pop,
 * so no transform leaks into the next piece.
 */
package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Miniature block scenes drawn inside a lantern, one list per look: a rug on the floor and two
 * pieces against the back wall. Positions are in sixteenths of a block.
 */
final class LanternInsides {
    private LanternInsides() {}

    /**
     * Corners are min (x0, y0, z0) and max (x1, y1, z1). Draw uses their differences as scale
     * factors, so each max should exceed its min.
     */
    private record Piece(BlockState state, float x0, float y0, float z0, float x1, float y1, float z1) {}

    private static final float FLOOR = 1.0F;
    private static final float RUG_TOP = 1.3125F;

    private static Piece rug(BlockState rug) {
        // Spans 5 sixteenths on each axis, centred on x and z, starting at FLOOR.
        return new Piece(rug, -2.5F, FLOOR, -2.5F, 2.5F, FLOOR + 5.0F, 2.5F);
    }

    private static Piece backLeft(BlockState object, float size) {
        // Builds a cube of side size at the back (max z 2.45), starting at min x -2.45. With size
        // 2.5, x runs from -2.45 to 0.05 and z from -0.05 to 2.45.
        return new Piece(object, -2.45F, 1.3225F, 2.45F - size,
                -2.45F + size, 1.3225F + size, 2.45F);
    }

    private static Piece backRight(BlockState object, float size) {
        // Mirrors backLeft on x, ending at max x 2.45.
        return new Piece(object, 2.45F - size, 1.3225F, 2.45F - size,
                2.45F, 1.3225F + size, 2.45F);
    }

    /**
     * Map.ofEntries makes an unmodifiable map. A repeated key would throw while the class loads,
     * so each look name must appear only once.
     */
    private static final Map<String, List<Piece>> INSIDES = Map.ofEntries(
            Map.entry("empty", List.of(
                    rug(Blocks.MOSS_CARPET.defaultBlockState()),
                    backLeft(Blocks.BOOKSHELF.defaultBlockState(), 2.5F),
                    backRight(Blocks.AMETHYST_CLUSTER.defaultBlockState(), 3.0F))),
            Map.entry("basic", List.of(
                    rug(Blocks.CARPET.white().defaultBlockState()),
                    backLeft(Blocks.BOOKSHELF.defaultBlockState(), 2.5F),
                    backRight(Blocks.AMETHYST_CLUSTER.defaultBlockState(), 3.0F))),
            Map.entry("axolotl", List.of(
                    rug(Blocks.MOSS_CARPET.defaultBlockState()),
                    backLeft(Blocks.FLOWERING_AZALEA.defaultBlockState(), 2.8F),
                    backRight(Blocks.SEA_PICKLE.defaultBlockState()
                            .setValue(SeaPickleBlock.PICKLES, 3)
                            .setValue(SeaPickleBlock.WATERLOGGED, false), 2.5F))),
            Map.entry("bee", List.of(
                    rug(Blocks.CARPET.yellow().defaultBlockState()),
                    backLeft(Blocks.BEE_NEST.defaultBlockState()
                            .setValue(BeehiveBlock.FACING, Direction.NORTH)
                            .setValue(BeehiveBlock.HONEY_LEVEL, 5), 2.5F),
                    backRight(Blocks.DANDELION.defaultBlockState(), 3.0F))),
            Map.entry("blaze", List.of(
                    rug(Blocks.CARPET.orange().defaultBlockState()),
                    backLeft(Blocks.MAGMA_BLOCK.defaultBlockState(), 2.5F),
                    backRight(Blocks.CRIMSON_FUNGUS.defaultBlockState(), 3.0F))),
            Map.entry("ender", List.of(
                    rug(Blocks.CARPET.purple().defaultBlockState()),
                    backLeft(Blocks.CHORUS_FLOWER.defaultBlockState(), 2.5F),
                    backRight(Blocks.END_ROD.defaultBlockState(), 4.0F))),
            Map.entry("golem", List.of(
                    rug(Blocks.CARPET.red().defaultBlockState()),
                    backLeft(Blocks.BARREL.defaultBlockState()
                            .setValue(BarrelBlock.FACING, Direction.UP), 2.5F),
                    backRight(Blocks.POPPY.defaultBlockState(), 3.0F))),
            Map.entry("mushroom", List.of(
                    rug(Blocks.CARPET.brown().defaultBlockState()),
                    backLeft(Blocks.RED_MUSHROOM_BLOCK.defaultBlockState(), 2.5F),
                    backRight(Blocks.BROWN_MUSHROOM.defaultBlockState(), 3.0F))),
            Map.entry("sculk", List.of(
                    rug(Blocks.CARPET.black().defaultBlockState()),
                    backLeft(Blocks.SCULK_CATALYST.defaultBlockState(), 2.5F),
                    backRight(Blocks.SCULK_SENSOR.defaultBlockState(), 2.5F))),
            Map.entry("slime", List.of(
                    rug(Blocks.CARPET.lime().defaultBlockState()),
                    backLeft(Blocks.SLIME_BLOCK.defaultBlockState(), 2.5F),
                    backRight(Blocks.FERN.defaultBlockState(), 3.0F))),
            Map.entry("spirit", List.of(
                    rug(Blocks.CARPET.lightGray().defaultBlockState()),
                    backLeft(Blocks.AMETHYST_CLUSTER.defaultBlockState(), 2.5F),
                    backRight(Blocks.LILY_OF_THE_VALLEY.defaultBlockState(), 3.0F))),
            Map.entry("undead", List.of(
                    rug(Blocks.CARPET.gray().defaultBlockState()),
                    // Cobwebs hang from the ceiling...
                    new Piece(Blocks.COBWEB.defaultBlockState(),
                            -2.45F, 4.4F, 0.0F,
                            0.0F, 6.95F, 2.45F),
                    backRight(Blocks.SOUL_LANTERN.defaultBlockState(), 3.0F)))
    );

    /** Draws the inside for {@code look}; a look with no entry draws nothing. */
    static void draw(String look, PoseStack pose, AllayDraw buffers, int light) {
        // Maps built by Map.ofEntries throw NullPointerException on get(null), so look must not be
        // null.
        List<Piece> pieces = INSIDES.get(look);
        if (pieces == null) return;

        for (Piece piece : pieces) {
            pose.pushPose();
            // The x offset uses the negated max x rather than min x, so each piece is drawn
            // mirrored across x. For the backLeft bookshelf (x1 = 0.05), the offset is -0.05/16,
            // and the scaled piece covers drawn x from -0.05/16 to 2.45/16.
            pose.translate(-piece.x1 / 16.0F, piece.y0 / 16.0F, piece.z0 / 16.0F);
            // Box size in sixteenths becomes a fraction of a block. The rug's 5-wide span gives a
            // scale of 5/16 = 0.3125.
            pose.scale((piece.x1 - piece.x0) / 16.0F, (piece.y1 - piece.y0) / 16.0F, (piece.z1 - piece.z0) / 16.0F);

            // Renders the piece's block state under the moved and scaled pose at the caller's
            // light.
            buffers.block(piece.state, pose, light);

            // Restores the pose pushed for this piece, so translations and scales don't build up
            // across the loop.
            pose.popPose();
        }
    }
}
