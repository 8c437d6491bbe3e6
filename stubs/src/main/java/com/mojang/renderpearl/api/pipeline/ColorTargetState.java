// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

/** What a pipeline writes to its colour target: the blend, the format and which channels (a 4-bit mask). */
public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {
    /** All four channels. */
    public static final int WRITE_ALL = 0b1111;

    /** Blended writes of every channel into an RGBA8 target. */
    public ColorTargetState(BlendFunction blend) {
        this(Optional.of(blend), GpuFormat.RGBA8_UNORM, WRITE_ALL);
    }
}
