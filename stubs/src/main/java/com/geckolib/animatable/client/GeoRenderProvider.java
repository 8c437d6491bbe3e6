// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable.client;

public class GeoRenderProvider {
}
