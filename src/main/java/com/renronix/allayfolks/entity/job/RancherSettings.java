package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The Rancher's owner settings: a herd size per livestock species and whether to cull.
 *
 * <p>Each positive count is the herd size kept of that species (2 to 64; an unset species uses
 * the {@linkplain com.renronix.allayfolks.Config#rancherHerdSize() configured default}), and 0
 * leaves the species alone.</p>
 */
public final class RancherSettings extends JobSettings {

    /** 0 leaves a species be. */
    public static final int LEAVE_ALONE = 0;

    /** The smallest herd size that can be kept. */
    public static final int SMALLEST = 2;

    /** The largest herd size that can be kept. */
    public static final int MOST = 64;

    public static final Toggle CULL = new Toggle("cull", Items.IRON_SWORD, true);

    /**
     * One shared empty array, because the Rancher has no modes.
     */
    private static final String[] MODES = new String[0];

    @Override public String id() { return "rancher"; }
    // No modes; each species takes a count instead.
    @Override public String[] modes() { return MODES; }
    @Override public boolean counted() { return true; }
    @Override public int defaultValue() { return Config.rancherHerdSize(); }
    @Override public int offValue() { return LEAVE_ALONE; }
    /**
     * Zero or less means leave alone. Anything else is clamped to 2..64, so 1 becomes 2 and 100
     * becomes 64.
     */
    @Override protected int valid(int value) { return value <= 0 ? LEAVE_ALONE : Math.max(SMALLEST, Math.min(MOST, value)); }
    @Override public List<Toggle> toggles() { return List.of(CULL); }

    /**
     * Changed species that aren't left alone, doubled, with the low bit set when culling is off.
     */
    @Override
    public int summaryB() {
        // For example, 3 changed species with 1 left alone and culling off gives (3 - 1) * 2 + 1 =
        // 5.
        return (changed() - count(LEAVE_ALONE)) * 2 + (isOn(CULL) ? 0 : 1);
    }

    @Override protected boolean summaryBCounts() { return true; }

    @Override
    public Component summary(int changed, int b) {
        // Decodes summaryB: the low bit clear means culling is on. A value of 5 gives no cull and
        // 2 species.
        boolean cull = b % 2 == 0;
        int species = b / 2;
        // With culling on, the plain summary is used, with no warning.
        if (cull) return super.summary(changed, species);
        String key = "screen.allayfolks.job_settings.rancher.summary_no_cull";
        // While nothing is herded at all, the warning is the whole sentence.
        return changed == 0 && species == 0
            ? Component.translatable(key)
            : Component.translatable(key + "_with", super.summary(changed, species));
    }

    /** The entity type's registry id, used as the settings key. */
    public static String keyOf(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
    }

    @Override protected String keyOfEntity(Entity entity) {
        // Returns null for anything that isn't livestock.
        return LivestockDetection.isLivestock(entity) ? keyOf(entity.getType()) : null;
    }

    /** The herd size set for a species. */
    int herdOf(EntityType<?> type) { return modeOf(keyOf(type)); }

    /** The known livestock species for the screen, each with its spawn egg (or a lead) as icon. */
    @Override
    protected List<Entry> rows() {
        List<Entry> kept = new ArrayList<>();
        // Use the server's overworld only while on the server thread; otherwise pass null.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The overworld is only read from the server thread. Off that thread, including on a
        // client, null is passed.
        boolean onServer = server != null && server.isSameThread();
        ServerLevel overworld = onServer ? server.overworld() : null;
        for (EntityType<?> type : LivestockDetection.kinds(overworld)) {
            // Species without a spawn egg fall back to a lead as their icon.
            Item icon = SpawnEggItem.byId(type).map(Holder::value).orElse(null);
            kept.add(new Entry(keyOf(type), BuiltInRegistries.ENTITY_TYPE.getKey(type),
                BuiltInRegistries.ITEM.getKey(icon != null ? icon : Items.LEAD),
                type.getDescriptionId(), herdOf(type)));
        }
        return kept;
    }
}
