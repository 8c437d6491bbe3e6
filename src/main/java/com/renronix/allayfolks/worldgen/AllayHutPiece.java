/*
 * Places a hut from a structure template using fixed placement settings (the given rotation about
 * a pivot, no mirror, structure blocks skipped, waterlogging ignored). During postProcess it
 * places the template, fills a foundation under the floor, and then may spawn one mob of the
 * stored entity type. The mob spawns in front of the first matching home block, or else at the
 * rotated allay offset, and only when that spot lies inside the box being generated. The second
 * constructor rebuilds the piece from the keys that addAdditionalSaveData writes, so the two must
 * stay in step.
 */
package com.renronix.allayfolks.worldgen;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModStructures;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A template-based hut piece that spawns its allay after placement and can
 * fill the ground beneath its floor with a foundation block.
 */
public class AllayHutPiece extends TemplateStructurePiece {
    /**
     * Entity type created in postProcess; it is saved and loaded by its registry key.
     */
    private final EntityType<?> allay;
    /**
     * Template-local offset that is rotated about the pivot by placeSettings and then added to
     * templatePosition; it is the fallback spawn spot when no facing home block exists.
     */
    private final BlockPos allayOffset;
    /** Block filled in beneath the floor; null for no foundation. */
    @Nullable
    private final BlockState foundation;

    /**
     * Caps each column, so at most 12 blocks are placed, starting one block below the floor.
     */
    private static final int MAX_FOUNDATION_DEPTH = 12;

    /**
     * Builds a fresh piece with generation depth 0, using the template identifier's string form as
     * the template name.
     */
    public AllayHutPiece(StructureTemplateManager templateManager, Identifier template, BlockPos templatePos,
                         Rotation rotation, BlockPos pivot, EntityType<?> allay, BlockPos allayOffset,
                         @Nullable BlockState foundation) {
        super(ModStructures.ALLAY_HUT_PIECE.get(), 0, templateManager, template, template.toString(),
                makeSettings(rotation, pivot), templatePos);
        this.allay = allay;
        this.allayOffset = allayOffset;
        this.foundation = foundation;
    }

