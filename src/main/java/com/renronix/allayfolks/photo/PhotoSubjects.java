package com.renronix.allayfolks.photo;

import com.renronix.allayfolks.build.BuilderPayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * What the camera can see: structure template ids, found by casting a
 * grid of rays from the eye along the camera's axis and angle of view,
 * each hit block voting for the building it belongs to.
 *
 * Share is votes over total rays, not among the subjects: rays that hit
 * nothing count too.
 */
public final class PhotoSubjects {
    /** The ray grid: ACROSS by DOWN rays. */
    public static final int ACROSS = 32, DOWN = 32;

    /** How far a ray reaches from the eye. */
    public static final double REACH = 160.0;

    /** Width over height of the picture. */
    public static final float ASPECT = 1.0f;

    /** Least share of all rays a building needs to be counted. */
    public static final double MIN_SHARE = 0.04;

    private PhotoSubjects() {}

    public record Subject(Identifier building, double share) {}

    /**
     * The buildings framed by this eye and axis, largest share first.
     */
    public static List<Subject> inView(ServerLevel level, Vec3 eye, float yaw, float pitch, float fov) {
        Map<StructurePiece, Identifier> named = new IdentityHashMap<>();
        StructurePieceSerializationContext context = StructurePieceSerializationContext.fromLevel(level);
        return inView(level, eye, yaw, pitch, fov, block -> buildingAt(level, block, named, context));
    }

    /**
     * The same vote, with the building under a block supplied by the
     * caller. Each block is asked about once per call.
     */
    public static List<Subject> inView(ServerLevel level, Vec3 eye, float yaw, float pitch, float fov,
                                       Function<BlockPos, Identifier> buildingAt) {
        // Forward follows both yaw and pitch. Right uses pitch 0, so it stays level and the
        // picture never rolls sideways.
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 right = Vec3.directionFromRotation(0, yaw + 90.0f);
        // Up is perpendicular to both right and forward, so the grid lies flat across the line of
        // sight.
        Vec3 up = right.cross(forward).normalize();
        // Half the picture height at distance 1, with the angle kept between 5 and 110 degrees. A
        // 70 degree view gives tan(35°) ≈ 0.70.
        double tall = Math.tan(Math.toRadians(Mth.clamp(fov, 5.0f, 110.0f)) / 2.0);
        double wide = tall * ASPECT;
        // Raw votes, in the order the buildings were first seen.
        Map<Identifier, Integer> hits = new LinkedHashMap<>();
        // Rays falling in one block share a building: answer once.
        Map<Long, Optional<Identifier>> byBlock = new HashMap<>();
        for (int i = 0; i < ACROSS; i++) {
            for (int j = 0; j < DOWN; j++) {
                // Cell centers.
                double sx = ((i + 0.5) / ACROSS * 2.0 - 1.0) * wide;
                // Row 0 is the top row: sy is positive there and falls going down.
                double sy = (1.0 - (j + 0.5) / DOWN * 2.0) * tall;
                Vec3 dir = forward.add(right.scale(sx)).add(up.scale(sy)).normalize();
                BlockPos hit = firstBlock(level, eye, eye.add(dir.scale(REACH)));
                if (hit == null) {
                    continue; // nothing hit: no vote
                }
                // The Optional caches a "no building" answer too, because computeIfAbsent would
                // store nothing for a null. Every ray still votes, even when its block was already
                // looked up.
                byBlock.computeIfAbsent(hit.asLong(), l -> Optional.ofNullable(buildingAt.apply(hit)))
                        .ifPresent(building -> hits.merge(building, 1, Integer::sum));
            }
        }
        // Keep the buildings with enough share that BuilderPayloads shows.
        List<Subject> out = new ArrayList<>();
        // 1024 rays, so MIN_SHARE needs at least 41 votes: 41/1024 ≈ 0.0400 passes and 40/1024 ≈
        // 0.0391 does not.
        int rays = ACROSS * DOWN;
        hits.forEach((building, n) -> {
            double share = n / (double) rays;
            if (share >= MIN_SHARE && BuilderPayloads.shows(level.getServer(), building)) {
                out.add(new Subject(building, share));
            }
        });
        // List.sort is stable, so equal shares keep the order in which the buildings were first
        // seen.
        out.sort(Comparator.comparingDouble(Subject::share).reversed());
        return out;
    }

