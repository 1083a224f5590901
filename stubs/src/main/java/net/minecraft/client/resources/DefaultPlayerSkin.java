// Stand-in (plain host) for the game's default skins: one wide and one slim, picked by the UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = skin("wide/steve", PlayerModelType.WIDE);
    private static final PlayerSkin SLIM = skin("slim/alex", PlayerModelType.SLIM);

    private DefaultPlayerSkin() {}

    /**
     * Picks between two skins by hash parity; the game chooses among its larger set of default
     * skins.
     */
    public static PlayerSkin get(UUID uuid) {
        return (uuid.hashCode() & 1) == 0 ? WIDE : SLIM;
    }

    private static PlayerSkin skin(String name, PlayerModelType model) {
        Identifier id = Identifier.withDefaultNamespace("entity/player/" + name);
        return new PlayerSkin(new ClientAsset.ResourceTexture(id, id.withPath("textures/entity/player/" + name + ".png")),
                null, null, model, true);
    }
}
