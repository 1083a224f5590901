// Stand-in (plain host): what the game asks of the loader it runs under (Fabric or NeoForge).
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public interface LoaderHost {
    /** Finds the mod and runs its entry points; registrations happen here. */
    void loadMods();

    void serverStarting(MinecraftServer server);

    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void playerJoined(ServerPlayer player);

    void serverTickEnded(MinecraftServer server);

    void serverStopping(MinecraftServer server);

    /** A payload the client sends to the server. */
    void sendToServer(ServerPlayer player, CustomPacketPayload payload);

    /**
     * Runs the client entry points (or posts the client registration events), then calls back what
     * they registered: renderers, particle providers, HUD layers, key mappings, client commands
     * and payload receivers.
     */
    void loadClient(Minecraft minecraft);

    /** The end of a client tick: the loader's client tick listeners. */
    void clientTickEnded(Minecraft minecraft);

    /** Runs a client command if the client has one by that name; false if it has none. */
    boolean runClientCommand(String command);
}
