/*
 * Adds a line naming an allay's job, read straight from the client-side entity with no server data
 * step; an allay whose jobName is null gets no line.
 */
package com.renronix.allayfolks.compat.jade;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** A job allay's tooltip: what the little worker does. */
public enum AllayJobProvider implements IEntityComponentProvider {
    INSTANCE;

    private static final Identifier UID = AllayFolks.id("allay_job");

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        if (!(accessor.getEntity() instanceof AbstractModAllay allay)) {
            return;
        }
        Component job = allay.jobName();
        // A null name adds nothing, rather than adding an empty line to the tooltip.
        if (job == null) {
            return;
        }
        tooltip.add(job);
    }

    @Override
    public Identifier getUid() {
        return UID;
    }
}
