/*
 * Adds an owner line to the Jade tooltip for tame mod allays. On the server, appendServerData
 * copies the allay's owner name into the synced tag. On the client, appendTooltip reads that tag
 * and shows the name, or an unknown-owner line when no name arrived.
 */
package com.renronix.allayfolks.compat.jade;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

public enum AllayOwnerProvider implements IEntityComponentProvider, IServerDataProvider<EntityAccessor> {
    INSTANCE;

    private static final Identifier UID = AllayFolks.id("allay_owner");
    private static final String OWNER_KEY = "Owner";

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        if (accessor.getEntity() instanceof AbstractModAllay allay) {
            String owner = allay.ownerName();
            // A null owner leaves the key absent, so the client falls back to the unknown-owner
            // text instead of showing a blank name.
            if (owner != null) {
                data.putString(OWNER_KEY, owner);
            }
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        // Other entities and untamed allays get no owner line at all, even if a name was synced.
        if (!(accessor.getEntity() instanceof AbstractModAllay allay) || !allay.isTame()) {
            return;
        }
        CompoundTag data = accessor.getServerData();
        tooltip.add(data.contains(OWNER_KEY)
                ? Component.translatable("jade.allayfolks.owner", data.getStringOr(OWNER_KEY, ""))
                : Component.translatable("jade.allayfolks.owner_unknown"));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
