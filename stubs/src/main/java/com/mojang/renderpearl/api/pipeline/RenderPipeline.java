// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** How a kind of geometry is drawn: its shaders' location and defines, colour target and depth state. */
public final class RenderPipeline {
    private final Identifier location;
    private final Map<String, Float> shaderDefines;
    private final Optional<BindGroupLayout> bindGroupLayout;
    private final Optional<ColorTargetState> colorTargetState;
    private final Optional<DepthStencilState> depthStencilState;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.shaderDefines = Map.copyOf(builder.shaderDefines);
        this.bindGroupLayout = builder.bindGroupLayout;
        this.colorTargetState = builder.colorTargetState;
        this.depthStencilState = builder.depthStencilState;
    }

    /** A builder starting from the given snippets, later ones overriding earlier ones. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.from);
        }
        return builder;
    }

    /** A part of a pipeline other pipelines are built from. */
    public static final class Snippet {
        private final Builder from;

        private Snippet(Builder from) {
            this.from = from;
        }
    }

    public static final class Builder {
        private Identifier location;
        private final Map<String, Float> shaderDefines = new LinkedHashMap<>();
        private Optional<BindGroupLayout> bindGroupLayout = Optional.empty();
        private Optional<ColorTargetState> colorTargetState = Optional.empty();
        private Optional<DepthStencilState> depthStencilState = Optional.of(DepthStencilState.DEFAULT);

        private Builder() {
        }

        private void apply(Builder other) {
            if (other.location != null) location = other.location;
            shaderDefines.putAll(other.shaderDefines);
            if (other.bindGroupLayout.isPresent()) bindGroupLayout = other.bindGroupLayout;
            if (other.colorTargetState.isPresent()) colorTargetState = other.colorTargetState;
            depthStencilState = other.depthStencilState;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayout = Optional.of(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            colorTargetState = Optional.of(state);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            depthStencilState = Optional.of(state);
            return this;
        }

        /** Empty turns the depth test off. */
        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            depthStencilState = state;
            return this;
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }

        /** The pipeline; it needs a location. */
        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("a render pipeline needs a location");
            return new RenderPipeline(this);
        }
    }
}
