/*
 * Answers the shared platform-helper calls on NeoForge through the mod list, the loading
 * environment, the loader's paths and the packet distributor. Services uses this helper only when
 * its isModLoaded reports the mod as loaded.
 */
package com.welsaren.neoforge;

import com.welsaren.platform.services.IPlatformHelper;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/** The platform helper on NeoForge. */
public class NeoForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // NeoForge reports whether it runs in production, so development is the negation of that
        // flag.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Sends the payload to this one player; the payload's type has to be registered with
        // NeoForge networking first.
        PacketDistributor.sendToPlayer(player, payload);
    }
}
