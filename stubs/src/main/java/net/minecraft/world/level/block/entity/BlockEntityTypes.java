// Stand-in for Minecraft: the game's own block entity types, registered under their ids.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The vanilla block entity types of the stand-in, registered as the game registers its own before
 * any mod loads, so a saved block entity names its type and is made again from it at the next start.
 */
public final class BlockEntityTypes {
    static {
        register("chest", ChestBlockEntity.TYPE);
        register("trapped_chest", TrappedChestBlockEntity.TYPE);
        register("ender_chest", EnderChestBlockEntity.TYPE);
        register("barrel", BarrelBlockEntity.TYPE);
        register("furnace", FurnaceBlockEntity.TYPE);
        register("smoker", SmokerBlockEntity.TYPE);
        register("blast_furnace", BlastFurnaceBlockEntity.TYPE);
        register("campfire", CampfireBlockEntity.TYPE);
        register("beehive", BeehiveBlockEntity.TYPE);
        register("jukebox", JukeboxBlockEntity.TYPE);
        register("shulker_box", ShulkerBoxBlockEntity.TYPE);
    }

    private BlockEntityTypes() {
    }

    private static void register(String name, BlockEntityType<?> type) {
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
