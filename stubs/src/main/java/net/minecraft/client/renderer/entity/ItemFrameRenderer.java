// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.world.entity.decoration.ItemFrame;

/** Draws an item frame and the item in it. */
public class ItemFrameRenderer<T extends ItemFrame> extends EntityRenderer<T, ItemFrameRenderState> {
    public ItemFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ItemFrameRenderState createRenderState() {
        return new ItemFrameRenderState();
    }
}
