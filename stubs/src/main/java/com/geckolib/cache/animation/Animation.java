// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.animation;

import com.geckolib.animation.object.LoopType;

/** A baked animation: its name, length in seconds, how its file says it loops, and the bones it moves. */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {
}
