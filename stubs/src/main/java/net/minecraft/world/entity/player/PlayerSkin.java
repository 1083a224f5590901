// Stand-in (plain host) for the game's player skin: body texture, cape, elytra, arm style.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

import org.jspecify.annotations.Nullable;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.@Nullable Texture cape, ClientAsset.@Nullable Texture elytra,
        PlayerModelType model, boolean secure) {}
