// Stand-in (plain host) for what is extracted from a player-shaped entity for one frame.
package net.minecraft.client.renderer.entity.state;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin = DefaultPlayerSkin.get(new UUID(0L, 0L));
}
