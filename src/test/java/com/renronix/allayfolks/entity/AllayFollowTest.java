/*
 * Tests catchUpIfStuckOrFar, called here with a limit of 16. Beyond the limit the allay teleports
 * behind its owner, out of the owner's view. Within the limit it teleports only after checks show
 * it has made no progress. Near the owner it stays put, and with every spot walled off it stays
 * where it was. Each test uses its own x, so its setup and any stone it places stay apart from the
 * others in the shared level.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Keeping up with the owner: catching up when far or stuck, landing out of the owner's view. */
class AllayFollowTest {
    /** An owner facing south at (x, 64, 0) with its allay the given distance south of it. */
    private static AbstractModAllay allayBehind(ServerPlayer owner, double x, double distance) {
        // Yaw 0 faces the owner toward positive z (south), so an allay at a smaller z is behind
        // the owner.
        owner.snapTo(x + 0.5, 64, 0.5, 0f, 0f);
        AbstractModAllay allay = Allays.tamedBy(owner);
        // It checks for being stuck every 20 of its ticks: the checks below fall on such a tick.
        while (allay.tickCount % 20 != 0) Allays.level().getServer().tickServer(() -> true);
        // The 0.5 centres the allay on its block like the owner, and the distance is added along
        // z, which puts it in front of the owner.
        allay.snapTo(x + 0.5, 64, 0.5 + distance, 0f, 0f);
        return allay;
    }

    @Test
    void farAwayItTeleportsBehindTheOwnerOutOfView() {
        ServerPlayer owner = Allays.player("Walker");
        AbstractModAllay allay = allayBehind(owner, 200, 40);

        // 40 blocks is past the limit of 16, so a single check is enough to teleport it.
        assertTrue(allay.catchUpIfStuckOrFar(owner, 16));

        assertTrue(allay.distanceTo(owner) < 4, "it lands near the owner");
        assertTrue(allay.getZ() < owner.getZ(), "it lands behind the owner, where the owner doesn't look");
    }

    @Test
    void aStuckAllayTeleportsOnTheSecondCheckWithoutProgress() {
        ServerPlayer owner = Allays.player("Stuck");
        // 10 blocks is within the limit, so only a lack of progress can trigger the teleport, and
        // that takes three checks.
        AbstractModAllay allay = allayBehind(owner, 300, 10);

        assertFalse(allay.catchUpIfStuckOrFar(owner, 16), "the first check only sets the baseline");
        assertFalse(allay.catchUpIfStuckOrFar(owner, 16), "one check without progress is not enough");
        assertTrue(allay.catchUpIfStuckOrFar(owner, 16));
        assertTrue(allay.distanceTo(owner) < 4);
    }

    @Test
    void nearTheOwnerItStaysPut() {
        ServerPlayer owner = Allays.player("Near");
        AbstractModAllay allay = allayBehind(owner, 350, 5);
        Vec3 before = allay.position();

        // Three checks at 5 blocks is as many as the stuck case needed at 10, yet none of them
        // moves the allay here.
        for (int check = 0; check < 3; check++) assertFalse(allay.catchUpIfStuckOrFar(owner, 16));

        assertEquals(before, allay.position());
    }

    @Test
    void withEverySpotWalledOffItStaysWhereItWas() {
        ServerPlayer owner = Allays.player("Walled");
        AbstractModAllay allay = allayBehind(owner, 400, 40);
        ServerLevel level = Allays.level();
        // Fills a box 7 wide, 4 high and 7 deep around the owner (x 397 to 403, y 64 to 67, z -3
        // to 3), leaving only the owner's own column at x 400, z 0 open.
        for (BlockPos pos : BlockPos.betweenClosed(397, 64, -3, 403, 67, 3)) {
            // immutable() is needed because betweenClosed hands out one reused mutable position.
            if (pos.getX() != 400 || pos.getZ() != 0) level.setBlockAndUpdate(pos.immutable(), Blocks.STONE.defaultBlockState());
        }
        Vec3 before = allay.position();

        // The allay is far away, yet with nowhere free to land, the check returns false.
        assertFalse(allay.catchUpIfStuckOrFar(owner, 16));

        assertEquals(before, allay.position());
    }
}
