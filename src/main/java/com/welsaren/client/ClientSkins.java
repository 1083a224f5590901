package com.welsaren.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.welsaren.Constants;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.SkinPayloads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jspecify.annotations.Nullable;

/** Client-side view of the shared skin library: the names the server offers, and the textures it has
 *  streamed to this client so far.  Textures are requested on demand and registered with Minecraft's
 *  {@link net.minecraft.client.renderer.texture.TextureManager} under {@code npc_skins/<name>}. */
public final class ClientSkins {
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    private static final Set<String> REQUESTED = new HashSet<>();
    private static List<String> library = List.of();
    /** The world these textures belong to.  Skins streamed in the past must not leak into another world —
     *  a world with no library would otherwise keep what the last one streamed — so the cache is flushed
     *  the first time skins are asked for after the level changes (joining, leaving, creating...). */
    private static @Nullable ClientLevel lastLevel;

    private ClientSkins() {}

    /** The skin to use for an NPC: the library texture if it has one loaded, null while it's still
     *  travelling. */
    public static @Nullable PlayerSkin get(String name, PlayerModelType model) {
        forgetIfNewWorld();
        Identifier texture = TEXTURES.get(name);
        if (texture == null) {
            // add returns false for a name already asked for, so each name is requested at most
            // once until the cache is flushed.
            if (REQUESTED.add(name)) {
                NpcNetworking.sendToServer(new SkinPayloads.Request(name));
            }
            // Null tells the caller to fall back while the texture is on its way.
            return null;
        }
        ClientAsset.Texture asset = new ClientAsset.ResourceTexture(texture, texture);
        return new PlayerSkin(asset, null, null, model, true);
    }

    private static void forgetIfNewWorld() {
        ClientLevel level = Minecraft.getInstance().level;
        // Identity check: leaving a world makes the level null, which counts as a change too.
        if (level != lastLevel) {
            lastLevel = level;
            REQUESTED.clear();
            TEXTURES.keySet().forEach(REQUESTED::remove);
            var mc = Minecraft.getInstance();
            // Textures are released from the texture manager before the map is cleared, or they
            // would stay registered with nothing left to release them.
            TEXTURES.values().forEach(mc.getTextureManager()::release);
            TEXTURES.clear();
        }
    }

    public static void onData(SkinPayloads.Data data) {
        var mc = Minecraft.getInstance();
        Identifier id = Constants.id("npc_skins/" + data.name());
        // The name stays in REQUESTED, so an empty reply is not asked for again in this world.
        if (data.png().length == 0) {
            return; // no image data to load
        }
        try {
            // decode the streamed bytes straight into a texture
            NativeImage image = NativeImage.read(data.png());
            // The old texture is released before the same id is registered again.
            if (TEXTURES.containsKey(data.name())) {
                mc.getTextureManager().release(id); // replacing an earlier upload
            }
            mc.getTextureManager().register(id, new DynamicTexture(() -> "NPC Maker skin " + data.name(), image));
            TEXTURES.put(data.name(), id);
            REQUESTED.add(data.name());
        } catch (Exception e) {
            Constants.LOG.warn("Couldn't load skin '{}' from the server", data.name(), e);
        }
    }

    public static void onLibrary(SkinPayloads.Library payload) {
        library = List.copyOf(payload.names());
        NpcEditorScreen.skinLibraryChanged(payload.added());
    }

    public static List<String> library() {
        return library;
    }
}
