// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation.object;

public enum LoopType {
    PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP
}
