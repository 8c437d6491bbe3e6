package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.AbstractModAllay;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side dynamic light cast by allays that hold a light source.
 *
 * Each tick the lit allays are collected as light sources, and the chunk sections around
 * any allay that moved or changed brightness are re-meshed. Steps aside entirely when
 * LambDynamicLights is loaded.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayDynamicLights {

    /** The distance at which a full-strength (15) light fades to nothing. */
    static final double MAX_RADIUS = 7.75;

    /**
     * An allay must move more than this on some axis before its light is re-baked, so hovering
     * jitter does not re-mesh sections every tick.
     */
    private static final double MOVE_THRESHOLD = 0.1;

    private AllayDynamicLights() {}

    private record Source(double x, double y, double z, int luminance) {}

    private static final class Tracked {
        double x;
        double y;
        double z;
        /** The luminance last baked, or -1 when this allay has none in the world yet. */
        int luminance;
        /** Ticks left in the current flicker dip. */
        int dip;
        /** The sections its light was last baked into. */
        LongSet sections = LongSet.of();
    }

    /** At most this many of the nearest allays may flicker at once. */
    static final int FLICKER_MOST = 4;

    /** Distance from the camera within which held lights may flicker. */
    static final double FLICKER_RANGE = 24.0;

    /** Where the lit allays stand this tick, computed in onClientTick. */
    private static volatile Source[] sources = new Source[0];

    private static final boolean LAMBDYNLIGHTS =
            ModList.get().isLoaded("lambdynlights");

    private static final Int2ObjectMap<Tracked> tracked = new Int2ObjectOpenHashMap<>();

    private static ClientLevel trackedLevel;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        // Reset runs before the early return so a world change or disconnect never leaves the old
        // world's sources or sections behind. With LambDynamicLights loaded, sources stays empty
        // and isActive stays false.
        if (level != trackedLevel) {
            tracked.clear();
            sources = new Source[0];
            trackedLevel = level;
        }
        if (level == null || LAMBDYNLIGHTS) return;

        List<Source> lit = new ArrayList<>();
        Int2ObjectMap<Tracked> stillLit = new Int2ObjectOpenHashMap<>();
        IntSet flickering = flickering(mc, level);

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof AbstractModAllay allay) || allay.isRemoved()) continue;

            int luminance = allay.heldLightLevel();
            if (luminance <= 0) continue;

            // A flickering light now and then dips by one level for a few ticks.
            if (luminance > 1 && flickering.contains(allay.getId())) {
                // While a dip lasts, each tick takes one from the counter and lowers the light by
                // one. A new dip lasts its first tick plus 2 to 4 more. An allay with no entry yet
                // dips for that single tick only.
                Tracked was = tracked.get(allay.getId());
                if (was != null && was.dip > 0) {
                    was.dip--;
                    luminance--;
                } else if (level.getRandom().nextInt(12) == 0) {
                    if (was != null) was.dip = 2 + level.getRandom().nextInt(3);
                    luminance--;
                }
            }

            double cx = allay.getX();
            // The light is centred halfway up the bounding box, not at the feet.
            double cy = allay.getY() + allay.getBbHeight() * 0.5;
            double cz = allay.getZ();
            lit.add(new Source(cx, cy, cz, luminance));

            // Removing, not getting, means whatever is left in tracked after the loop is exactly
            // the allays no longer lit.
            Tracked entry = tracked.remove(allay.getId());
            if (entry == null) {
                entry = new Tracked();
                // -1 never equals a positive luminance, so a new entry is always baked.
                entry.luminance = -1;
            }
            // Re-bake when the allay has moved, changed brightness, or is lit for the first time.
            if (entry.luminance != luminance
                    || Math.abs(cx - entry.x) > MOVE_THRESHOLD
                    || Math.abs(cy - entry.y) > MOVE_THRESHOLD
                    || Math.abs(cz - entry.z) > MOVE_THRESHOLD) {
                LongSet sections = sectionsAround(cx, cy, cz, luminance);
                // The old sections are re-meshed too so the light vanishes where the allay was. A
                // new entry starts with an empty set.
                markDirty(mc, entry.sections);
                markDirty(mc, sections);
                entry.x = cx;
                entry.y = cy;
                entry.z = cz;
                entry.luminance = luminance;
                entry.sections = sections;
            }
            stillLit.put(allay.getId(), entry);
        }

        // Whatever was tracked and is not lit this tick has died, despawned, left the hand
        // or unloaded: its light must drop.
        for (Tracked gone : tracked.values()) markDirty(mc, gone.sections);

        tracked.clear();
        tracked.putAll(stillLit);
        // A fresh array is published whole and never changed afterwards, so readers of the
        // volatile field see one complete tick.
        sources = lit.toArray(new Source[0]);
    }

    /**
     * The ids of the {@link #FLICKER_MOST} nearest allays inside {@link #FLICKER_RANGE}
     * whose held light flickers.
     */
    private static IntSet flickering(Minecraft mc, ClientLevel level) {
        IntSet ids = new IntOpenHashSet();
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        double range = FLICKER_RANGE * FLICKER_RANGE;

        List<AbstractModAllay> near = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof AbstractModAllay allay
                    && !allay.isRemoved()
                    && allay.distanceToSqr(eye) <= range
                    && allay.heldLightLevel() > 1
                    && allay.heldLightFlickers()) {
                near.add(allay);
            }
        }
        // Nearest first, so the cap keeps the closest allays.
        near.sort(Comparator.comparingDouble(allay -> allay.distanceToSqr(eye)));

        for (int i = 0, n = Math.min(FLICKER_MOST, near.size()); i < n; i++) {
            ids.add(near.get(i).getId());
        }
        return ids;
    }

    /**
     * The dynamic light at a position: the strongest linear falloff of any nearby allay.
     */
    public static double lightAt(BlockPos pos) {
        // One read of the volatile field, so the whole loop uses the same tick's sources.
        Source[] current = sources;
        double best = 0.0;
        for (Source source : current) {
            double dx = pos.getX() + 0.5 - source.x;
            double dy = pos.getY() + 0.5 - source.y;
            double dz = pos.getZ() + 0.5 - source.z;
            double distance2 = dx * dx + dy * dy + dz * dz;
            if (distance2 <= MAX_RADIUS * MAX_RADIUS) {
                // The falloff is 15/7.75 per block for every luminance: at 3.875 blocks, 15 gives
                // 7.5 and 10 gives 2.5.
                best = Math.max(best, source.luminance - Math.sqrt(distance2) / MAX_RADIUS * 15.0);
            }
        }
        return Mth.clamp(best, 0.0, 15.0);
    }

    /** Whether any allay light is present this tick. */
    public static boolean isActive() {
        return sources.length > 0;
    }

    /**
     * Raises the block-light part of a packed light value where the dynamic light is brighter,
     * leaving the sky-light part untouched.
     */
    public static int withDynamicLight(int packedLight, BlockPos pos) {
        double light = lightAt(pos);
        if (light <= LightCoordsUtil.block(packedLight)) return packedLight;
        // The sky bits above the low 20 are kept, and the low 20 get the light times 16: 7.5
        // becomes 120.
        return (packedLight & ~0xFFFFF) | ((int) (light * 16.0) & 0xFFFFF);
    }

    /** The sections a light of this strength can reach. */
    private static LongSet sectionsAround(double x, double y, double z, int luminance) {
        // The reach matches where lightAt reaches zero: luminance 15 reaches 7.75 blocks,
        // luminance 8 about 4.13.
        double reach = MAX_RADIUS * luminance / 15.0;
        LongSet sections = new LongOpenHashSet();
        int minX = SectionPos.blockToSectionCoord(Mth.floor(x - reach));
        int maxX = SectionPos.blockToSectionCoord(Mth.floor(x + reach));
        int minY = SectionPos.blockToSectionCoord(Mth.floor(y - reach));
        int maxY = SectionPos.blockToSectionCoord(Mth.floor(y + reach));
        int minZ = SectionPos.blockToSectionCoord(Mth.floor(z - reach));
        int maxZ = SectionPos.blockToSectionCoord(Mth.floor(z + reach));
        for (int sx = minX; sx <= maxX; sx++) {
            for (int sy = minY; sy <= maxY; sy++) {
                for (int sz = minZ; sz <= maxZ; sz++) {
                    sections.add(SectionPos.asLong(sx, sy, sz));
                }
            }
        }
        return sections;
    }

    private static void markDirty(Minecraft mc, LongSet sections) {
        // Only called after the tick has found mc.level non-null. Neighbours are dirtied too,
        // covering light that crosses a section edge.
        sections.forEach(section -> mc.level.setSectionDirtyWithNeighbors(
                SectionPos.x(section), SectionPos.y(section), SectionPos.z(section)));
    }
}
