package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.entity.station.AllayStations;
import com.renronix.allayfolks.registry.ModTags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;

/**
 * The one definition of the light sources the allays carry.
 * <p>An item counts if it is tagged as a light source, or if the block it places
 * glows brightly enough (and isn't a station).</p>
 */
public final class CarriedLights {
    /** The least block light that counts as a light. */
    public static final int MIN_LIGHT = 10;
    /** At this light even a whole block counts as a light. */
    private static final int FULL_BLOCK_LIGHT = 15;

    /**
     * This tag is checked before the light-source tag in isLight, so an item in both tags is not a
     * light.
     */
    public static final TagKey<Item> NOT_LIGHTS =
            TagKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath("allayfolks", "not_allay_light_sources"));
    /** Verdicts cached by item. */
    private static final Map<Item, Boolean>
            GLOWS = new ConcurrentHashMap<>();

    private CarriedLights() {}

    /** Whether the stack is a light the allays carry. */
    public static boolean isLight(ItemStack stack) {
        if (stack.isEmpty() || stack.is(NOT_LIGHTS)) return false;
        // the tag alone makes it a light
        if (stack.is(ModTags.Items.ALLAY_LIGHT_SOURCES)) return true;
        // The glow verdict is cached per item from the first stack seen, so it must not depend on
        // stack data. The station check runs every time, outside the cache.
        return GLOWS.computeIfAbsent(stack.getItem(), it -> glows(stack))
                && !AllayStations.isStation(stack);
    }

    /** The block-light value of the block this item places — 0 for anything
     * that isn't a block, or when the block refuses to be measured. */
    public static int lightOf(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem bi) {
            try {
                return bi.getBlock().defaultBlockState()
                        .getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            } catch (Throwable ignored) {
                // a failing getLightEmission counts as no light
            }
        }
        return 0;
    }

    private static boolean glows(ItemStack stack) {
        // Light 10 to 14 counts only for blocks without a full collision shape. Light 15 counts
        // even for a whole block. Light 14 on a full cube is no light, but on a smaller shape it
        // is.
        int light = lightOf(stack);
        if (light < MIN_LIGHT) return false;
        return light >= FULL_BLOCK_LIGHT || !isWholeBlock(stack);
    }

    /** Whether the placed block has a full collision shape; anything that can't be read counts as whole. */
    private static boolean isWholeBlock(ItemStack stack) {
        try {
            // The cast holds because glows() only gets here after lightOf() reached 10, which
            // needs a BlockItem.
            return ((BlockItem) stack.getItem()).getBlock().defaultBlockState()
                    .isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (Throwable ignored) {
            return true;
        }
    }
}
