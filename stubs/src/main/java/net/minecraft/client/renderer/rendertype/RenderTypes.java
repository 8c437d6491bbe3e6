// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** The game's render types, each by name and texture. */
public final class RenderTypes {
    private RenderTypes() {
    }

    /**
     * Types made here carry no setup, so they bind no pipeline or textures, unlike Minecraft's own
     * render types, which each carry their drawing state.
     */
    private static RenderType quads(String name, Identifier texture) {
        return new RenderType(name, texture, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType entitySolid(Identifier texture) {
        return quads("entity_solid", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return quads("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return quads("entity_cutout_no_cull", texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return quads("entity_cutout_cull", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return quads("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(Identifier texture) {
        return quads("entity_translucent_cull", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return quads("eyes", texture);
    }

    public static RenderType text(Identifier texture) {
        return quads("text", texture);
    }

    public static RenderType textSeeThrough(Identifier texture) {
        return quads("text_see_through", texture);
    }

    public static RenderType solidMovingBlock() {
        return quads("solid_moving_block", null);
    }

    public static RenderType cutoutMovingBlock() {
        return quads("cutout_moving_block", null);
    }

    public static RenderType translucentMovingBlock() {
        return quads("translucent_moving_block", null);
    }

    public static RenderType endPortal() {
        return quads("end_portal", null);
    }

    public static RenderType waterMask() {
        return quads("water_mask", null);
    }

    public static RenderType debugQuads() {
        return quads("debug_quads", null);
    }

    public static RenderType lines() {
        return new RenderType("lines", null, VertexFormat.Mode.LINES, null);
    }

    public static RenderType leash() {
        return new RenderType("leash", null, VertexFormat.Mode.TRIANGLE_STRIP, null);
    }
}
