// Stand-in (plain host) for a sprite on a texture atlas, known here by its name only.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier name) {}
