package com.welsaren.platform.services;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Cross-loader platform abstraction.
 */
public interface IPlatformHelper {

    String getPlatformName();

    /**
     * Takes a loader mod id and reports whether that mod is present in the running instance.
     */
    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    Path getConfigDir();

    /**
     * Sends a custom packet payload to one player.
     */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
}
