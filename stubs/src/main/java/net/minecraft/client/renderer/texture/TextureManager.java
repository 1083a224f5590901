// Stand-in (plain host) for the game's texture manager: textures registered by id, nothing uploaded.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /**
     * An unregistered id gives null here; the game instead loads and registers a texture for it.
     */
    public @Nullable DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
