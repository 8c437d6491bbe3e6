// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d;

import java.nio.file.Path;

/** Platform helpers of the renderer. */
public class Blaze3D {
    /** Shows a folder or file in the system's file browser; there is no desktop here, so nothing opens. */
    public static void openPath(Path path) {
    }
}
