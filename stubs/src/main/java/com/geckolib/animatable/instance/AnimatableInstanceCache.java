// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
