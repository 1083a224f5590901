// Stand-in (plain host) for Fabric's loader at work: reads fabric.mod.json from the class path,
// runs the entry points and calls back what they registered.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.LoaderHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

public class FabricHost implements LoaderHost {
    private final List<JsonObject> mods = new ArrayList<>();
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();

    /** The entry points of one kind ("main", "client") of every mod, created in order. */
    public List<Object> entrypoints(String kind) {
        List<Object> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points == null || !points.has(kind)) continue;
            for (JsonElement name : points.getAsJsonArray(kind)) {
                try {
                    // Each entry is read only as a class name and created through its no-argument
                    // constructor, so the "Class::member" form and language adapters that Fabric
                    // accepts fail here.
                    out.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entry point " + name, e);
                }
            }
        }
        return out;
    }

    @Override
    public void loadMods() {
        try {
            for (URL url : Collections.list(FabricHost.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.add(mod);
                    FabricLoader.getInstance().addMod(mod.get("id").getAsString());
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The blocked flag is always false here, whereas Fabric reports whether the damage was
        // blocked.
        LivingEntity.DAMAGE_LISTENERS.add((e, s, base, taken) -> ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(e, s, base, taken, false));
        LivingEntity.DEATH_LISTENERS.add((e, s) -> ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(e, s));
        for (Object entry : entrypoints("main")) ((ModInitializer) entry).onInitialize();
        for (var tab : CreativeModeTabs.all().entrySet()) {
            CreativeModeTab built = tab.getValue();
            CreativeModeTabEvents.modifyOutputEvent(tab.getKey()).invoker().modifyOutput(built::accept);
        }
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The registry access is null and the environment is always INTEGRATED, where Fabric
        // passes a real build context and the actual selection.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.INTEGRATED);
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerPlayConnectionEvents.Handler(player),
                new ServerPlayConnectionEvents.PacketSender(player), player.getServer());
    }

    @Override
    public void serverTickEnded(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Override
    public void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player, payload);
    }

    @Override
    public void loadClient(Minecraft minecraft) {
        for (Object entry : entrypoints("client")) ((ClientModInitializer) entry).onInitializeClient();
        // The client command build context is null here as well.
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
        minecraft.getEntityRenderDispatcher().reload();
        ServerPlayNetworking.clientDelivery = (player, payload) -> minecraft.execute(() -> ClientPlayNetworking.receive(payload));
    }

    @Override
    public void clientTickEnded(Minecraft minecraft) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    @Override
    public boolean runClientCommand(String command) {
        if (clientCommands.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        FabricClientCommandSource source = new FabricClientCommandSource();
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }
}
