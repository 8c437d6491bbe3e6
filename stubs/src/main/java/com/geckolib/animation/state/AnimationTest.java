// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation.state;

public class AnimationTest<T> {
}
