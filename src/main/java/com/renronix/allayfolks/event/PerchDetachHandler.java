package com.renronix.allayfolks.event;

import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Lets the player detach the Allays perched on them: right-clicking a block with an empty hand while the Allay
 * interact key is held unperches them and moves them just above the clicked spot. Blocks with a block entity are
 * left to their own interaction.
 */
public class PerchDetachHandler {

    /**
     * Perched Allays more than 2 blocks outside the player's box are not detached.
     */
    private static final double SEARCH_RADIUS = 2.0;

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        // Server only.
        if (level.isClientSide()) return;
        Player player = event.getEntity();
        // only while the Allay interact key is held
        if (!AllayInteractKey.isHeld(player)) return;
        // an empty hand only — held items keep their normal use
        if (!event.getItemStack().isEmpty()) return;
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        // blocks with a block entity keep their own interaction
        if (state.hasBlockEntity()) return;
        // Allays perched on this player
        List<AbstractModAllay> nearby = level.getEntitiesOfClass(
                AbstractModAllay.class,
                player.getBoundingBox().inflate(SEARCH_RADIUS), a -> a.isPerchedOn(player));
        // The event is never canceled, so the block's normal use still runs after detaching.
        if (nearby.isEmpty()) return;

        Vec3 hitPos = event.getHitVec().getLocation();
        // The point is half a block above where the click hit. A hit on a block top at y=64.0
        // places the Allays at y=64.5.
        Vec3 spawnPos = hitPos.add(0.0D, 0.5D, 0.0D);
        // Every perched Allay is moved to the same point and keeps its own rotation.
        for (AbstractModAllay allay : nearby) {
            allay.unperch();
            allay.snapTo(spawnPos.x, spawnPos.y, spawnPos.z, allay.getYRot(), allay.getXRot());
        }
    }
}
