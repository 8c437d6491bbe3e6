// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation;

public class RawAnimation {
}
