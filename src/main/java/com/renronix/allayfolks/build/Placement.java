package com.renronix.allayfolks.build;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Where a pattern stands in the world: the world position of its own (0,0,0), its rotation,
 * mirror and dimension.
 * <p>
 * The range check measures horizontal distance from the area's centre to the pattern's box,
 * not to its origin corner.
 */
public record Placement(
        BlockPos origin, Rotation rotation, Mirror mirror, ResourceKey<Level> dimension) {

    /**
     * How far below and above the area's centre a pattern's floor may sit.
     */
    public static final int FLOOR_DOWN = 16;
    /**
     * A pattern's floor may sit from 16 below to 24 above the centre, both ends inclusive.
     */
    public static final int FLOOR_UP = 24;
    /**
     * The largest allowed pattern, in blocks, before rotation.
     */
    public static final int MOST_HIGH = 128;
    public static final int MOST_WIDE = 128;

    public enum Check {OK, NO_AREA, OUTSIDE, TOO_BIG, OTHER_DIMENSION}

    /**
     * Where one pattern block lands in the world.
     */
    public BlockPos world(BlockPos local) {
        // Transforms around the pattern's own (0,0,0), then shifts to origin.
        return origin.offset(StructureTemplate.transform(local, mirror, rotation, BlockPos.ZERO));
    }

    /**
     * The box this pattern fills in the world, rotation and mirror applied.
     */
    public BoundingBox box(Vec3i size) {
        BlockPos first = world(BlockPos.ZERO);
        // The far corner is size minus one. After rotation or mirroring it can lie on the negative
        // side, and fromCorners orders the two corners.
        BlockPos last = world(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1));
        return BoundingBox.fromCorners(first, last);
    }

    /**
     * Centred on {@code anchor} horizontally, with its bottom at the anchor's height.
     */
    public static Placement centredOn(BlockPos anchor, Vec3i size, Rotation rotation, Mirror mirror,
                                      ResourceKey<Level> dimension) {
        Placement atZero = new Placement(BlockPos.ZERO, rotation, mirror, dimension);
        BoundingBox box = atZero.box(size);
        // Worked example: an unrotated box 5 wide spans 0..4, so the middle is 2 and the origin is
        // anchor.x minus 2. With an even width of 4 the middle is 2, one past the true centre.
        int middleX = box.minX() + box.getXSpan() / 2;
        int middleZ = box.minZ() + box.getZSpan() / 2;
        return new Placement(anchor.offset(-middleX, 0, -middleZ), rotation, mirror, dimension);
    }

    public Check check(Vec3i size, @Nullable BlockPos centre, int radius,
                       @Nullable ResourceKey<Level> areaDimension) {
        // Size is checked first, so TOO_BIG is returned even when there is no area.
        if (size.getX() > MOST_WIDE || size.getZ() > MOST_WIDE
                || size.getY() > MOST_HIGH) {
            return Check.TOO_BIG;
        }
        if (centre == null) return Check.NO_AREA;
        // A null area dimension skips this check.
        if (areaDimension != null && !areaDimension.equals(dimension)) return Check.OTHER_DIMENSION;
        BoundingBox box = box(size);
        int floor = box.minY() - centre.getY();
        if (floor < -FLOOR_DOWN || floor > FLOOR_UP) return Check.OUTSIDE;
        // Distance to the box's nearest edge, zero when the centre lies within its span. Box x
        // 10..20 with centre x 5 gives 5. Longs keep the squares from overflowing.
        long dx = Math.max(0, Math.max(box.minX() - centre.getX(), centre.getX() - box.maxX()));
        long dz = Math.max(0, Math.max(box.minZ() - centre.getZ(), centre.getZ() - box.maxZ()));
        // The radius is inclusive.
        return dx * dx + dz * dz <= (long) radius * radius ? Check.OK : Check.OUTSIDE;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.store("Origin", BlockPos.CODEC, origin);
        tag.putString("Rotation", rotation.getSerializedName());
        tag.putString("Mirror", mirror.getSerializedName());
        tag.putString("Dimension", dimension.identifier().toString());
        return tag;
    }

    /**
     * Returns null when the origin is absent or the dimension does not parse. An unknown rotation
     * or mirror loads as NONE.
     */
    public static @Nullable Placement load(CompoundTag tag) {
        BlockPos origin = tag.read("Origin", BlockPos.CODEC).orElse(null);
        Identifier dimension = Identifier.tryParse(tag.getStringOr("Dimension", ""));
        if (origin == null || dimension == null) return null;
        return new Placement(origin, rotation(tag.getStringOr("Rotation", "")),
                mirror(tag.getStringOr("Mirror", "")), ResourceKey.create(Registries.DIMENSION, dimension));
    }

    public static Rotation rotation(String name) {
        for (Rotation r : Rotation.values()) if (r.getSerializedName().equals(name)) return r;
        return Rotation.NONE;
    }

    public static Mirror mirror(String name) {
        for (Mirror m : Mirror.values()) if (m.getSerializedName().equals(name)) return m;
        return Mirror.NONE;
    }
}
