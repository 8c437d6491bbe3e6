/*
 * Hooks the mod's providers into Jade in two halves: common registration installs the server-side
 * data providers, which fill a block's or entity's server data tag, and client registration
 * attaches the tooltip components. AllayHomeProvider, WorkChestProvider and AllayOwnerProvider are
 * registered in both halves, because their tooltips read data that the server wrote.
 * AllayJobProvider and UndeadSkullsProvider are registered only on the client, since they read the
 * entity directly.
 */
package com.renronix.allayfolks.compat.jade;

import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.block.AllayLanternBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.variant.UndeadAllay;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade tooltips for the mod's own blocks and creatures.
 */
@WailaPlugin
public class AllayFolksJadePlugin implements IWailaPlugin {
    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(AllayHomeProvider.INSTANCE, AllayHomeBlockEntity.class);
        // Registered for every BaseContainerBlockEntity, so the nearby-worker search runs on any
        // container; the tooltip shows a line only when jobs were found.
        registration.registerBlockDataProvider(WorkChestProvider.INSTANCE, BaseContainerBlockEntity.class);
        registration.registerEntityDataProvider(AllayOwnerProvider.INSTANCE, AbstractModAllay.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // The three home blocks share one provider; the count only exists when the block's entity
        // is an AllayHomeBlockEntity.
        registration.registerBlockComponent(AllayHomeProvider.INSTANCE, AllayDoorBlock.class);
        registration.registerBlockComponent(AllayHomeProvider.INSTANCE, AllayChestBlock.class);
        registration.registerBlockComponent(AllayHomeProvider.INSTANCE, AllayLanternBlock.class);
        // Attached to every BaseEntityBlock, and kept quiet by the missing data key on blocks that
        // nobody works from.
        registration.registerBlockComponent(WorkChestProvider.INSTANCE, BaseEntityBlock.class);
        registration.registerEntityComponent(AllayJobProvider.INSTANCE, AbstractModAllay.class);
        registration.registerEntityComponent(AllayOwnerProvider.INSTANCE, AbstractModAllay.class);
        registration.registerEntityComponent(UndeadSkullsProvider.INSTANCE, UndeadAllay.class);
    }
}
