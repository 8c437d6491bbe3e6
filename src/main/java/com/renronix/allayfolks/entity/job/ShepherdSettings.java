package com.renronix.allayfolks.entity.job;

import net.minecraft.world.entity.EntityTypes;

/**
 * The shepherd's settings: one row per wool colour and one per other shearable kind.
 * SKIP on a colour leaves sheep of that colour alone; SKIP on a kind leaves that kind alone.
 */
public final class ShepherdSettings extends JobSettings {

    /**
     * These are indices into MODES.
     */
    public static final int SHEAR = 0, SKIP = 1;

    private static final String[] MODES = {"shear", "skip"};

    @Override
    public String id() {
        return "shepherd";
    }

    @Override
    public String[] modes() {
        return MODES;
    }

    /** Wool colour for a sheep, or the entity type's registry id for everything else. */
    public static String keyOf(final net.minecraft.world.entity.Entity entity) {
        // Only the exact sheep type is keyed by colour. Other kinds use namespaced registry ids,
        // which contain a colon, so the two key sets cannot collide.
        if (entity.getType() == EntityTypes.SHEEP
                && entity instanceof net.minecraft.world.entity.animal.sheep.Sheep sheep) {
            return sheep.getColor().getName();
        }
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(entity.getType())
                .toString();
    }

    @Override
    protected String keyOfEntity(final net.minecraft.world.entity.Entity entity) {
        // Non-shearable entities get no key.
        return ShearDetection.isShearableKind(entity) ? keyOf(entity) : null;
    }

    boolean skips(final net.minecraft.world.entity.Entity entity) {
        return modeOf(keyOf(entity)) == SKIP;
    }

    @Override
    protected java.util.List<Entry> rows() {
        final java.util.List<Entry> rows = new java.util.ArrayList<>();
        // One row per dye colour, keyed by the colour name so it matches keyOf.
        for (final net.minecraft.world.item.DyeColor color : net.minecraft.world.item.DyeColor.values()) {
            rows.add(blockRow(color.getName(),
                    net.minecraft.world.level.block.Blocks.WOOL.pick(color)));
        }
        final net.minecraft.server.MinecraftServer server =
                net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        for (final net.minecraft.world.entity.EntityType<?> type : ShearDetection.kinds(
                server != null && server.isSameThread() ? server.overworld() : null)) {
            final String key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type)
                    .toString();
            // The spawn egg as the icon, or shears when there is none.
            final net.minecraft.world.item.Item egg = net.minecraft.world.item.SpawnEggItem
                    .byId(type)
                    .map(net.minecraft.core.Holder::value)
                    .orElse(null);
            rows.add(new Entry(
                    key,
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type),
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(
                            egg != null ? egg : net.minecraft.world.item.Items.SHEARS),
                    type.getDescriptionId(),
                    modeOf(key)));
        }
        return rows;
    }
}
