// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoBone;

import javax.annotation.Nullable;

/** A bone made of cubes. */
public class CuboidGeoBone extends GeoBone {
    public final GeoCube[] cubes;

    public CuboidGeoBone(@Nullable GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
                         float baseRotX, float baseRotY, float baseRotZ, GeoCube[] cubes) {
        super(parent, name, pivotX, pivotY, pivotZ, baseRotX, baseRotY, baseRotZ);
        this.cubes = cubes;
    }
}
