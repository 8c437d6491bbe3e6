/*
 * Loads each theme's drip points once from a bundled JSON resource and caches them in a static
 * map. It also turns one chosen model-pixel point into a world position for the block state's face
 * and facing. The lantern picks a point from points, places it with world, and spawns the particle
 * that particle returns for the theme.
 */
package com.renronix.allayfolks.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.registry.ModParticles;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

/**
 * A theme's drip points on the Allay Lantern, read from
 * {@code /assets/allayfolks/lantern/drips.json} in model pixels, and where
 * they fall in the world.
 */
final class AllayLanternDrips {

    /** Foot offsets in model pixels, by attach face. */
    private static final double FOOT_CEILING = 2.2;
    private static final double FOOT_WALL = 2.0;

    /**
     * Null until the first points call loads it; a missing or unreadable resource still stores a
     * map (possibly empty), so loading is not retried.
     */
    private static Map<String, List<Vec3>> points;

    private AllayLanternDrips() {
    }

    static List<Vec3> points(String theme) {
        if (points == null) points = load();
        // An unknown theme gets an empty list, which the caller takes as nothing to drip.
        return points.getOrDefault(theme, List.of());
    }

    private static Map<String, List<Vec3>> load() {
        Map<String, List<Vec3>> out = new HashMap<>();
        try (InputStream in = AllayLanternDrips.class
                .getResourceAsStream("/assets/allayfolks/lantern/drips.json")) {
            // A missing resource gives an empty map rather than an error.
            if (in == null) return out;
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> look : json.entrySet()) {
                List<Vec3> list = new ArrayList<>();
                // Each theme maps to an array of [x, y, z] pixel triples; a malformed entry
                // throws, and the catch below keeps only the themes stored before it.
                for (JsonElement p : look.getValue().getAsJsonArray()) {
                    JsonArray coords = p.getAsJsonArray();
                    list.add(new Vec3(coords.get(0).getAsDouble(),
                            coords.get(1).getAsDouble(), coords.get(2).getAsDouble()));
                }
                out.put(look.getKey(), list);
            }
        } catch (Exception e) {
            AllayFolks.LOGGER.warn("Couldn't read the Allay Lantern's drips", e);
        }
        return out;
    }

    /**
     * A model-space point in pixels to a world position: the foot offset under
     * it, turned by the facing about the block's middle.
     */
    static Vec3 world(Vec3 p, BlockState state, BlockPos pos) {
        double foot = switch (state.getValue(AllayLanternBlock.FACE)) {
            case FLOOR -> 0.0;
            case CEILING -> FOOT_CEILING;
            case WALL -> FOOT_WALL;
        };
        double x = p.x, z = p.z;
        double turn = switch (state.getValue(AllayLanternBlock.FACING)) {
            case NORTH -> 0.0;
            case SOUTH -> 180.0;
            case EAST -> 270.0;
            case WEST -> 90.0;
            default -> 0.0;
        };
        double r = Math.toRadians(turn);
        // For example, facing EAST turns by 270°, so the point x=4, z=0 gives wx ≈ 0 and wz = 4, a
        // quarter block towards +Z from the middle.
        double wx = x * Math.cos(r) + z * Math.sin(r);
        double wz = -x * Math.sin(r) + z * Math.cos(r);
        // Dividing by 16 turns pixels into blocks; x and z count from the block's centre, and y
        // from its bottom plus the foot offset.
        return new Vec3(pos.getX() + 0.5 + wx / 16.0,
                pos.getY() + (p.y + foot) / 16.0,
                pos.getZ() + 0.5 + wz / 16.0);
    }

    static ParticleOptions particle(String theme) {
        // Only "slime" gets the mod's slime drip; every other theme, null included, drips honey.
        return "slime".equals(theme) ? ModParticles.SLIME_DRIP.get() : ParticleTypes.DRIPPING_HONEY;
    }
}
