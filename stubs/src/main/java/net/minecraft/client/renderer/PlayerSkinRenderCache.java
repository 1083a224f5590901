// Stand-in (plain host) for the game's cache of skins by profile. Nothing is downloaded here, so a
// profile gets the default skin of its offline UUID.
package net.minecraft.client.renderer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    public RenderInfo getOrDefault(ResolvableProfile profile) {
        String name = profile.name().orElse("");
        return new RenderInfo(DefaultPlayerSkin.get(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
    }

    public record RenderInfo(PlayerSkin playerSkin) {}
}