    /**
     * Settings are rebuilt from Rot, PivotX and PivotZ only, so a loaded pivot always has Y = 0.
     */
    public AllayHutPiece(StructureTemplateManager templateManager, CompoundTag tag) {
        super(ModStructures.ALLAY_HUT_PIECE.get(), tag, templateManager,
                location -> makeSettings(Rotation.valueOf(tag.getStringOr("Rot", "")),
                        new BlockPos(tag.getIntOr("PivotX", 0), 0, tag.getIntOr("PivotZ", 0))));
        this.allay = BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.parse(tag.getStringOr("Allay", "")));
        this.allayOffset = new BlockPos(tag.getIntOr("AllayX", 0), tag.getIntOr("AllayY", 0), tag.getIntOr("AllayZ", 0));
        // Foundation is read only when its key exists, so a piece saved without one loads back
        // with null.
        this.foundation = tag.contains("Foundation")
                ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag.getCompoundOrEmpty("Foundation"))
                : null;
    }

    /**
     * Shared by both constructors and findHomeBlock, so every caller computes the same rotation
     * and pivot transform.
     */
    private static StructurePlaceSettings makeSettings(Rotation rotation, BlockPos pivot) {
        return new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(Mirror.NONE)
                .setRotationPivot(pivot)
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK)
                .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Parent data is written first; the keys after it are the ones the load constructor reads
        // back.
        super.addAdditionalSaveData(context, tag);
        tag.putString("Rot", this.placeSettings.getRotation().name());
        tag.putInt("PivotX", this.placeSettings.getRotationPivot().getX());
        tag.putInt("PivotZ", this.placeSettings.getRotationPivot().getZ());
        tag.putString("Allay", BuiltInRegistries.ENTITY_TYPE.getKey(this.allay).toString());
        tag.putInt("AllayX", this.allayOffset.getX());
        tag.putInt("AllayY", this.allayOffset.getY());
        tag.putInt("AllayZ", this.allayOffset.getZ());

        // The key is omitted for no foundation, which matches the contains check on load.
        if (this.foundation != null) {
            tag.put("Foundation", NbtUtils.writeBlockState(this.foundation));
        }
    }

    /** Data markers are ignored. */
    @Override
    protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        // Placing the template first lets fillFoundation test the floor blocks it has just placed.
        super.postProcess(level, structureManager, generator, random, box, chunkPos, pos);

        fillFoundation(level, box);

        // create may give a non-Mob, and the instanceof check below then skips spawning entirely.
        Entity entity = this.allay.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (entity instanceof Mob mob) {
            // Spawn in front of the home block if the template has one with a facing,
            // otherwise at the allay offset.
            StructureTemplate.StructureBlockInfo home = entity instanceof AbstractModAllay allay ? findHomeBlock(allay) : null;
            // Example: a home block at (10, 64, 5) facing north gives a spawn at (10, 64, 4). A
            // home block without FACING falls back to the offset, but is still used for setHomePos
            // below.
            BlockPos spawnPos = home != null && home.state().hasProperty(BlockStateProperties.FACING)
                    ? home.pos().relative(home.state().getValue(BlockStateProperties.FACING))
                    : this.templatePosition.offset(StructureTemplate.calculateRelativePosition(this.placeSettings, this.allayOffset));
            // Only spawn when the position lies inside the box being generated.
            if (!box.isInside(spawnPos)) {
                // Skipping here leaves the spawn to a postProcess call whose box does contain
                // spawnPos.
                return;
            }
            // Centres the mob on the block in X and Z, with a random yaw in [0, 360) and zero
            // pitch.
            mob.snapTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            // Finalization runs before the entity is added, with no spawn group data passed.
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(spawnPos),
                    EntitySpawnReason.STRUCTURE, null);
            // The home is the block's own position, not the spawn spot in front of it.
            if (mob instanceof AbstractModAllay allay && home != null) {
                allay.setHomePos(home.pos());
            }
            level.addFreshEntityWithPassengers(mob);
        }
    }

    /**
     * Fills down from every solid floor tile with the foundation block, through
     * replaceable blocks, up to {@link #MAX_FOUNDATION_DEPTH} blocks deep.
     */
    private void fillFoundation(WorldGenLevel level, BoundingBox box) {
        // A null foundation means no columns are filled.
        if (this.foundation == null) {
            return;
        }
        // Walks the template's bottom layer (y = 0) and maps each cell through the same placement
        // transform as the allay offset.
        Vec3i size = this.template.getSize();
        for (int x = 0; x < size.getX(); x++) {
            for (int z = 0; z < size.getZ(); z++) {
                BlockPos floor = this.templatePosition.offset(StructureTemplate.calculateRelativePosition(
                        this.placeSettings, new BlockPos(x, 0, z)));
                // Skips cells outside this box and floors that are not a full collision cube, such
                // as air or slabs, so nothing hangs below open gaps.
                if (!box.isInside(floor) || !level.getBlockState(floor).isCollisionShapeFullBlock(level, floor)) {
                    continue;
                }
                BlockPos.MutableBlockPos below = floor.mutable();
                // Example: with the floor at y = 64, air down to y = 58 and stone at y = 57, the
                // loop fills y = 63 to 58 and breaks at the stone; with no obstruction it stops
                // after y = 52.
                for (int depth = 0; depth < MAX_FOUNDATION_DEPTH; depth++) {
                    below.move(0, -1, 0);
                    // Stops at the first non-replaceable block or on leaving the box, so existing
                    // terrain is never overwritten.
                    if (!box.isInside(below) || !level.getBlockState(below).canBeReplaced()) {
                        break;
                    }
                    // 2 = notify clients, no neighbour updates.
                    level.setBlock(below, this.foundation, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Finds the first block in the template matching the allay's home block. */
    @Nullable
    private StructureTemplate.StructureBlockInfo findHomeBlock(AbstractModAllay allay) {
        // No home block type means no home lookup, and the caller falls back to the offset.
        Block homeBlock = allay.getHomeBlock();
        if (homeBlock == null) {
            return null;
        }
        // Fresh settings without the piece's bounding box, so the whole template is searched.
        StructurePlaceSettings unclipped = makeSettings(this.placeSettings.getRotation(),
                this.placeSettings.getRotationPivot());
        // Returns the template's blocks of the home type at world positions; the first match in
        // the returned order is used.
        List<StructureTemplate.StructureBlockInfo> homes =
                this.template.filterBlocks(this.templatePosition, unclipped, homeBlock);
        return homes.isEmpty() ? null : homes.get(0);
    }
}
