// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.state;

/** An item frame's render state; rotation counts eighth turns. */
public class ItemFrameRenderState extends EntityRenderState {
    public int rotation;
}
