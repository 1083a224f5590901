// Stand-in (plain host) for the game's sprites of one particle type, in order.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    /** The sprite for a particle {@code age} ticks into its {@code lifetime}: first to last over the life. */
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite first();
}
