package com.renronix.allayfolks.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * Reads a home block's lid animation so that the block's light can follow how far its lid is open.
 * <p>
 * The lid's rotation keys are read from the model's animation file, keyed by animation name.
 */
final class AllayHomeLid {
    /** Lid angle, in degrees, at which the light is full. */
    private static final float WIDE_OPEN = 100.0F;

    /**
     * The third argument picks which rotation component each key is read from (0 for CHEST, 1 for
     * DOOR). The fourth is the light at WIDE_OPEN or more.
     */
    static final AllayHomeLid CHEST = new AllayHomeLid("allay_chest", "lid", 0, 14);
    static final AllayHomeLid DOOR = new AllayHomeLid("allay_door", "leaf", 1, 13);
    // Both lantern models play the clips named animation.allay_lantern.<name>.
    static final AllayHomeLid LANTERN_HANGING = new AllayHomeLid("allay_lantern_hanging", "allay_lantern", "door", 1, 15);
    static final AllayHomeLid LANTERN_FLOOR = new AllayHomeLid("allay_lantern_floor", "allay_lantern", "door", 1, 15);

    private final String file;
    private final String prefix;
    private final String bone;
    private final int axis;
    private final int fullLight;
    /**
     * Filled once on first use. After a failed read it stays an empty, non-null map, so the error
     * is logged only once.
     */
    private @Nullable Map<String, Curve> curves;

    private AllayHomeLid(final String model, final String bone, final int axis, final int fullLight) {
        this(model, model, bone, axis, fullLight);
    }

    private AllayHomeLid(final String model, final String clips, final String bone, final int axis, final int fullLight) {
        this.file = "/assets/allayfolks/animations/block/" + model + ".animation.json";
        this.prefix = "animation." + clips + ".";
        this.bone = bone;
        this.axis = axis;
        this.fullLight = fullLight;
    }

    /**
     * The lid's angle, in degrees, at the given number of seconds into an animation, or null if the
     * animation is unknown, has no keys, or has finished without holding its last frame.
     */
    @Nullable Float angle(final String animation, final float seconds) {
        final Curve curve = curves().get(animation);
        if (curve == null || curve.keys.isEmpty()) return null;
        float when = seconds;
        if (when > curve.length) {
            if (!curve.loops) {
                // A finished one-shot only still has an angle if it holds its last frame.
                if (!curve.holds) return null;
            } else {
                // Looping time wraps. For example, 5.0 s into a 2.0 s loop reads the curve at 1.0
                // s. A time exactly at length is not wrapped.
                when %= curve.length;
            }
        }
        final var before = curve.keys.floorEntry(when);
        final var after = curve.keys.ceilingEntry(when);
        // Before the first key the first key's angle holds. Past the last key, including a held
        // finished animation, the last angle holds.
        if (before == null) return after.getValue();
        if (after == null || after.getKey().equals(before.getKey())) return before.getValue();
        // Example: keys 0 s → 0° and 1 s → 90°, read at 0.25 s, give t = 0.25 and 22.5°.
        final float t = (when - before.getKey()) / (after.getKey() - before.getKey());
        return Mth.lerp(t, before.getValue(), after.getValue());
    }

    // Light level out of 10 by lid angle in degrees, interpolated between these points.
    private static final float[][] LIGHT_CURVE = {
            { 0.50F, 1.0F }, { 3.00F, 4.0F }, { 10.00F, 6.0F }, { 25.00F, 7.0F },
            { WIDE_OPEN, 10.0F },
    };

