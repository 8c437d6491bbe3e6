package com.renronix.allayfolks.entity.station;

import com.renronix.allayfolks.entity.AbstractModAllay;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** A container over the contents of a held storage item (chest, barrel, shulker, allay
 * chest). Changes are written back to the item while the allay still holds it; the open
 * and close sounds play at the allay. */
public class AllayStorage extends SimpleContainer {
    private final AbstractModAllay allay;
    private final ItemStack storageItem;
    @Nullable
    private final SoundEvent openSound;
    @Nullable
    private final SoundEvent closeSound;

    public AllayStorage(AbstractModAllay allay, ItemStack storageItem, int size,
                        @Nullable SoundEvent openSound, @Nullable SoundEvent closeSound) {
        // The grid starts with the item's stored contents copied in. An item with no contents
        // gives an empty grid.
        super(size);
        this.allay = allay;
        this.storageItem = storageItem;
        this.openSound = openSound;
        this.closeSound = closeSound;
        storageItem.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .copyInto(getItems());
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (allay.isHolding(storageItem)) { // an abandoned container mustn't write back over whatever it became
            // The whole grid is written back on every change, not just the changed slot.
            storageItem.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(getItems()));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the allay no longer serves this player with this item.
        return allay.canServe(player, storageItem);
    }

    @Override
    public void startOpen(ContainerUser user) {
        super.startOpen(user);
        // A null sound means the storage opens and closes silently.
        if (openSound != null) {
            allay.playSound(openSound, 0.5F, 1.1F);
        }
    }

    @Override
    public void stopOpen(ContainerUser user) {
        super.stopOpen(user);
        if (closeSound != null) {
            allay.playSound(closeSound, 0.5F, 1.1F);
        }
    }
}
