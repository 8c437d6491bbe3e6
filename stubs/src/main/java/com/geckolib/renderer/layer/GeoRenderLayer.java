// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.layer;

public class GeoRenderLayer<T, U, V> {
}
