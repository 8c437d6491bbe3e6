// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

/**
 * A named way of drawing geometry, with the vertex mode it takes. Types made for the same name
 * and texture are equal, so they can key a map of buffers.
 */
public class RenderType {
    private final String name;
    @Nullable
    private final Identifier texture;
    private final VertexFormat.Mode mode;
    @Nullable
    private final RenderSetup setup;

    RenderType(String name, @Nullable Identifier texture, VertexFormat.Mode mode, @Nullable RenderSetup setup) {
        this.name = name;
        this.texture = texture;
        this.mode = mode;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, null, VertexFormat.Mode.QUADS, setup);
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(this.name) && Objects.equals(type.texture, this.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
