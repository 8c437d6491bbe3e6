// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.animation;

/** The keyframes of one bone in an animation. */
public record BoneAnimation(String boneName) {
}