    /** The light level for a lid angle, scaled to this home's full light. */
    int light(final float sweep) {
        // Below half a degree the lid counts as shut and gives no light.
        if (sweep < LIGHT_CURVE[0][0]) return 0;
        final float gain = fullLight / 10.0F;
        for (int i = 1; i < LIGHT_CURVE.length; i++) {
            final float[] from = LIGHT_CURVE[i - 1];
            final float[] to = LIGHT_CURVE[i];
            if (sweep <= to[0]) {
                final float t = (sweep - from[0]) / (to[0] - from[0]);
                // Any open lid gives at least light 1. Example for CHEST (gain 1.4): a 50° sweep
                // lies between 25°→7 and 100°→10, so t = 1/3 and the curve gives 8. That scales to
                // 11.2, which rounds to 11.
                return Math.max(1, Math.round(gain * Mth.lerp(t, from[1], to[1])));
            }
        }
        // Past WIDE_OPEN the light stays at this home's full value.
        return fullLight;
    }

    /** The light level for an animation at the given number of seconds; 0 when it has no angle. */
    int lightAt(final String animation, final float seconds) {
        final Float sweep = angle(animation, seconds);
        return sweep == null ? 0 : light(sweep);
    }

    private Map<String, Curve> curves() {
        return this.curves != null ? this.curves : (this.curves = load());
    }

    private Map<String, Curve> load() {
        final Map<String, Curve> loaded = new HashMap<>();
        try (final InputStream in = AllayHomeLid.class.getResourceAsStream(this.file)) {
            if (in == null) {
                LogUtils.getLogger().error(
                        "Allay homes: {} not found - its light won't follow its lid", this.file);
                return loaded;
            }
            final var animations = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations");
            for (final var entry : animations.entrySet()) {
                final var animation = entry.getValue().getAsJsonObject();
                final TreeMap<Float, Float> keys = new TreeMap<>();
                final var bones = animation.getAsJsonObject("bones");
                if (bones != null && bones.has(this.bone) && bones.getAsJsonObject(this.bone).has("rotation")) {
                    final JsonElement rotation = bones.getAsJsonObject(this.bone).get("rotation");
                    if (rotation.isJsonObject()) {
                        for (final var key : rotation.getAsJsonObject().entrySet()) {
                            // Keys are the JSON property names, read as seconds. The absolute
                            // value makes a lid swung either way give the same light.
                            keys.put(Float.parseFloat(key.getKey()), Math.abs(this.along(key.getValue())));
                        }
                    } else {
                        // A constant rotation: a single key at time zero.
                        keys.put(0.0F, Math.abs(this.along(rotation)));
                    }
                }
                final var loop = animation.get("loop");
                // Only a boolean true loops. The string "hold_on_last_frame" sets holds instead.
                final boolean loops = loop != null && loop.isJsonPrimitive()
                        && loop.getAsJsonPrimitive().isBoolean() && loop.getAsBoolean();
                // A hold keeps its last frame once the animation has ended.
                final boolean holds = loop != null && loop.isJsonPrimitive()
                        && "hold_on_last_frame".equals(loop.getAsString());
                // Without an explicit length, the animation ends at its last key.
                final float length = animation.has("animation_length")
                        ? animation.get("animation_length").getAsFloat()
                        : (keys.isEmpty() ? 0.0F : keys.lastKey());
                // Strips "animation.<model>." so callers look animations up by their short name.
                final String name = entry.getKey().startsWith(this.prefix)
                        ? entry.getKey().substring(this.prefix.length())
                        : entry.getKey();
                loaded.put(name, new Curve(keys, length, loops, holds));
            }
        } catch (final Exception ex) {
            LogUtils.getLogger().error(
                    "Allay homes: couldn't read {} - its light won't follow its lid", this.file, ex);
        }
        return loaded;
    }

    private float along(JsonElement key) {
        if (key.isJsonObject()) {
            final var frame = key.getAsJsonObject();
            // A keyframe object gives "post" (the value after the key) before "pre".
            key = frame.has("post") ? frame.get("post") : frame.get("pre");
        }
        return key.getAsJsonArray().get(this.axis).getAsFloat();
    }

    private record Curve(TreeMap<Float, Float> keys, float length, boolean loops, boolean holds) {
    }
}
