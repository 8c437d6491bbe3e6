// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.model;

import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.google.common.base.Suppliers;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** A loaded model: its top-level bones, and every bone by name. */
public class BakedGeoModel {
    /** The stand-in for a model whose file could not be read. */
    public static final BakedGeoModel MISSINGNO = new BakedGeoModel(List.of());

    private final List<GeoBone> topLevelBones;
    private final Supplier<Map<String, GeoBone>> boneLookup;

    public BakedGeoModel(List<GeoBone> topLevelBones) {
        this.topLevelBones = List.copyOf(topLevelBones);
        this.boneLookup = Suppliers.memoize(() -> {
            Map<String, GeoBone> byName = new LinkedHashMap<>();
            for (GeoBone bone : this.topLevelBones) {
                collect(bone, byName);
            }
            return byName;
        });
    }

    private static void collect(GeoBone bone, Map<String, GeoBone> byName) {
        byName.put(bone.name(), bone);
        for (GeoBone child : bone.children()) {
            collect(child, byName);
        }
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    public Supplier<Map<String, GeoBone>> boneLookup() {
        return boneLookup;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(this.boneLookup.get().get(name));
    }

    public boolean isMissingno() {
        return this == MISSINGNO;
    }

    /** Draws every bone (drawing does nothing here). */
    public <R extends GeoRenderState> void render(RenderPassInfo<R> renderPassInfo, VertexConsumer buffer,
                                                  int packedLight, int packedOverlay, int colour) {
    }
}
