// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer;

public class GeoBlockRenderer<T, U> {
}
