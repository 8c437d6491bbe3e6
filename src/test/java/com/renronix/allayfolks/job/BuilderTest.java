package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.LocalSchematics;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

/** The builder is sent a blueprint, picks it, is given what it needs, and builds it. */
class BuilderTest {

    @Test
    void buildsTheBlueprintItsOwnerSent() throws IOException {
        JobWorld world = new JobWorld();
        // The player's own schematic, in the game folder's schematics folder.
        Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("schematics/porch.nbt");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(porch(), out);
        }
        BlockPos chest = world.at(3, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(3, 1, 1), world.at(-6, 0, 0),
                new ItemStack(ModItems.BUILDER_MALLET.get()));
        world.workChest(allay, chest);

        // With its menu open the schematic is sent and picked, as its blueprint panel does, then set down
        // beside the chest as the placing preview does.
        world.handOver(allay, ItemStack.EMPTY);
        assertInstanceOf(AllayMenu.class, world.player.containerMenu);
        assertNull(LocalSchematics.send(LocalSchematics.KEY + "schematics/porch.nbt"));
        world.host.tick(2);
        ClientPacketDistributor.sendToServer(new BuilderPayloads.AskPayload(BuilderPayloads.PICK, "w:porch.nbt"));
        world.host.tick(2);
        BlockPos corner = world.at(2, 0, 2);
        ClientPacketDistributor.sendToServer(new BuilderPayloads.PlacePayload(allay.getId(), false, corner, "none", "none"));
        world.host.tick(2);

        // The panel's Give: three planks and a torch go, the rest stays with the player.
        world.player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 10));
        world.player.getInventory().setItem(1, new ItemStack(Items.TORCH, 4));
        ClientPacketDistributor.sendToServer(new BuilderPayloads.AskPayload(BuilderPayloads.FILL, ""));
        world.host.tick(2);
        world.player.closeContainer();
        assertEquals(7, world.player.getInventory().getItem(0).getCount());

        BuilderJob job = allay.getJob(BuilderJob.class);
        assertTrue(world.tickUntil(3000, job::built), job.describeForTests());
        for (int x = 0; x < 3; x++) {
            assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), world.level.getBlockState(corner.offset(x, 0, 0)));
        }
        assertEquals(Blocks.TORCH.defaultBlockState(), world.level.getBlockState(corner.offset(1, 1, 0)));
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
    private static CompoundTag porch() {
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
        return tag;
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
