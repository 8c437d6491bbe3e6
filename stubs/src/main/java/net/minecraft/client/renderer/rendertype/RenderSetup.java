// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
    public static class RenderSetupBuilder {
    }
}
