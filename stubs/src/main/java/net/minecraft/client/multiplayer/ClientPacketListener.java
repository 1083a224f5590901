// Stand-in (plain host) for the client's connection: the features the server enabled.
package net.minecraft.client.multiplayer;

import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }
}
