// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache;

import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** The loaded models and animations by resource id (the animation files are loaded at the client's start). */
public final class GeckoLibResources {
    private static final String ANIMATION_FOLDER = "geckolib/animations/";
    private static final String ANIMATION_SUFFIX = ".animation.json";
    private static final Resources<BakedAnimations> ANIMATIONS = new Resources<>(new HashMap<>());
    private static final Resources<BakedGeoModel> MODELS = new Resources<>(new HashMap<>());

    private GeckoLibResources() {
    }

    public static Resources<BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static Resources<BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    /**
     * Loads every assets/NS/geckolib/animations/**.animation.json the class loader sees into the
     * animation cache, by the id NS:PATH of its path below animations/ without .animation.json.
     */
    public static void loadAnimations(ClassLoader loader) throws IOException {
        for (URL url : Collections.list(loader.getResources("assets"))) {
            if (url.getProtocol().equals("file")) {
                Path root;
                try {
                    root = Path.of(url.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(ANIMATION_SUFFIX))::iterator) {
                        loadAnimationFile(root.relativize(p).toString().replace('\\', '/'), Files.readString(p));
                    }
                }
            } else if (url.getProtocol().equals("jar") && url.openConnection() instanceof JarURLConnection jar) {
                jar.setUseCaches(false);
                try (JarFile file = jar.getJarFile()) {
                    for (JarEntry e : Collections.list(file.entries())) {
                        if (e.getName().startsWith("assets/") && e.getName().endsWith(ANIMATION_SUFFIX)) {
                            try (InputStream in = file.getInputStream(e)) {
                                loadAnimationFile(e.getName().substring("assets/".length()),
                                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bakes one animation file, given by its path below assets/
     * ("ns/geckolib/animations/allay/basic.animation.json").
     */
    private static void loadAnimationFile(String path, String text) {
        int slash = path.indexOf('/');
        String rest = path.substring(slash + 1);
        if (slash < 0 || !rest.startsWith(ANIMATION_FOLDER)) {
            return;
        }
        String namespace = path.substring(0, slash);
        JsonObject json = new GeckoLibGsonLoader().deserializeGeckoLibAnimationFile(JsonParser.parseString(text),
                Identifier.fromNamespaceAndPath(namespace, rest));
        Map<String, Animation> animations = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animations").entrySet()) {
            JsonObject animation = entry.getValue().getAsJsonObject();
            double length = animation.has("animation_length") ? animation.get("animation_length").getAsDouble() : 0;
            JsonElement loop = animation.get("loop");
            LoopType loopType = loop == null ? LoopType.PLAY_ONCE
                    : "hold_on_last_frame".equals(loop.getAsString()) ? LoopType.HOLD_ON_LAST_FRAME
                    : loop.getAsBoolean() ? LoopType.LOOP : LoopType.PLAY_ONCE;
            JsonObject bones = animation.has("bones") ? animation.getAsJsonObject("bones") : new JsonObject();
            animations.put(entry.getKey(), new Animation(entry.getKey(), length, loopType,
                    bones.keySet().stream().map(BoneAnimation::new).toArray(BoneAnimation[]::new)));
        }
        String id = rest.substring(ANIMATION_FOLDER.length(), rest.length() - ANIMATION_SUFFIX.length());
        ANIMATIONS.cache().put(Identifier.fromNamespaceAndPath(namespace, id), new BakedAnimations(animations));
    }

    /** One kind of loaded resource, by id. */
    public record Resources<T>(Map<Identifier, T> cache) {
    }
}
