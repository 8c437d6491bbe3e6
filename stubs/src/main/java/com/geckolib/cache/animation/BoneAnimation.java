// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.animation;

public class BoneAnimation {
}
