// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.HashMap;
import java.util.Map;

/** One sampler for each set of sampling settings, made on first use. */
public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
        GpuSampler wanted = new GpuSampler(u, v, min, mag, mipmaps);
        return samplers.computeIfAbsent(wanted, s -> s);
    }
}
