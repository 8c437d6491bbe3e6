// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** An item stack as resolved for drawing in one display context. */
public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public boolean isEmpty() {
        return this.stack.isEmpty();
    }

    public void clear() {
        this.stack = ItemStack.EMPTY;
        this.displayContext = ItemDisplayContext.NONE;
    }

    /** Submits the item's model (drawing does nothing here). */
    public void submit(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight, int packedOverlay,
                       int outlineColor) {
    }
}
