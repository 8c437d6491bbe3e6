package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import com.renronix.allayfolks.build.BlueprintUploads;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The builder reads a sent blueprint, counts what it needs, is given it, and builds it. */
class BuilderTest {

    @Test
    void isGivenWhatItNeedsAndBuildsTheBlueprint() throws IOException {
        JobWorld world = new JobWorld();
        String key = BlueprintUploads.KEY + BlueprintUploads.keep(world.host.server(), "porch.nbt", porch());
        // Everything within reach of where the allay hovers: its work chest and the building.
        BlockPos chest = world.at(3, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(3, 1, 1), world.at(-6, 0, 0),
                new ItemStack(ModItems.BUILDER_MALLET.get()));
        allay.setWorkChest(chest);
        BuilderJob job = allay.getJob(BuilderJob.class);

        assertTrue(job.pick(world.level, key));
        // Three planks and a torch, none of them there yet.
        Map<net.minecraft.world.item.Item, Integer> needs = new java.util.HashMap<>();
        job.needs(world.level).forEach(need -> needs.put(need.item(), need.need()));
        assertEquals(Map.of(Items.OAK_PLANKS, 3, Items.TORCH, 1), needs);
        assertTrue(job.needs(world.level).stream().noneMatch(BuilderJob.Need::done));

        // The player gives what is missing: it goes into the work chest, the rest stays.
        world.player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 10));
        world.player.getInventory().setItem(1, new ItemStack(Items.TORCH, 4));
        BuilderJob.Given given = job.give(world.level, world.player, null);
        assertEquals(Map.of(Items.OAK_PLANKS, 3, Items.TORCH, 1), given.items());
        assertFalse(given.full());
        assertEquals(7, world.player.getInventory().getItem(0).getCount());
        Container store = (Container) world.level.getBlockEntity(chest);
        assertNotNull(store);
        assertTrue(job.needs(world.level).stream().allMatch(BuilderJob.Need::done));

        // Placed beside the chest, it is built from what the chest holds.
        BlockPos corner = world.at(2, 0, 2);
        assertEquals(Placement.Check.OK,
                job.place(world.level, new Placement(corner, Rotation.NONE, Mirror.NONE, world.level.dimension())));
        assertNotNull(job.crateIn(world.level), "no crate set down by the building");
        assertTrue(world.tickUntil(3000, job::built), job.describeForTests());
        for (int x = 0; x < 3; x++) {
            assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), world.level.getBlockState(corner.offset(x, 0, 0)));
        }
        assertEquals(Blocks.TORCH.defaultBlockState(), world.level.getBlockState(corner.offset(1, 1, 0)));
        assertEquals(4, job.done());
        allay.discard();
    }

    @Test
    void keepsItsBlueprintThroughBadPicks() throws IOException {
        JobWorld world = new JobWorld();
        String key = BlueprintUploads.KEY + BlueprintUploads.keep(world.host.server(), "porch.nbt", porch());
        AbstractModAllay allay = world.allay(world.at(0, 1, 0), world.at(-6, 0, 0),
                new ItemStack(ModItems.BUILDER_MALLET.get()));
        BuilderJob job = allay.getJob(BuilderJob.class);

        // Keys of no kind, and sent files named outside their folder, read as nothing.
        assertNull(BuilderJob.read(world.level, "nonsense"));
        assertNull(BuilderJob.read(world.level, "w:../level.dat"));
        assertTrue(job.pick(world.level, key));
        assertFalse(job.pick(world.level, "w:no_such_file.nbt"));
        assertEquals(key, job.blueprintKey());
        // Picking none clears it, needs and all.
        assertTrue(job.pick(world.level, ""));
        assertTrue(job.blueprintKey().isEmpty() && job.needs(world.level).isEmpty());
        allay.discard();
    }

    @Test
    void takesANullWantedStateAsAir() {
        // Only air is right where nothing is wanted, and it must not throw.
        assertTrue(BuilderJob.isRight(Blocks.AIR.defaultBlockState(), null));
        assertFalse(BuilderJob.isRight(Blocks.GRASS_BLOCK.defaultBlockState(), null));
        assertFalse(BuilderJob.isRight(Blocks.STONE.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState()));
    }

    /** A row of three planks with a torch on the middle one, as a structure file. */
    private static byte[] porch() throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(3, 2, 1));
        ListTag palette = new ListTag();
        for (BlockState state : new BlockState[]{Blocks.OAK_PLANKS.defaultBlockState(), Blocks.TORCH.defaultBlockState()}) {
            palette.add(NbtUtils.writeBlockState(state));
        }
        ListTag blocks = new ListTag();
        for (int x = 0; x < 3; x++) blocks.add(block(x, 0, 0, 0));
        blocks.add(block(1, 1, 0, 1));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        NbtUtils.addCurrentDataVersion(tag);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        return out.toByteArray();
    }

    private static CompoundTag block(int x, int y, int z, int state) {
        CompoundTag block = new CompoundTag();
        block.put("pos", ints(x, y, z));
        block.putInt("state", state);
        return block;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }
}
