/*
 * Unit checks for three small helpers that the jobs build on. JobPace maps animation names to pace
 * groups and scales tick counts. Ores.namedKind derives an ore tag from a block id, either through
 * a name-to-tag map or from the id's own namespace. Storages tells containers apart from plain
 * blocks in a JobWorld level.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.entity.job.Ores;
import com.renronix.allayfolks.entity.job.Storages;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The small rules under every job: animation paces, ore kinds by name, what counts as storage. */
class BottomLayerTest {

    @Test
    void pacesGoByAnimationGroup() {
        // Both names begin with "mine" yet fall in different groups, so the group is chosen by the
        // whole name and not by its prefix.
        assertSame(JobPace.MINER, JobPace.of("mine_swing"));
        assertSame(JobPace.FULL, JobPace.of("mine_loop"));
        assertSame(JobPace.BUILDER, JobPace.of("build_tap"));
        // A null animation name falls back to OTHERS instead of failing.
        assertSame(JobPace.OTHERS, JobPace.of((String) null));
        // Others run at three quarters of the designed speed, so 30 ticks take 40.
        assertEquals(40, JobPace.t(30));
        // The miner's pace is half speed, so its 10 ticks become 20.
        assertEquals(20, JobPace.MINER.t(10));
    }

    @Test
    void oresAreKnownByName() {
        Map<String, String> kinds = Map.of("iron", "c:ores/iron");
        // "iron" appears in the block's path and is in the map, so the mapped tag "c:ores/iron" is
        // returned.
        assertEquals("c:ores/iron", Ores.namedKind(Identifier.fromNamespaceAndPath("mymod", "marble_ore_iron"), kinds));
        // "tin" is not in the map, so the tag is built in the block's own namespace as
        // "mymod:ores/tin".
        assertEquals("mymod:ores/tin", Ores.namedKind(Identifier.fromNamespaceAndPath("mymod", "deepslate_tin_ore"), kinds));
        // Ids with "ore" but no metal word yield null, so they give no ore kind.
        assertNull(Ores.namedKind(Identifier.fromNamespaceAndPath("mymod", "deepslate_ore"), kinds));
        assertNull(Ores.namedKind(Identifier.fromNamespaceAndPath("mymod", "ore_block"), kinds));
    }

    @Test
    void chestsAndBarrelsAreStorageButDirtIsNot() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        BlockPos barrel = world.at(2, 0, 0);
        BlockPos dirt = world.at(4, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(barrel, Blocks.BARREL.defaultBlockState());
        world.set(dirt, Blocks.DIRT.defaultBlockState());

        // Chests and barrels both count as storage, while dirt does not.
        assertTrue(Storages.isStorage(world.level, chest));
        assertTrue(Storages.isStorage(world.level, barrel));
        assertFalse(Storages.isStorage(world.level, dirt));
        // containerAt gives a container for the chest and null for dirt, so callers must check for
        // null.
        assertNotNull(Storages.containerAt(world.level, chest));
        assertNull(Storages.containerAt(world.level, dirt));
    }
}