    /**
     * The first non-air block whose shape the sight-line crosses, or null
     * if there is none within reach or the line runs into an unloaded chunk.
     */
    @Nullable
    public static BlockPos firstBlock(ServerLevel level, Vec3 from, Vec3 to) {
        // The walk returns null to move on to the next block, and a non-null value to stop with
        // that result. The last lambda answers when the line ends without stopping.
        Optional<BlockPos> found = BlockGetter.traverseBlocks(from, to, level, (byBlock, pos) -> {
            // Never look into unloaded chunks.
            if (!byBlock.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return Optional.empty(); // stop here with no hit
            }
            BlockState state = byBlock.getBlockState(pos);
            if (state.isAir()) {
                return null;
            }
            VoxelShape shape = state.getShape(byBlock, pos);
            // An empty shape is passed through. Clip only counts a line that crosses the block's
            // shape, not just its cell.
            BlockHitResult hit = shape.isEmpty() ? null : shape.clip(from, to, pos);
            // Copied so the returned position stays fixed if the walk reuses its cursor.
            return hit == null ? null : Optional.of(pos.immutable());
        }, byBlock -> Optional.empty());
        return found.orElse(null);
    }

    /**
     * The template of the structure piece under a block. The smallest
     * enclosing piece wins; names are cached per piece in named.
     */
    @Nullable
    static Identifier buildingAt(ServerLevel level, BlockPos pos, Map<StructurePiece, Identifier> named,
                                 StructurePieceSerializationContext context) {
        // Any structure qualifies. When nothing covers the block, an invalid start comes back.
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, s -> true);
        if (!start.isValid()) {
            return null;
        }
        StructurePiece best = null;
        long bestSize = Long.MAX_VALUE;
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            if (box.isInside(pos)) {
                // The volume is worked out in long so large boxes can't overflow int. The strict <
                // keeps the first of equal-sized pieces.
                long size = (long) box.getXSpan() * box.getYSpan() * box.getZSpan();
                if (size < bestSize) {
                    best = piece;
                    bestSize = size;
                }
            }
        }
        if (best == null) {
            return null;
        }
        StructurePiece piece = best;
        // Keyed by identity, so each piece object is named once. A null name is not stored, and
        // that piece is asked again for its next block.
        return named.computeIfAbsent(piece, p -> templateOf(p, context));
    }

    /**
     * The template a piece points at: its "Template" value, or else the
     * first "location" string anywhere in its tag. Null when neither is
     * there or the piece can't be saved.
     */
    @Nullable
    public static Identifier templateOf(StructurePiece piece, StructurePieceSerializationContext context) {
        CompoundTag tag;
        try {
            // A piece that throws while saving is treated as having no template.
            tag = piece.createTag(context);
        } catch (RuntimeException e) {
            return null;
        }
        if (tag.contains("Template")) {
            // Once "Template" is present, "location" is never searched, even when this fails to
            // parse.
            return Identifier.tryParse(tag.getStringOr("Template", ""));
        }
        String location = firstString(tag, "location");
        return location == null ? null : Identifier.tryParse(location);
    }

    /** The first string stored under the key, anywhere in the tag. */
    @Nullable
    private static String firstString(Tag tag, String key) {
        // Depth first: a key found at this level beats any nested one, and nested tags are
        // searched in key-set order.
        if (tag instanceof CompoundTag compound) {
            if (compound.contains(key)) {
                return compound.getStringOr(key, "");
            }
            for (String k : compound.keySet()) {
                String found = firstString(compound.get(k), key);
                if (found != null) {
                    return found;
                }
            }
        } else if (tag instanceof ListTag list) {
            for (Tag t : list) {
                String found = firstString(t, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
