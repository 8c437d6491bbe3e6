/*
 * Checks that the game's own allay spawn egg, used on the Nether floor, leaves exactly one of the
 * mod's allays, of the UndeadAllay class. The test lays a netherrack block and moves a player into
 * the Nether above it. It uses the egg on that block's top face through the server game mode, then
 * counts AbstractModAllay entities near the block.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.entity.variant.UndeadAllay;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.StandInWorld;

/** The game's allay, spawned from its egg, joins as the mod's allay of the kind its biome calls for. */
class AllaySpawnReplacerTest {

    @Test
    void anAllayHatchedInTheNetherIsUndead() {
        StandInWorld host = Started.launcher().world();
        ServerLevel nether = host.server().getLevel(Level.NETHER);
        BlockPos floor = new BlockPos(300, 63, -300);
        // The test places the floor block itself, so the egg has a solid block to be used on at a
        // known spot.
        nether.setBlock(floor, Blocks.NETHERRACK.defaultBlockState(), 3);
        ServerPlayer player = Allays.player("Wanderer");
        // Puts the player two blocks above the floor with zero velocity and a pitch of 90f,
        // looking straight down.
        player.teleport(new TeleportTransition(nether, Vec3.atBottomCenterOf(floor.above(2)), Vec3.ZERO, 0f, 90f,
                TeleportTransition.DO_NOTHING));

        ItemStack egg = new ItemStack(Items.ALLAY_SPAWN_EGG);
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        // The hit is at the floor's top face: the centre (300.5, 63.5, -299.5) moved up 0.5 gives
        // (300.5, 64.0, -299.5), on face UP of the floor block.
        player.gameMode.useItemOn(player, nether, egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false));

        // Searches the floor block's box grown by 2 on every side, and only for the mod's allay
        // class. If the game's allay had been left in place, the count would be 0.
        List<AbstractModAllay> hatched = nether.getEntitiesOfClass(AbstractModAllay.class, new AABB(floor).inflate(2));
        assertEquals(1, hatched.size(), "no allay of the mod's joined");
        // The classes are compared exactly, so a subclass of UndeadAllay would not pass.
        assertEquals(UndeadAllay.class, hatched.get(0).getClass());
        hatched.get(0).discard();
    }
}
