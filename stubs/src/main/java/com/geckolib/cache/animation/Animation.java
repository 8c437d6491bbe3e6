// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.animation;

/** A baked animation: its name, length in ticks and per-bone keyframes. */
public record Animation(String name, double length, BoneAnimation[] boneAnimations) {
}
