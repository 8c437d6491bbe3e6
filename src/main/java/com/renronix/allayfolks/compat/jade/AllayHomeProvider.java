/*
 * Shows how many allays are inside a home. On the server, appendServerData copies the home block
 * entity's occupant count into Jade's data tag under "Allays", and on the client appendTooltip
 * turns it into one translated line. A block whose entity isn't a home writes no key, so it gets
 * no line at all.
 */
package com.renronix.allayfolks.compat.jade;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** The Allay-home door / chest / lantern's overlay: how many are inside. */
public enum AllayHomeProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
    INSTANCE;

    private static final Identifier UID = AllayFolks.id("allay_home");
    private static final String ALLAYS_KEY = "Allays";

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // Other block entities write nothing, so the tooltip can tell "no home" apart from "zero
        // inside".
        if (accessor.getBlockEntity() instanceof AllayHomeBlockEntity home) {
            data.putInt(ALLAYS_KEY, home.getOccupantCount());
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        CompoundTag data = accessor.getServerData();
        // An empty home still stores 0 and shows its line; only a missing key hides it.
        if (!data.contains(ALLAYS_KEY)) {
            return;
        }
        // The 0 fallback never applies after the contains check above; the message gets the count
        // and a fixed 1.
        tooltip.add(Component.translatable("jade.allayfolks.allays_inside",
                data.getIntOr(ALLAYS_KEY, 0), 1));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
