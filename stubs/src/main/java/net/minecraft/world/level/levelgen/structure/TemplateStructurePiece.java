// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A structure piece that places a saved template. */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager templates,
                                  Identifier location, String templateName, StructurePlaceSettings placeSettings,
                                  BlockPos templatePosition) {
        super(type, genDepth, boxOf(templates.getOrCreate(location), placeSettings, templatePosition));
        this.templateName = templateName;
        this.templatePosition = templatePosition;
        this.template = templates.getOrCreate(location);
        this.placeSettings = placeSettings;
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager templates,
                                  Function<Identifier, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.getStringOr("Template", "");
        this.templatePosition = new BlockPos(tag.getIntOr("TPX", 0), tag.getIntOr("TPY", 0), tag.getIntOr("TPZ", 0));
        Identifier location = Identifier.parse(templateName);
        this.template = templates.getOrCreate(location);
        this.placeSettings = settings.apply(location);
        this.boundingBox = boxOf(template, placeSettings, templatePosition);
    }

    /** The box the template fills once turned and moved into place. */
    private static BoundingBox boxOf(StructureTemplate template, StructurePlaceSettings settings, BlockPos at) {
        net.minecraft.core.Vec3i size = template.getSize();
        BlockPos far = new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1));
        return BoundingBox.fromCorners(StructureTemplate.calculateRelativePosition(settings, BlockPos.ZERO).offset(at),
                StructureTemplate.calculateRelativePosition(settings, far).offset(at));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX());
        tag.putInt("TPY", templatePosition.getY());
        tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    /** Places the template, clipped to the chunk's box; data markers go to {@link #handleDataMarker}. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Minecraft also recomputes the piece's bounding box here, after the settings take the
        // chunk's box; this stub keeps the box it was built with.
        placeSettings.setBoundingBox(chunkBox);
        // The result of placeInWorld is ignored, so markers are handled even when nothing was
        // placed; Minecraft handles them only after a successful placement and also swaps jigsaw
        // blocks for their final state.
        template.placeInWorld(level, templatePosition, pivot, placeSettings, random, Block.UPDATE_CLIENTS);
        for (StructureTemplate.StructureBlockInfo marker : template.filterBlocks(templatePosition, placeSettings,
                net.minecraft.world.level.block.Blocks.STRUCTURE_BLOCK)) {
            if (marker.nbt() != null && "DATA".equals(marker.nbt().getStringOr("mode", ""))) {
                handleDataMarker(marker.nbt().getStringOr("metadata", ""), marker.pos(), level, random, chunkBox);
            }
        }
    }

    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);
}
