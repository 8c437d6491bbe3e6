// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** How far a block's breaking has got, 0 to 9. */
    public record CrumblingOverlay(int progress) {
    }
}
