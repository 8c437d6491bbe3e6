/*
 * Adds one line to an undead allay's tooltip with its Wither head count out of a fixed 3. The
 * count is read straight from the client-side entity, with no server data.
 */
package com.renronix.allayfolks.compat.jade;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.variant.UndeadAllay;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * The undead allay's overlay: its Wither skull count out of 3.
 */
public enum UndeadSkullsProvider implements IEntityComponentProvider {
    INSTANCE;

    private static final Identifier UID = AllayFolks.id("undead_skulls");

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        if (!(accessor.getEntity() instanceof UndeadAllay allay)) {
            return;
        }
        int heads = allay.getWitherHeads();
        // Below 3 the "give" key is used, so 1 head gives wither_skulls_give with (1, 3); at 3 or
        // more it is wither_skulls. Both keys get the same arguments.
        tooltip.add(Component.translatable(
                heads < 3
                        ? "jade.allayfolks.wither_skulls_give"
                        : "jade.allayfolks.wither_skulls",
                heads, 3));
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
