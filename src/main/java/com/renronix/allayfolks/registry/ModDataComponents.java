/*
 * Declares the custom item data components stored on item stacks. Each one pairs a persistent
 * codec, used when stacks are saved, with a stream codec, used when stacks are sent to clients,
 * and both must describe the same value type. The values cover stored allays, map, backpack and
 * chest options, photos and compass targets, and other classes read and write them through these
 * holders.
 */
package com.renronix.allayfolks.registry;

import com.mojang.serialization.Codec;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.item.ExplorerCompassItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModDataComponents {
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "allayfolks");

    /**
     * The list is encoded with listOf on disk and ByteBufCodecs.list() on the network, so a stack
     * carrying an empty list keeps the component as an empty list instead of dropping it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<AllayHomeBlockEntity.StoredAllay>>> STORED_ALLAYS =
            DATA_COMPONENTS.registerComponentType("stored_allays", builder -> builder
                    .persistent(AllayHomeBlockEntity.StoredAllay.CODEC.listOf())
                    .networkSynchronized(AllayHomeBlockEntity.StoredAllay.STREAM_CODEC.apply(ByteBufCodecs.list())));

    /**
     * A plain boolean flag; a stack without the component has no value at all, so readers must
     * choose their own default for that case.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> MAP_LIVE =
            DATA_COMPONENTS.registerComponentType("map_live", builder -> builder
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * The string components go over the network through STRING_UTF8, which caps a string at 32767
     * characters, while the disk codec sets no such limit.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BACKPACK_LOOK =
            DATA_COMPONENTS.registerComponentType("backpack_look", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BACKPACK_SKIN =
            DATA_COMPONENTS.registerComponentType("backpack_skin", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BACKPACK_TAG =
            DATA_COMPONENTS.registerComponentType("backpack_tag", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));
    /**
     * Stores a single UUID on the stack, saved with UUIDUtil.CODEC and sent with the matching
     * stream codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> BACKPACK_LOCK =
            DATA_COMPONENTS.registerComponentType("backpack_lock", builder -> builder
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> BACKPACK_RIDE =
            DATA_COMPONENTS.registerComponentType("backpack_ride", builder -> builder
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> CHEST_THEME =
            DATA_COMPONENTS.registerComponentType("chest_theme", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * The component holds only a UUID, so the photo itself must be looked up by that id elsewhere
     * and is not stored on the stack.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> PHOTO =
            DATA_COMPONENTS.registerComponentType("photo", builder -> builder
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC));

    /**
     * GlobalPos carries a dimension along with the position, so a target in another dimension
     * stays distinct from the same coordinates here.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> ALLAY_COMPASS_TARGET =
            DATA_COMPONENTS.registerComponentType("allay_compass_target", builder -> builder
                    .persistent(GlobalPos.CODEC)
                    .networkSynchronized(GlobalPos.STREAM_CODEC));

    /**
     * VAR_LONG writes small values in fewer bytes than a fixed eight-byte long, while the saved
     * form stays a plain long.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> EXPLORER_COMPASS_CRUMBLING =
            DATA_COMPONENTS.registerComponentType("explorer_compass_crumbling", builder -> builder
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG));

    /**
     * The codecs are defined on ExplorerCompassItem.Target, so changing that record's fields
     * changes both the saved and the network format of this component.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ExplorerCompassItem.Target>> EXPLORER_COMPASS_TARGET =
            DATA_COMPONENTS.registerComponentType("explorer_compass_target", builder -> builder
                    .persistent(ExplorerCompassItem.Target.CODEC)
                    .networkSynchronized(ExplorerCompassItem.Target.STREAM_CODEC));
}
