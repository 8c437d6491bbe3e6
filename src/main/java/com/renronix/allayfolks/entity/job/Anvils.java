package com.renronix.allayfolks.entity.job;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Shared anvil recognition. */
public final class Anvils {
    public static final TagKey<Block> ANVILS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("allayfolks", "repairer_anvils"));
    public static final TagKey<Block> NOT_ANVILS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("allayfolks", "not_repairer_anvils"));

    /**
     * Holds verdicts only for blocks not settled by tags, so tag changes take effect without
     * clearing it. forget() drops every cached verdict.
     */
    private static final Map<Block, Boolean> KNOWN = new ConcurrentHashMap<>();

    private Anvils() {
    }

    public static void forget() {
        KNOWN.clear();
    }

    /** Checks the block state currently at the given position. */
    public static boolean isAnvil(ServerLevel level, BlockPos position) {
        return isAnvil(level, position, level.getBlockState(position));
    }

    public static boolean isAnvil(ServerLevel level, BlockPos position, BlockState state) {
        // The exclusion tag wins over everything, including vanilla anvils and the inclusion tag.
        if (state.isAir() || state.is(NOT_ANVILS)) return false;
        if (state.is(ANVILS) || state.is(BlockTags.ANVIL) || state.getBlock() instanceof AnvilBlock) {
            return true;
        }
        Block block = state.getBlock();
        Boolean known = KNOWN.get(block);
        if (known != null) return known;
        // A block whose name never mentions an anvil is cached as false without opening any menu.
        if (!calledAnvil(block)) {
            KNOWN.put(block, false);
            return false;
        }
        // Trust a modded anvil only after it demonstrably opens an anvil-like menu.
        Boolean opens = opensAnvil(level, position, state);
        // An inconclusive null is not cached, so the menu is probed again once the block entity
        // exists.
        if (opens != null) KNOWN.put(block, opens);
        return Boolean.TRUE.equals(opens);
    }

    /** Whether the block's registry path or class name mentions an anvil. */
    static boolean calledAnvil(Block block) {
        String id = BuiltInRegistries.BLOCK.getKey(block).getPath().toLowerCase(java.util.Locale.ROOT);
        return id.contains("anvil") || block.getClass().getSimpleName()
                .toLowerCase(java.util.Locale.ROOT).contains("anvil");
    }

    /**
     * Opens the block's menu for a fake player to learn whether it is really an anvil. The block
     * entity is consulted when the state offers no menu provider. Anvil menus and item combiner
     * menus other than smithing count as anvils.
     *
     * <p>{@code null} is inconclusive (an entity block whose block entity is not present yet), so
     * no verdict should be cached from it.
     */
    static Boolean opensAnvil(ServerLevel level, BlockPos position, BlockState state) {
        try {
            MenuProvider provider = state.getMenuProvider(level, position);
            if (provider == null && level.getBlockEntity(position) instanceof MenuProvider own) {
                provider = own;
            }
            if (provider == null) {
                // An entity block without its block entity may still gain a menu later.
                return state.getBlock() instanceof EntityBlock
                        && level.getBlockEntity(position) == null ? null : Boolean.valueOf(false);
            }
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            AbstractContainerMenu menu = provider.createMenu(0, player.getInventory(), player);
            // The smithing table's menu is an item combiner but is excluded.
            boolean anvil = menu instanceof AnvilMenu
                    || menu instanceof ItemCombinerMenu && !(menu instanceof SmithingMenu);
            // Closes the throwaway probe menu opened with container id 0.
            if (menu != null) menu.removed(player);
            return anvil;
        } catch (Throwable ignored) {
            // Any failure while probing counts as "not an anvil", and the caller caches that
            // verdict.
            return false;
        }
    }

    /** Top of the block's shape, clamped to 0.25..1.5; 1 when the shape is empty or unreadable. */
    public static double height(BlockGetter level, BlockPos position) {
        try {
            VoxelShape shape = level.getBlockState(position).getShape(level, position);
            // Examples: a shape topping at 0.1 gives 0.25, a full block gives 1.0, and a 2.0-tall
            // shape gives 1.5.
            return shape.isEmpty() ? 1 : Math.max(0.25, Math.min(1.5, shape.max(Direction.Axis.Y)));
        } catch (Throwable ignored) {
            return 1;
        }
    }
}
