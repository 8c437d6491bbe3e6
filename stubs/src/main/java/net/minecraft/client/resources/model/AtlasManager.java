// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.model;

/** The texture atlases by id. */
public class AtlasManager {
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.client.renderer.texture.TextureAtlas> atlases =
            new java.util.HashMap<>();

    /** The atlas by id; an atlas not yet loaded is made empty, so every sprite in it is the missing one. */
    public net.minecraft.client.renderer.texture.TextureAtlas getAtlasOrThrow(net.minecraft.resources.Identifier id) {
        return this.atlases.computeIfAbsent(id, key -> new net.minecraft.client.renderer.texture.TextureAtlas(
                net.minecraft.resources.Identifier.fromNamespaceAndPath(key.getNamespace(), "textures/atlas/" + key.getPath() + ".png")));
    }
}
