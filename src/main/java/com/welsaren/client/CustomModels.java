package com.welsaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welsaren.Constants;
import com.welsaren.custom.AnimationClip;
import com.welsaren.custom.CustomContent;
import com.welsaren.entity.NpcEntity;
import com.welsaren.network.CustomPayloads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jspecify.annotations.Nullable;

/** Client registry of custom models: geometry JSONs arrive as files listed in the manifest,
 *  and {@link #renderer} turns them into entity renderers on demand. */
public final class CustomModels {
    /**
     * Until this is set, renderer builds nothing and marks nothing broken, so models are built on
     * a later call.
     */
    static EntityRendererProvider.@Nullable Context context;

    /** name -> sha1 of the geometry file listed in the manifest. */
    private static final Map<String, String> GEOMETRY_SHA = new HashMap<>();
    /** Names that have a texture in the manifest. */
    private static final Set<String> TEXTURED = new TreeSet<>();
    /** Animation name -> clip, over every animation file. */
    private static final Map<String, AnimationClip> ANIMATIONS = new HashMap<>();
    /** Renderers already built, one per model. */
    private static final Map<String, CustomModelRenderer> RENDERERS = new HashMap<>();
    /**
     * A name stays here until the next reload, so a bad model is not rebuilt or warned about every
     * frame.
     */
    private static final Set<String> BROKEN = new TreeSet<>(); // geometry that failed to build (warned once)

    private CustomModels() {}

    /** Called when a manifest is received: rebuilds everything from its file list. */
    public static void reload(CustomPayloads.Manifest manifest) {
        // Everything is cleared, including built renderers and broken names, so each model is
        // rebuilt from the new manifest's files.
        GEOMETRY_SHA.clear();
        TEXTURED.clear();
        ANIMATIONS.clear();
        RENDERERS.clear();
        BROKEN.clear();
        for (CustomPayloads.FileEntry f : manifest.files()) {
            String kind = CustomContent.kindOf(f.path());
            String name = CustomContent.baseName(f.path());
            // Paths of any other kind are ignored.
            if ("model".equals(kind)) {
                GEOMETRY_SHA.put(name, f.sha1());
            } else if ("texture".equals(kind)) {
                TEXTURED.add(name);
            } else if ("animation".equals(kind)) {
                // a file may hold any number of clips; a file that will not parse is skipped, never fatal
                try {
                    JsonElement json = JsonParser.parseString(ClientCustom.readText(f.sha1()));
                    if (json.isJsonObject()) {
                        for (AnimationClip clip : AnimationClip.readFile(json.getAsJsonObject())) {
                            // A clip name seen again in a later file overwrites the earlier clip,
                            // so manifest order decides.
                            ANIMATIONS.put(clip.name(), clip);
                        }
                    }
                } catch (Exception e) {
                    Constants.LOG.warn("Custom animation {} couldn't be read: {}", f.path(), e.getMessage());
                }
            }
        }
    }

    /** Model names with both geometry and texture present — the ones offered for assignment. */
    public static List<String> modelNames() {
        // Geometry without a texture is never offered.
        return GEOMETRY_SHA.keySet().stream().filter(TEXTURED::contains).sorted().toList();
    }

    /** Animation names known to the client, sorted. */
    public static List<String> animationNames() {
        return ANIMATIONS.keySet().stream().sorted().toList();
    }

    /** The parsed clip for a name, or null. */
    public static @Nullable AnimationClip clip(String name) {
        return ANIMATIONS.get(name);
    }

    /** The Molang clip named by an NPC's animation id, or null for a vanilla emote or none at all. */
    public static @Nullable AnimationClip animation(String id) {
        // Ids without the "custom:" prefix give null, which is how vanilla emotes are told apart.
        return id.startsWith("custom:") ? ANIMATIONS.get(id.substring("custom:".length())) : null;
    }

    /** A clip's length in ticks, or 0 when the id names no known clip. */
    public static float lengthTicks(String id) {
        AnimationClip clip = animation(id);
        // Seconds to ticks at 20 per second. For example, a 1.5-second clip is 30 ticks.
        return clip == null ? 0 : (float) (clip.length() * 20.0);
    }

    /** Builds the NPC's extracted render state on the custom renderer, or null if it has none. */
    public static @Nullable EntityRenderState extract(NpcEntity npc, float partialTicks) {
        CustomModelRenderer renderer = rendererFor(npc);
        return renderer == null ? null : renderer.createRenderState(npc, partialTicks);
    }

    public static @Nullable CustomModelRenderer rendererFor(NpcEntity npc) {
        String id = npc.modelId();
        String prefix = "welsaren_custom:";
        // For example, "welsaren_custom:guard" looks up the model "guard"; other ids get the
        // regular renderer.
        return id.startsWith(prefix) ? renderer(id.substring(prefix.length())) : null;
    }

    private static @Nullable CustomModelRenderer renderer(String name) {
        CustomModelRenderer made = RENDERERS.get(name);
        if (made == null && !BROKEN.contains(name) && context != null) {
            String sha = GEOMETRY_SHA.get(name);
            // Missing geometry or texture returns null without marking the name broken.
            if (sha != null && TEXTURED.contains(name)) {
                try {
                    JsonElement json = JsonParser.parseString(ClientCustom.readText(sha));
                    // JSON that is not an object, or a build that returns null, counts as broken.
                    BedrockModel model = json.isJsonObject() ? BedrockModel.build(json.getAsJsonObject(), ANIMATIONS, name) : null;
                    if (model == null) {
                        BROKEN.add(name);
                        return null;
                    }
                    made = new CustomModelRenderer(context, model, name);
                    RENDERERS.put(name, made);
                } catch (Exception e) {
                    Constants.LOG.warn("Custom model '{}' couldn't be built: {}", name, e.getMessage());
                    BROKEN.add(name);
                }
            }
        }
        return made;
    }
}
