// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.base;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/** The per-frame snapshots of a model's bones, by bone name. */
public class BoneSnapshots {
    private final Map<String, BoneSnapshot> snapshots = new HashMap<>();

    public BoneSnapshots(Map<String, BoneSnapshot> snapshots) {
        this.snapshots.putAll(snapshots);
    }

    /**
     * Gives null when the bone's name has no snapshot, while the String overload wraps a miss in
     * an Optional.
     */
    public BoneSnapshot get(GeoBone bone) {
        return this.snapshots.get(bone.name());
    }

    public Optional<BoneSnapshot> get(String boneName) {
        return Optional.ofNullable(this.snapshots.get(boneName));
    }

    public void ifPresent(String boneName, Consumer<BoneSnapshot> consumer) {
        BoneSnapshot snapshot = this.snapshots.get(boneName);
        if (snapshot != null) {
            consumer.accept(snapshot);
        }
    }
}
