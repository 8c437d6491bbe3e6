// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.animation;

import java.util.Map;

/** The animations of one animation file, by name. */
public record BakedAnimations(Map<String, Animation> animations) {
}
