// Stand-in for Minecraft (renderpearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.pipeline;

public class ColorTargetState {
}
