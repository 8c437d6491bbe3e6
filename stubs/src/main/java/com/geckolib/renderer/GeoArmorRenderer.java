// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Draws worn armour with a GeckoLib model over a humanoid. */
public class GeoArmorRenderer<T, R extends HumanoidRenderState> {
}
