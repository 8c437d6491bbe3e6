// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer;

public class GeoArmorRenderer<T, U> {
}
