package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.station.AllayStations;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * The allay carrier's job: it carries lights and stations. It has no tool, needs
 * no chest and does no work of its own each tick.
 */
public class CarrierJob extends AllayJob {

    public CarrierJob(AbstractModAllay allay) {
        super(allay);
    }

    /** Whether a carrier carries this stack: a light, or a station that isn't storage. */
    public static boolean carries(ItemStack stack) {
        // Storage stations are left out even though isStation accepts them.
        return CarriedLights.isLight(stack) || (AllayStations.isStation(stack) && !AllayStations.isStorage(stack));
    }

    @Override
    public boolean needsTool() {
        return false;   // a carrier is hired with whatever there is to carry, not a tool
    }

    /** A carrier has no tool: everything it holds is its cargo. */
    @Override
    public boolean isTool(ItemStack stack) {
        return false;
    }

    @Override
    public boolean needsChest() {
        return false;
    }

    @Override
    public boolean worksInRain() {
        return true;
    }

    @Override
    public String id() {
        return "carrier";
    }

    @Override
    protected String saveTag() {
        return "Carrier";
    }

    @Override
    public boolean tick() {
        // No tool takes wear and it needs no chest restock — nothing to tick down.
        return false;
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        // Nothing to do each tick.
        return false;
    }

    /**
     * The carrier keeps no work state, so there is nothing to reset.
     */
    @Override
    protected void resetWork() { }
}
