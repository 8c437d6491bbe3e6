// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        LINES,
        TRIANGLE_STRIP,
        QUADS
    }
}
