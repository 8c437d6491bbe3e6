// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.state;

/** A humanoid's render state. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public boolean isCrouching;
}
