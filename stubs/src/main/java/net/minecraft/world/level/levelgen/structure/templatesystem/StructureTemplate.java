// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** A saved structure; here it keeps the tag it was loaded from (its size, palette, blocks and entities). */
public class StructureTemplate {
    private CompoundTag data = new CompoundTag();

    /** Where a template position lands after mirroring, then turning around a pivot (seen from above). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px - (z - pz), y, pz + (x - px));
            case COUNTERCLOCKWISE_90 -> new BlockPos(px + (z - pz), y, pz - (x - px));
            case CLOCKWISE_180 -> new BlockPos(2 * px - x, y, 2 * pz - z);
            default -> new BlockPos(x, y, z);
        };
    }

    /** Takes the template's tag (the blocks are looked up when the template is read, not here). */
    public void load(net.minecraft.core.HolderLookup<net.minecraft.world.level.block.Block> blocks, CompoundTag tag) { this.data = tag.copy(); }
    /** Writes the template's tag into the given one and returns it. */
    public CompoundTag save(CompoundTag out) {
        out.merge(data);
        return out;
    }
    /** One block of a template: where, which state, and its block entity data if any. */
    public record StructureBlockInfo(BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
                                     @javax.annotation.Nullable CompoundTag nbt) {
    }

    /** The template's size (its "size" list), or zero. */
    public net.minecraft.core.Vec3i getSize() {
        net.minecraft.nbt.ListTag size = data.getListOrEmpty("size");
        return size.size() == 3 ? new net.minecraft.core.Vec3i(size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0))
                : net.minecraft.core.Vec3i.ZERO;
    }

    /** The template's blocks in its own coordinates, read from its first palette. */
    public java.util.List<StructureBlockInfo> blockInfos() {
        net.minecraft.nbt.ListTag palette = data.contains("palettes")
                ? data.getListOrEmpty("palettes").getListOrEmpty(0) : data.getListOrEmpty("palette");
        java.util.List<net.minecraft.world.level.block.state.BlockState> states = new java.util.ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK,
                    palette.getCompoundOrEmpty(i)));
        }
        java.util.List<StructureBlockInfo> out = new java.util.ArrayList<>();
        net.minecraft.nbt.ListTag blocks = data.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            net.minecraft.nbt.ListTag pos = block.getListOrEmpty("pos");
            int state = block.getIntOr("state", 0);
            if (pos.size() != 3 || state < 0 || state >= states.size()) continue;
            out.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    states.get(state), block.getCompound("nbt").orElse(null)));
        }
        return out;
    }

    /** Where a template position lands with the settings' mirror, rotation and pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** The blocks of the given block, placed at {@code offset} with the settings, in world positions. */
    public java.util.List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings,
                                                           net.minecraft.world.level.block.Block block) {
        java.util.List<StructureBlockInfo> out = new java.util.ArrayList<>();
        net.minecraft.world.level.levelgen.structure.BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : blockInfos()) {
            if (!info.state().is(block)) continue;
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(offset);
            if (box != null && !box.isInside(at)) continue;
            out.add(new StructureBlockInfo(at, info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt()));
        }
        return out;
    }

    /**
     * Sets the template's blocks down at {@code offset}, turned and mirrored as the settings say,
     * through their processors (which also get {@code pivot}) and within their box. Block entities get their saved data. True if the
     * template has blocks.
     */
    public boolean placeInWorld(net.minecraft.world.level.ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
                                StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        java.util.List<StructureBlockInfo> infos = blockInfos();
        if (infos.isEmpty()) return false;
        StructurePlaceSettings placing = settings;
        net.minecraft.world.level.levelgen.structure.BoundingBox box = placing.getBoundingBox();
        for (StructureBlockInfo original : infos) {
            BlockPos at = calculateRelativePosition(placing, original.pos()).offset(offset);
            StructureBlockInfo current = new StructureBlockInfo(at, original.state(), original.nbt());
            for (StructureProcessor processor : placing.getProcessors()) {
                current = processor.processBlock(level, offset, pivot, original, current, placing);
                if (current == null) break;
            }
            if (current == null || box != null && !box.isInside(current.pos())) continue;
            net.minecraft.world.level.block.state.BlockState state =
                    current.state().mirror(placing.getMirror()).rotate(placing.getRotation());
            if (!level.setBlock(current.pos(), state, flags)) continue;
            if (current.nbt() != null) {
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(current.pos());
                if (be != null) {
                    be.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(
                            net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), current.nbt()));
                }
            }
        }
        return true;
    }
}
