// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.model;

/** One face of a cube: four vertices. */
public record GeoQuad(GeoVertex[] vertices) {
}
