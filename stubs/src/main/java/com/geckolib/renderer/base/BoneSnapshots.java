// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.base;

public class BoneSnapshots {
}
