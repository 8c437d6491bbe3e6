// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
