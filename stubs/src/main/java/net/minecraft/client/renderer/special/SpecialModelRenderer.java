// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.special;

public interface SpecialModelRenderer<T> {
    public static class BakingContext {
    }
    public static interface Unbaked<T> {
    }
}
