// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable;

public interface GeoBlockEntity {
}
