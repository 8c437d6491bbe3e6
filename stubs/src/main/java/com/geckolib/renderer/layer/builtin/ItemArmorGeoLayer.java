// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.layer.builtin;

public class ItemArmorGeoLayer<T, U, V> {
}
