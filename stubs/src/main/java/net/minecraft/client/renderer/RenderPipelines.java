// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The game's shader pipelines, and the snippets custom pipelines are built from. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity")).buildSnippet();
    public static final RenderPipeline.Snippet LINES_SNIPPET = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/lines")).buildSnippet();
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/debug_filled")).buildSnippet();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();

    private RenderPipelines() {
    }
}
