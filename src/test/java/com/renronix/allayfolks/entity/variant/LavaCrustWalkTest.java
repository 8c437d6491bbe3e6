package com.renronix.allayfolks.entity.variant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.entity.Meadow;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/** The blaze allay's lava crust: its player walks off the stone onto a lava pool, and the crust forms underfoot. */
class LavaCrustWalkTest {
    @Test
    void walkingOntoLavaHardensItUnderfoot() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        // The client plays a player of its own.
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        ServerPlayer player = host.join("Firewalker");
        Meadow meadow = new Meadow(player);
        // A lava pool in the floor, from three and a half blocks ahead of the player on.
        for (BlockPos pos : BlockPos.betweenClosed(meadow.origin.offset(-2, -1, -3), meadow.origin.offset(2, -1, 3))) {
            meadow.level.setBlock(pos, Blocks.LAVA.defaultBlockState(), 3);
        }
        AbstractModAllay allay = Allays.tamedBy(player, ModEntityTypes.ALLAY_BLAZE.get());
        host.tick(5);

        // Eight blocks on along +z at a walk, a tick a step: well into the pool.
        for (int step = 0; step < 40; step++) {
            player.snapTo(player.getX(), player.getY(), player.getZ() + 0.2, 0f, 0f);
            host.tick(1);
        }
        BlockPos under = player.blockPosition().below();
        assertTrue(meadow.level.getBlockState(under).is(ModBlocks.LAVA_CRUST.get()),
                "under the player: " + meadow.level.getBlockState(under));
        allay.discard();
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        host.leave(player);
    }
}
