// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

/** An item model drawn by code: it takes an argument from the stack, then submits its draws. */
public interface SpecialModelRenderer<T> {
    @Nullable
    T extractArgument(ItemStack stack);

    void submit(@Nullable T argument, PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight,
                int packedOverlay, boolean hasFoil, int outlineColor);

    /** Gives the corners the drawn model may reach, for the item's bounds. */
    void getExtents(Consumer<Vector3fc> output);

    /** What a renderer is baked with. */
    record BakingContext(EntityModelSet entityModelSet) {
    }

    /** A renderer as read from an item model file, before baking. */
    interface Unbaked<T> {
        @Nullable
        SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }
}
