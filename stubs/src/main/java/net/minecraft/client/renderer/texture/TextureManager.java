// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

/** Keeps the registered textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = this.textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    @Nullable
    public AbstractTexture getTexture(Identifier id) {
        // An unregistered id gives null here, while Minecraft loads and registers a texture from
        // resources.
        return this.textures.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture old = this.textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
