// Stand-in for Minecraft's chunk and entity storage (its region files), in the plainest form.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;

/**
 * A level's blocks, block entities and entities in its folder of the world (the world folder for
 * the overworld, world/dimensions/<ns>/<path>/ for the others): {@code chunks.dat} holds each block
 * state with the positions that hold it and each block entity's own save, {@code entities.dat}
 * each entity's own save. Players are not among them: they are kept in their own files.
 */
public final class LevelFiles {
    private LevelFiles() {
    }

    /** The level's folder inside the world. */
    public static Path folder(ServerLevel level) {
        Path world = level.getServer().getWorldPath(LevelResource.ROOT);
        if (level.dimension().equals(Level.OVERWORLD)) return world;
        return world.resolve("dimensions").resolve(level.dimension().identifier().getNamespace())
                .resolve(level.dimension().identifier().getPath());
    }

    /** Writes the level's blocks, block entities and entities, as the game saves its chunks. */
    public static void save(ServerLevel level) throws IOException {
        Map<BlockState, List<Long>> byState = new LinkedHashMap<>();
        level.blocksSet().forEach((pos, state) -> byState.computeIfAbsent(state, s -> new ArrayList<>()).add(pos.asLong()));
        ListTag palette = new ListTag();
        ListTag positions = new ListTag();
        byState.forEach((state, at) -> {
            palette.add(NbtUtils.writeBlockState(state));
            positions.add(new LongArrayTag(at.stream().mapToLong(Long::longValue).toArray()));
        });
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : level.blockEntities()) {
            blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        ListTag chunkAttachments = new ListTag();
        IAttachmentHolder.VALUES.forEach((holder, values) -> {
            if (holder instanceof LevelChunk chunk && chunk.getLevel() == level) {
                CompoundTag attached = AttachmentType.saveAll(values);
                if (attached.isEmpty()) return;
                CompoundTag entry = new CompoundTag();
                entry.putLong("Pos", chunk.getPos().pack());
                entry.put("neoforge:attachments", attached);
                chunkAttachments.add(entry);
            }
        });
        CompoundTag chunks = NbtUtils.addCurrentDataVersion(new CompoundTag());
        chunks.put("palette", palette);
        chunks.put("positions", positions);
        chunks.put("block_entities", blockEntities);
        chunks.put("chunk_attachments", chunkAttachments);
        write(chunks, folder(level).resolve("chunks.dat"));

        ListTag entities = new ListTag();
        for (Entity entity : level.allEntities()) {
            // As in the game, players (kept in their own files) and fishing bobbers are not saved with the level.
            if (entity instanceof Player || entity instanceof FishingHook) continue;
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            // A rider is saved on its own, where it is.
            if (entity.saveAsPassenger(output)) entities.add(output.buildResult());
        }
        CompoundTag saved = NbtUtils.addCurrentDataVersion(new CompoundTag());
        saved.put("Entities", entities);
        write(saved, folder(level).resolve("entities.dat"));
    }

    /**
     * Reads back what {@link #save} wrote, as the game loads its chunks: the blocks as they were,
     * each block entity through its own load (then onLoad), each entity through its own load,
     * joining the level as loaded from disk. Nothing is read when the level was never saved.
     */
    public static void load(ServerLevel level) throws IOException {
        Path chunksFile = folder(level).resolve("chunks.dat");
        if (Files.isRegularFile(chunksFile)) {
            CompoundTag chunks = NbtIo.readCompressed(chunksFile, NbtAccounter.unlimitedHeap());
            ListTag palette = chunks.getListOrEmpty("palette");
            ListTag positions = chunks.getListOrEmpty("positions");
            for (int i = 0; i < palette.size() && i < positions.size(); i++) {
                BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palette.getCompoundOrEmpty(i));
                if (positions.get(i) instanceof LongArrayTag at) {
                    for (long pos : at.getAsLongArray()) level.restoreBlock(BlockPos.of(pos), state);
                }
            }
            ListTag blockEntities = chunks.getListOrEmpty("block_entities");
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag tag = blockEntities.getCompoundOrEmpty(i);
                BlockPos pos = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
                BlockEntity blockEntity = BlockEntity.loadStatic(pos, level.getBlockState(pos), tag, level.registryAccess());
                if (blockEntity != null) {
                    level.setBlockEntity(blockEntity);
                    blockEntity.onLoad();
                }
            }
            // The chunks' attachments, then NeoForge tells the listeners the chunk's data was read.
            ListTag chunkAttachments = chunks.getListOrEmpty("chunk_attachments");
            for (int i = 0; i < chunkAttachments.size(); i++) {
                CompoundTag entry = chunkAttachments.getCompoundOrEmpty(i);
                long pos = entry.getLongOr("Pos", 0L);
                LevelChunk chunk = level.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                CompoundTag attached = entry.getCompoundOrEmpty("neoforge:attachments");
                AttachmentType.loadAll(attached, IAttachmentHolder.VALUES.computeIfAbsent(chunk, holder -> new HashMap<>()));
                NeoForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, level, new SerializableChunkData(attached)));
            }
        }
        Path entitiesFile = folder(level).resolve("entities.dat");
        if (Files.isRegularFile(entitiesFile)) {
            ListTag entities = NbtIo.readCompressed(entitiesFile, NbtAccounter.unlimitedHeap()).getListOrEmpty("Entities");
            for (int i = 0; i < entities.size(); i++) {
                Entity entity = EntityType.loadEntityRecursive(entities.getCompoundOrEmpty(i), level,
                        new EntitySpawnRequest(EntitySpawnReason.LOAD, true), loaded -> loaded);
                if (entity != null) level.addLoadedEntity(entity);
            }
        }
    }

    /** Writes the tag compressed, through a new file put in the old one's place. */
    static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path fresh = file.resolveSibling(file.getFileName() + ".new");
        NbtIo.writeCompressed(tag, fresh);
        Files.move(fresh, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
