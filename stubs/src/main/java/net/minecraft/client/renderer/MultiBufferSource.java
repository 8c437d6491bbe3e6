// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource {
    }
}
