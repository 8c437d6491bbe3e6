/*
 * Loads each species' petting data from JSON on the classpath, on the first call to story, anim or
 * all. The synchronized load reads one file per Kind, named by its id, and turns it into one Story
 * plus its named animations. It publishes both maps only when every file has been tried. All
 * species share one animation map keyed by name alone, so a name repeated in a later file replaces
 * the earlier entry. kindOf maps a live entity to the Kind whose data applies.
 */
package com.renronix.allayfolks.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Petting stories per species, loaded from assets/allayfolks/petting/
 * {cat,wolf,fox,rabbit,sheep,pig}.json: each file carries the place and
 * lineup, every animation's keyframe tables plus events, and the finishing lines.
 */
public final class PetStories {

    private PetStories() {}

    public enum Kind {
        CAT, WOLF, FOX, RABBIT, SHEEP, PIG;

        /** The lowercased enum name - doubles as the petting file name. */
        public String id() {
            // Locale.ROOT keeps the lowercasing independent of the default locale, so the resource
            // path never changes with the system language.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The species a mob belongs to, or null for anything with no story. */
    public static @Nullable Kind kindOf(Entity mob) {
        // Checks run in this order and the first match wins.
        if (mob instanceof Cat) return Kind.CAT;
        if (mob instanceof Wolf) return Kind.WOLF;
        if (mob instanceof Fox) return Kind.FOX;
        if (mob instanceof Rabbit) return Kind.RABBIT;
        if (mob instanceof Sheep) return Kind.SHEEP;
        if (mob instanceof Pig) return Kind.PIG;
        return null;
    }

    /** A parsed animation: per-part keyframe tables plus events. */
    public static final class Anim {
        public final String name;
        public final Kind kind;
        public final float length;
        public final int fps;
        /** part -> [frame][channel] keyframe table. */
        public final Map<String, float[][]> parts;
        public final float[][] root;
        /** [frame][channel] coat keyframes, or null when absent. */
        public final float @Nullable [][] coat;
        /** {time, kind, x, y, z} particle events. */
        public final List<Effect> effects;
        /** {time, soundId} events. */
        public final List<Sound> sounds;

        /**
         * The keys length, parts, root, effects and sounds are required, and a missing one throws.
         * Only coat may be absent. Anything thrown here reaches the catch in load.
         */
        Anim(String name, Kind kind, int fps, JsonObject json) {
            this.name = name;
            this.kind = kind;
            this.fps = fps;
            length = json.get("length").getAsFloat();
            Map<String, float[][]> parsed = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("parts").entrySet()) {
                parsed.put(entry.getKey(), rows(entry.getValue().getAsJsonArray()));
            }
            parts = Collections.unmodifiableMap(parsed);
            root = rows(json.getAsJsonArray("root"));
            // Callers of coat must handle null when the file has no coat table.
            coat = json.has("coat") ? rows(json.getAsJsonArray("coat")) : null;
            List<Effect> fx = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("effects")) {
                JsonArray a = element.getAsJsonArray();
                // Each effect entry is read as a five-element array [time, kind, x, y, z]. Each
                // sound entry below is read as [time, soundId].
                fx.add(new Effect(a.get(0).getAsFloat(), a.get(1).getAsString(),
                        new Vec3(a.get(2).getAsDouble(), a.get(3).getAsDouble(), a.get(4).getAsDouble())));
            }
            effects = List.copyOf(fx);
            List<Sound> soundList = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("sounds")) {
                JsonArray a = element.getAsJsonArray();
                soundList.add(new Sound(a.get(0).getAsFloat(), a.get(1).getAsString()));
            }
            sounds = List.copyOf(soundList);
        }

        public int ticks() {
            // Converts seconds to game ticks at 20 per second, rounded. For example, a length of
            // 1.37 becomes 27.4, which rounds to 27.
            return Math.round(length * 20);
        }

        /** Linearly interpolates a keyframe table at the given time into {@code out}. */
        public static float[] at(float[][] keyframes, float seconds, int fps, float[] out) {
            // Negative times clamp to frame 0. For example, at fps 20 and 0.33 s the frame is 6.6,
            // giving i 6, j 7 and t 0.6, so each channel is f0 + 0.6·(f1 − f0). Past the end, say
            // 1.0 s on a 10-row table, i and j both clamp to 9 and the last row is held.
            // out.length sets how many channels are written, so every row must have at least that
            // many. An empty table throws.
            float frame = Math.max(0f, seconds * fps);
            int i = Math.min((int) frame, keyframes.length - 1);
            int j = Math.min(i + 1, keyframes.length - 1);
            float t = Math.min(1f, frame - i);
            float[] f0 = keyframes[i];
            float[] f1 = keyframes[j];
            for (int k = 0; k < out.length; k++) out[k] = f0[k] + (f1[k] - f0[k]) * t;
            return out;
        }

