package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.renronix.allayfolks.client.screen.BlueprintPanel;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The builder is sent a blueprint, picks it, is given what it needs, and builds it. */
class BuilderTest {
    private static final int ENTER_KEY = 40;
    private static final int RIGHT_BUTTON = 3;

    private final Minecraft minecraft = Minecraft.getInstance();

    @Test
    void buildsTheBlueprintItsOwnerSent() throws Exception {
        JobWorld world = new JobWorld();
        // The player has turned the first-look tips off: no tour stands over the screen's buttons.
        world.host.server().getCommandDispatcher().execute("allayfolks tips off", world.host.sourceOf(world.player));
        // The player's own schematic, in the game folder's schematics folder.
        Path file = minecraft.gameDirectory.toPath().resolve("schematics/porch.nbt");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(porch(), out);
        }
        BlockPos chest = world.at(3, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(3, 1, 1), world.at(-6, 0, 0),
                new ItemStack(ModItems.BUILDER_MALLET.get()));
        world.workChest(allay, chest);

        // On its screen's job page: the blueprint panel, "porch" typed into its search, a click on the schematic's
        // row (under its group's caption, the list starting 29 px under the panel's top) sends it, Enter picks it.
        world.handOver(allay, ItemStack.EMPTY);
        click("screen.allayfolks.allay.manage_job");
        world.host.tick(2);
        AbstractWidget blueprint = widget("screen.allayfolks.builder.blueprint");
        // The screen's corner is 25 px left of and 81 px above this button; its first tab sits 20 px in, 10 px up.
        int firstTabX = blueprint.getX() - 25 + 20;
        int firstTabY = blueprint.getY() - 81 - 10;
        clickAt(blueprint.getX() + 1, blueprint.getY() + 1);
        world.host.tick(2);
        "porch".chars().forEach(minecraft.keyboardHandler::charTyped);
        world.host.tick(1);
        int[] panel = BlueprintPanel.shownBox();
        clickAt(panel[0] + 30, panel[1] + 29 + 12 + 6);
        world.host.tick(2);
        minecraft.keyboardHandler.keyPress(ENTER_KEY, true);
        minecraft.keyboardHandler.keyPress(ENTER_KEY, false);
        world.host.tick(2);

        // Place: the screen closes, and a right click on the floor looked at, three blocks on, sets it down there.
        click("screen.allayfolks.builder.place");
        world.host.tick(2);
        BlockPos corner = world.at(2, 0, 2);
        BlockPos stand = world.at(3, 0, 5);
        float down = (float) Math.toDegrees(Math.atan2(minecraft.player.getEyeHeight(), 3.0));
        minecraft.player.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 180f, down);
        world.host.tick(2);
        minecraft.mouseHandler.onPress(RIGHT_BUTTON, true);
        minecraft.mouseHandler.onPress(RIGHT_BUTTON, false);
        world.host.tick(2);

        // It sets its crate down by the build; the player opens it and puts in: three planks and a torch go, the
        // rest stays with the player.
        assertTrue(world.tickUntil(600, () -> crateNear(world, corner) != null), "no crate was set down");
        world.player.getInventory().setItem(9, new ItemStack(Items.OAK_PLANKS, 10));
        world.player.getInventory().setItem(10, new ItemStack(Items.TORCH, 4));
        world.use(ItemStack.EMPTY, crateNear(world, corner), Direction.UP);
        world.host.tick(2);
        click("container.allayfolks.builder_crate.put_in");
        world.host.tick(2);
        world.player.closeContainer();
        assertEquals(7, world.player.getInventory().getItem(9).getCount());
        // Back on its screen, the player leaves it on its first tab, as it opened.
        world.handOver(allay, ItemStack.EMPTY);
        clickAt(firstTabX, firstTabY);
        world.player.closeContainer();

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

    /** The builder's crate within a few blocks of the build, or null. */
    private static BlockPos crateNear(JobWorld world, BlockPos build) {
        for (BlockPos pos : BlockPos.betweenClosed(build.offset(-6, -1, -6), build.offset(6, 3, 6))) {
            if (world.level.getBlockState(pos).is(ModBlocks.BUILDER_CRATE.get())) return pos.immutable();
        }
        return null;
    }

    /** Moves the mouse onto the widget with that label and clicks it. */
    private void click(String label) {
        AbstractWidget widget = widget(label);
        clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    private AbstractWidget widget(String label) {
        String text = Component.translatable(label).getString();
        for (GuiEventListener child : List.copyOf(minecraft.gui.screen().children())) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(text)) return widget;
        }
        throw new AssertionError("no " + text + " on " + minecraft.gui.screen());
    }

    private void clickAt(double x, double y) {
        minecraft.mouseHandler.moveTo(x, y);
        minecraft.mouseHandler.onPress(1, true);
        minecraft.mouseHandler.onPress(1, false);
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
