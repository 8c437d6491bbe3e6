/*
 * Registers the mod's block entity types, each pairing a block entity constructor with the single
 * block whose placed instances get that entity. Every type is built inside a supplier, so the
 * matching holder from ModBlocks is read only when this register fires, after the block registry
 * has been filled. Other code reaches each type through the static holders below.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayDoorBlockEntity;
import com.renronix.allayfolks.block.AllayJarBlockEntity;
import com.renronix.allayfolks.block.AllayLanternBlockEntity;
import com.renronix.allayfolks.block.BackpackBlockEntity;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.block.CloudBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * DeferredRegister for block entity types. Each registered type lists the block
 * the block entity class attaches to.
 */
public class ModBlockEntityTypes {
    /**
     * Every holder below resolves through this register, and calling get() on one before the block
     * entity type registry has fired throws, so read them only at or after registration.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "allayfolks");

    /**
     * The registered id is allay_home while the class and block are named door; the id is what
     * saved chunk data refers to, so changing it would cut existing worlds off from their stored
     * block entities.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AllayDoorBlockEntity>> ALLAY_HOME =
            BLOCK_ENTITY_TYPES.register("allay_home", () -> new BlockEntityType<>(
                    AllayDoorBlockEntity::new, ModBlocks.ALLAY_DOOR.get()));

    /**
     * The type accepts only the blocks passed to its constructor, so any further block that should
     * host an AllayChestBlockEntity must be added to this list as well.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AllayChestBlockEntity>> ALLAY_CHEST =
            BLOCK_ENTITY_TYPES.register("allay_chest", () -> new BlockEntityType<>(
                    AllayChestBlockEntity::new, ModBlocks.ALLAY_CHEST.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BuilderCrateBlockEntity>> BUILDER_CRATE =
            BLOCK_ENTITY_TYPES.register("builder_crate", () -> new BlockEntityType<>(
                    BuilderCrateBlockEntity::new, ModBlocks.BUILDER_CRATE.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BuilderToolboxBlockEntity>> BUILDER_TOOLBOX =
            BLOCK_ENTITY_TYPES.register("builder_toolbox", () -> new BlockEntityType<>(
                    BuilderToolboxBlockEntity::new, ModBlocks.BUILDER_TOOLBOX.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CameraBlockEntity>> CAMERA =
            BLOCK_ENTITY_TYPES.register("camera", () -> new BlockEntityType<>(
                    CameraBlockEntity::new, ModBlocks.CAMERA.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AllayLanternBlockEntity>> ALLAY_LANTERN =
            BLOCK_ENTITY_TYPES.register("allay_lantern", () -> new BlockEntityType<>(
                    AllayLanternBlockEntity::new, ModBlocks.ALLAY_LANTERN.get()));

    /**
     * The type id is allay_jar while the block it attaches to is registered as allay_jar_block;
     * the two registries keep separate ids, and both are stored in saves.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AllayJarBlockEntity>> ALLAY_JAR =
            BLOCK_ENTITY_TYPES.register("allay_jar", () -> new BlockEntityType<>(
                    AllayJarBlockEntity::new, ModBlocks.ALLAY_JAR.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CloudBlockEntity>> CLOUD =
            BLOCK_ENTITY_TYPES.register("cloud", () -> new BlockEntityType<>(
                    CloudBlockEntity::new, ModBlocks.CLOUD.get()));

    /**
     * Same rule as the other entries: BackpackBlock is the only block given here, so placing a
     * backpack entity under any other block is not covered by this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BackpackBlockEntity>> BACKPACK =
            BLOCK_ENTITY_TYPES.register("backpack", () -> new BlockEntityType<>(
                    BackpackBlockEntity::new, ModBlocks.BACKPACK.get()));
}