        /**
         * Parses an array of number arrays into a jagged float table in which rows may differ in
         * length.
         */
        private static float[][] rows(JsonArray array) {
            float[][] out = new float[array.size()][];
            for (int i = 0; i < out.length; i++) {
                JsonArray row = array.get(i).getAsJsonArray();
                out[i] = new float[row.size()];
                for (int k = 0; k < out[i].length; k++) out[i][k] = row.get(k).getAsFloat();
            }
            return out;
        }
    }

    /** A particle event: time, kind, authored position. */
    public record Effect(float time, String kind, Vec3 at) {
    }

    /** A sound event: time, sound id. */
    public record Sound(float time, String id) {
    }

    /** A species' whole petting story: where it happens, who takes part, how it ends. */
    public static final class Story {
        public final Kind kind;
        /** Where the story happens. */
        public final Vec3 place;
        /** The lineup at the place. */
        public final String lineup;
        /** Finishing lines; {@link #rare} tells for each whether it is rare. */
        public final List<String> finishes;
        public final List<Boolean> rare;

        Story(Kind kind, Vec3 place, String lineup, List<String> finishes, List<Boolean> rare) {
            this.kind = kind;
            this.place = place;
            this.lineup = lineup;
            this.finishes = finishes;
            this.rare = rare;
        }
    }

    /**
     * A null value marks that loading has not happened yet. Each accessor reads these maps only
     * after the synchronized load returns, so the assignments are visible to it.
     */
    private static Map<Kind, Story> stories;
    private static Map<String, Anim> anims;

    /**
     * Runs its body once: after the first pass stories is non-null and later calls return at once.
     */
    private static synchronized void load() {
        if (stories != null) return;
        Map<Kind, Story> loadedStories = new EnumMap<>(Kind.class);
        Map<String, Anim> loadedAnims = new HashMap<>();
        for (Kind kind : Kind.values()) {
            // The leading slash resolves the path from the classpath root rather than from this
            // class's package.
            String resource = "/assets/allayfolks/petting/" + kind.id() + ".json";
            try (InputStream in = PetStories.class.getResourceAsStream(resource)) {
                if (in == null) {
                    LogUtils.getLogger().error("Allay petting: {} not found - no petting of {}",
                            resource, kind.id());
                    continue;
                }
                JsonObject json = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Every animation in this file uses the same frame rate.
                int fps = json.get("fps").getAsInt();
                JsonArray place = json.getAsJsonArray("place");
                List<String> finishes = new ArrayList<>();
                List<Boolean> rare = new ArrayList<>();
                // Each entry is a [text, rareFlag] pair, split across two lists that stay
                // index-aligned.
                for (JsonElement element : json.getAsJsonArray("finishes")) {
                    finishes.add(element.getAsJsonArray().get(0).getAsString());
                    rare.add(element.getAsJsonArray().get(1).getAsBoolean());
                }
                loadedStories.put(kind, new Story(kind, new Vec3(place.get(0).getAsDouble(),
                        place.get(1).getAsDouble(), place.get(2).getAsDouble()),
                        json.get("lineup").getAsString(), List.copyOf(finishes), List.copyOf(rare)));
                // The story is stored before its animations are parsed, so a failure here leaves
                // the story in place.
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animations").entrySet()) {
                    loadedAnims.put(entry.getKey(), new Anim(entry.getKey(), kind, fps,
                            entry.getValue().getAsJsonObject()));
                }
            } catch (Exception ex) {
                LogUtils.getLogger().error("Allay petting: {} unreadable", resource, ex);
            }
        }
        // anims is assigned before stories, so when stories becomes non-null both maps are in
        // place.
        anims = loadedAnims;
        stories = loadedStories;
    }

    public static @Nullable Story story(Kind kind) {
        load();
        // Returns null for a species whose file was missing or failed before its story was stored.
        return stories.get(kind);
    }

    /** An animation by name, or null when unknown. */
    public static @Nullable Anim anim(String name) {
        load();
        return anims.get(name);
    }

    public static List<Story> all() {
        load();
        // EnumMap iterates in Kind declaration order, so the list follows that order and leaves
        // out absent species.
        return List.copyOf(stories.values());
    }
}
