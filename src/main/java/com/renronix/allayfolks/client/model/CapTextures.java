package com.renronix.allayfolks.client.model;

import com.mojang.blaze3d.platform.NativeImage;
import com.renronix.allayfolks.AllayFolks;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

/**
 * Recolours the mushroom allay's cap to a dye colour, building one dynamic texture per dye
 * from the base skin and caching it.
 */
public final class CapTextures {
    private static final Identifier SKIN = AllayFolks.id("textures/entity/allay/mushroom.png");
    /** Cap regions of the skin, each as {x, y, width, height}. */
    private static final int[][] CAP_AREAS = {
        {34, 27, 12,  2}, {34, 29, 12,  2}, {33, 35, 12, 2},
        {37,  0, 12,  2}, {14,  0, 12, 12}, {14, 12, 12, 12},
        {37, 21,  9,  2}, {37, 23,  9,  2}, {37, 25,  9, 2},
        {33, 37,  9,  2}, { 0, 22,  9,  9}, { 9, 24,  9, 9},
    };
    /** Reference luma (ITU-R 601 weights) that the cap pixels' brightness is scaled against. */
    private static final float REF_LUMA = 79.731f;

    private static final Map<DyeColor, Identifier> CACHE = new EnumMap<>(DyeColor.class);

    private CapTextures() { }

    /**
     * The dyed cap texture for {@code dye}, built and registered on the first query and cached after.
     * Falls back to the base skin if the texture can't be built.
     */
    public static Identifier get(DyeColor dye) {
        return CACHE.computeIfAbsent(dye, CapTextures::build);
    }

    /**
     * Releases every cached texture and forgets them, so the next {@link #get} rebuilds them.
     */
    public static void clear() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        CACHE.values().forEach(textures::release);
        CACHE.clear();
    }

    /**
     * Builds one dye's texture from the base skin: every opaque, reddish pixel in the cap regions
     * is replaced by the dye colour scaled by the pixel's relative luma, keeping its alpha.
     */
    private static Identifier build(DyeColor dye) {
        Minecraft mc = Minecraft.getInstance();
        // One id per dye name, so each dye registers its own texture.
        Identifier id = AllayFolks.id("dynamic/mushroom_cap_" + dye.getName());
        try (InputStream in = mc.getResourceManager().open(SKIN)) {
            NativeImage image = NativeImage.read(in);
            int target = dye.getTextureDiffuseColor();
            float tr = (target >> 16) & 0xFF;
            float tg = (target >> 8) & 0xFF;
            float tb = target & 0xFF;
            for (int[] area : CAP_AREAS)
                for (int x = area[0]; x < area[0] + area[2]; x++)
                    for (int y = area[1]; y < area[1] + area[3]; y++) {
                        int abgr = image.getPixel(x, y);
                        int r = (abgr >> 16) & 0xFF;
                        int g = (abgr >> 8) & 0xFF;
                        int b = abgr & 0xFF;
                        // Transparent pixels are skipped, as are any whose top colour byte fails
                        // to exceed both others by at least 30, so only strongly reddish cap
                        // pixels are recoloured and other markings keep their colour.
                        if (abgr >>> 24 == 0 || r - g < 30 || r - b < 30) continue;
                        // the pixel's luminance relative to the reference, so shading carries over to the dye colour
                        float k = (0.299f * r + 0.587f * g + 0.114f * b) / REF_LUMA;
                        // The scale can exceed 1 for pixels brighter than the reference, so each
                        // channel is clamped: a luma of 159.46 gives a scale of 2, and a dye
                        // channel of 200 becomes 400 and then 255.
                        int nr = Math.min(255, Math.round(tr * k));
                        int ng = Math.min(255, Math.round(tg * k));
                        int nb = Math.min(255, Math.round(tb * k));
                        // The top byte, alpha, is kept and the low three bytes are replaced.
                        image.setPixel(x, y, abgr & ~0xFFFFFF | nr << 16 | ng << 8 | nb);
                    }
            mc.getTextureManager().register(id, new DynamicTexture(id::toString, image));
            return id;
        } catch (Exception e) {
            AllayFolks.LOGGER.warn("Couldn't recolour the mushroom allay's cap", e);
            // The fallback is cached like a built texture, so a failed dye is not retried until
            // clear().
            return SKIN;
        }
    }
}
