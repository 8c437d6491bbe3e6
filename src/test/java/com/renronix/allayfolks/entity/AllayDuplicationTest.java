/*
 * Sets a tamed bee allay near a jukebox playing a disc and checks that it dances. The player then
 * hands it an amethyst shard while the interact key is held down. Finally the test counts the
 * allays within 24 blocks of the origin, expecting exactly two, and both must be instances of
 * BeeAllay, so the copy has to keep its kind.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.variant.BeeAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.io.OutputStream;
import java.io.PrintStream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** An allay dancing by a playing jukebox, given an amethyst shard, duplicates into one of its own kind. */
class AllayDuplicationTest {
    /**
     * Key code sent to the keyboard handler, pressed before the hand-over and released after it.
     */
    private static final int INTERACT_KEY = 225;

    @Test
    void aDancingBeeAllayGivenAmethystGivesABeeAllay() {
        // Launcher output goes to a null stream, so it does not fill the test log.
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        // A player joins only when no client connection exists yet, so the test still runs after
        // another test has already joined.
        if (Minecraft.getInstance().getConnection() == null) host.join("Dancer");
        Meadow meadow = new Meadow(Minecraft.getInstance().getConnection().serverPlayer());
        BeeAllay allay = Allays.tamedBy(meadow.player, ModEntityTypes.ALLAY_BEE.get());
        // The jukebox stands three blocks along x from the origin, and the dancing check below
        // requires the allay to respond from there.
        BlockPos jukebox = meadow.origin.offset(3, 0, 0);
        meadow.use(new ItemStack(Items.JUKEBOX), jukebox.below(), Direction.UP);
        meadow.use(new ItemStack(Items.MUSIC_DISC_CAT), jukebox, Direction.UP);
        // Two ticks let the disc start and the allay react before dancing is checked.
        meadow.host.tick(2);
        assertTrue(allay.isDancing(), "it didn't dance to the jukebox");

        // With the interact key held, the player hands it an amethyst shard.
        Minecraft.getInstance().keyboardHandler.keyPress(INTERACT_KEY, true);
        // The held key is given two ticks to register before the shard is handed over.
        meadow.host.tick(2);
        meadow.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.AMETHYST_SHARD));
        meadow.player.interactOn(allay, InteractionHand.MAIN_HAND);
        Minecraft.getInstance().keyboardHandler.keyPress(INTERACT_KEY, false);
        // Two more ticks let the duplicate appear before the count.
        meadow.host.tick(2);

        // The box around the origin block is grown by 24 on every side, so both the original and
        // its copy must lie inside for the count of two to pass.
        var allays = meadow.level.getEntitiesOfClass(Allay.class, new AABB(meadow.origin).inflate(24));
        assertEquals(2, allays.size(), "no new allay, or more than one");
        assertTrue(allays.stream().allMatch(a -> a instanceof BeeAllay), "the new allay isn't a bee allay");
    }
}
