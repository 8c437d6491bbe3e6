// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation.state;

import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;

/** The animation a controller is on, how far into it, and how it loops. */
public record AnimationPoint(Animation animation, double animTime, LoopType loopType) {
}
