package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * The little bed the allay falls asleep in.
 *
 * <p>The bed takes the colour of her pyjamas, falling back to light blue.</p>
 */
final class AllayLittleBed {

    AllayLittleBed(EntityRendererProvider.Context context) {
    }

    /** Ticks the bed takes to pop up to full size. */
    private static final float POP = 8F;

    /** The bed's horizontal scale. */
    static final float SIZE = 0.45F;

    /** The tick she lay down at. */
    private static final Map<AbstractModAllay, Integer> SINCE = new WeakHashMap<>();

    /** True only while she is actually in a bed. */
    static boolean lying(AbstractModAllay allay) {
        // All four must hold: a passenger or an allay drawn in a GUI never gets a bed, even when
        // sitting in sleepwear.
        return !allay.inGui && allay.isSitting() && allay.isInSleepwear()
            && !allay.isPassenger();
    }

    /** Ticks she has been lying down, with the frame time added; -1 when she isn't. */
    private static float age(AbstractModAllay allay, float partialTick) {
        if (!lying(allay)) {
            // Forgetting the start here makes the next lie-down count from zero again. The entry
            // is cleared only by a call made while she is up.
            SINCE.remove(allay);

            return -1F;
        }

        // The first call while lying records the current tick, so age begins at the frame time.
        // Lying down at tick 100, then tick 108 with partial 0.5, gives 8.5, past POP.
        return allay.tickCount - SINCE.computeIfAbsent(allay, allay2 -> allay2.tickCount) + partialTick;
    }

    /**
     * Smoothstep from 0 to 1 as her time in bed runs from {@code from} to
     * {@code to} ticks.
     */
    static float ease(AbstractModAllay allay, float partialTick, float from, float to) {
        float t = Mth.clamp((age(allay, partialTick) - from) / (to - from), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** Draws the bed under her while she lies, popping up to full size over its first ticks. */
    void draw(AbstractModAllay allay, float partialTick, PoseStack poseStack, AllayDraw draw) {
        float age = age(allay, partialTick);
        if (age < 0F) return;
        float pop = Mth.clamp(age / POP, 0F, 1F);
        // The foot half sits under her, and the head half one block the way she faces.
        Direction facing = Direction.fromYRot(allay.getYRot());
        BlockState foot = bed(allay).setValue(BedBlock.FACING, facing).setValue(BedBlock.PART, BedPart.FOOT);
        BlockState head = foot.setValue(BedBlock.PART, BedPart.HEAD);
        BlockPos toHead = BlockPos.ZERO.relative(facing);
        int light = AllayDraw.lightAt(allay.level(), allay.blockPosition());
        poseStack.pushPose();
        poseStack.scale(SIZE * pop, SIZE * pop, SIZE * pop);
        poseStack.translate(-0.5F, 0F, -0.5F);
        draw.block(foot, poseStack, light);
        poseStack.translate(toHead.getX(), 0F, toHead.getZ());
        draw.block(head, poseStack, light);
        poseStack.popPose();
        draw.flush();
    }

    /** The bed in her pyjamas' colour; light blue when the colour is unknown. */
    private static BlockState bed(AbstractModAllay allay) {
        DyeColor colour = DyeColor.byName(SleepwearColors.pajamaColour(allay), DyeColor.LIGHT_BLUE);
        return Blocks.BED.pick(colour).defaultBlockState();
    }
}
