// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.model;

/** One corner of a quad, in model units, with its texture coordinates. */
public record GeoVertex(float posX, float posY, float posZ, float texU, float texV) {
}
