/*
 * Lists the jobs of the allays that work from a chest. On the server, appendServerData collects
 * job ids from two sources: loaded allays near the chest whose work chest is this chest or its
 * double-chest partner, and the resident records of home block entities in already-loaded chunks.
 * All of them go into one string list under "WorkChestJobs". On the client, appendTooltip counts
 * the duplicates in first-seen order and joins them into one line. The key is written only when at
 * least one job was found, so ordinary containers show nothing.
 */
package com.renronix.allayfolks.compat.jade;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.AllayJob;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * The work chest's overlay: the jobs of the allays that work from it.
 */
public enum WorkChestProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
    INSTANCE;

    private static final Identifier UID = AllayFolks.id("work_chest");
    private static final String JOBS_KEY = "WorkChestJobs";
    private static final double SEARCH_RADIUS = 80.0;

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // otherHalf returns pos itself for a single chest or any other container, and the HashSet
        // then collapses the duplicate into one position.
        BlockPos pos = accessor.getPosition();
        // A double chest's other half counts as the same chest
        Set<BlockPos> chest = new HashSet<>(List.of(pos, otherHalf(pos, accessor.getBlockState())));
        ListTag jobs = new ListTag();

        // Loaded allays that work from this chest
        for (AbstractModAllay allay : accessor.getLevel().getEntitiesOfClass(AbstractModAllay.class,
                new AABB(pos).inflate(SEARCH_RADIUS),
                nearby -> nearby.getWorkChest() != null && chest.contains(nearby.getWorkChest()))) {
            // The search box is the chest's block inflated by 80 in every direction, including up
            // and down, which makes it 161 blocks on a side. An allay with no chosen job adds no
            // entry.
            String job = allay.getChosenJob();
            if (job != null) {
                jobs.add(StringTag.valueOf(job));
            }
        }

        // Residents inside their homes, from the homes' records; only chunks
        // already loaded are searched
        int reach = (int) SEARCH_RADIUS;
        // The home scan is horizontal only and covers whole chunks: for a chest at x=0 the range
        // -80..80 gives chunks -5..5, so 11 by 11 = 121 chunks. Homes in the edge chunks may
        // therefore lie beyond 80 blocks.
        ChunkPos min = ChunkPos.containing(pos.offset(-reach, 0, -reach));
        ChunkPos max = ChunkPos.containing(pos.offset(reach, 0, reach));
        for (int cx = min.x(); cx <= max.x(); cx++) {
            for (int cz = min.z(); cz <= max.z(); cz++) {
                LevelChunk chunk = accessor.getLevel().getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof AllayHomeBlockEntity home)) {
                        continue;
                    }
                    for (AllayHomeBlockEntity.WorkChestInfo info : home.residentsWorkChests()) {
                        // A resident's job comes from the tool in its record; a tool that maps to
                        // no job id is skipped.
                        String job = AllayJob.jobIdFor(info.tool());
                        if (job != null && chest.contains(info.chest())) {
                            jobs.add(StringTag.valueOf(job));
                        }
                    }
                }
            }
        }
        // Leaving the key out makes appendTooltip return early on this container.
        if (!jobs.isEmpty()) {
            data.put(JOBS_KEY, jobs);
        }
    }

    /**
     * For a chest whose type isn't SINGLE, steps one block toward its connected half; single
     * chests and other blocks map to themselves.
     */
    private static BlockPos otherHalf(BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            return pos.relative(ChestBlock.getConnectedDirection(state));
        }
        return pos;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        CompoundTag data = accessor.getServerData();
        if (!data.contains(JOBS_KEY)) {
            return;
        }
        // LinkedHashMap keeps the first-seen order, so the list a, b, a becomes {a=2, b=1}.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Tag job : data.getListOrEmpty(JOBS_KEY)) {
            // A tag that isn't a string is counted under the empty key.
            counts.merge(job.asString().orElse(""), 1, Integer::sum);
        }
        MutableComponent list = Component.empty();
        boolean first = true;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!first) {
                list.append(", ");
            }
            first = false;
            Component name = Component.translatable("job.allayfolks." + entry.getKey());
            // A job held by more than one allay is wrapped in job_count with its name and count.
            // For {a=2, b=1} the line reads job_count(a, 2), then ", ", then the plain name of b.
            list.append(entry.getValue() > 1
                    ? Component.translatable("jade.allayfolks.job_count", name, entry.getValue())
                    : name);
        }
        tooltip.add(Component.translatable("jade.allayfolks.work_chest", list));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
