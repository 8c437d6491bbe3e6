// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE, STOP
}
