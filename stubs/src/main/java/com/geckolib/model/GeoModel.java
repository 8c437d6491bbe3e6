// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.model;

public class GeoModel<T> {
}
