package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.FarmerSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A job's settings: rows keep only what differs from the default, switches flip their default,
 *  and both come back after a save. */
class JobSettingsTest {

    @Test
    void keepOnlyChangesAndSurviveASave() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.allay(world.at(0, 0, 0), world.at(-4, 0, 0), new ItemStack(Items.IRON_HOE));
        FarmerSettings settings = allay.getJob(FarmerJob.class).settings();
        assertTrue(settings.isDefault());
        assertTrue(settings.isOn(FarmerSettings.REPLANT));
        assertFalse(settings.isOn(FarmerSettings.KEEP_SEEDS));

        settings.set("minecraft:carrots", FarmerSettings.SKIP);
        settings.set("minecraft:wheat", FarmerSettings.SKIP);
        settings.set("minecraft:wheat", FarmerSettings.HARVEST);
        // A mode the job doesn't have falls back to the default, which isn't kept.
        settings.set("minecraft:potatoes", 7);
        settings.setOn(FarmerSettings.REPLANT, false);
        assertEquals(1, settings.count(FarmerSettings.SKIP));
        assertEquals(FarmerSettings.HARVEST, settings.modeOf("minecraft:potatoes"));
        assertFalse(settings.isOn(FarmerSettings.REPLANT));
        // With replanting off, keeping seeds has no say.
        assertEquals(FarmerSettings.SKIP, settings.summaryB());

        CompoundTag saved = new CompoundTag();
        allay.getJob(FarmerJob.class).save(saved);
        AbstractModAllay other = world.allay(world.at(2, 0, 0), world.at(-4, 0, 2), new ItemStack(Items.IRON_HOE));
        other.getJob(FarmerJob.class).load(saved);
        FarmerSettings loaded = other.getJob(FarmerJob.class).settings();
        assertEquals(FarmerSettings.SKIP, loaded.modeOf("minecraft:carrots"));
        assertEquals(FarmerSettings.HARVEST, loaded.modeOf("minecraft:wheat"));
        assertFalse(loaded.isOn(FarmerSettings.REPLANT));
        allay.discard();
        other.discard();
    }
}
