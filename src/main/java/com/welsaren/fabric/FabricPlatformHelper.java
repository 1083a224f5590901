/*
 * Answers the shared platform-helper calls on Fabric by handing each one straight to the Fabric
 * loader or to Fabric's server networking API. Services picks this helper from the service list
 * only when its isModLoaded reports the mod as loaded, so that check is what makes it the active
 * helper.
 */
package com.welsaren.fabric;

import com.welsaren.platform.services.IPlatformHelper;

import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** The platform helper on Fabric. */
public class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Sends the payload to this one player; the payload's type has to be registered with
        // Fabric networking before it can be sent.
        ServerPlayNetworking.send(player, payload);
    }
}
