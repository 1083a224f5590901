/*
 * Builds an entity model from a Bedrock geometry JSON and drives it from animation clips. build
 * reads the first entry of "minecraft:geometry" and adds each bone to a vanilla MeshDefinition,
 * adding its parents first and recording the chain of names from the mesh root. It then bakes the
 * mesh and walks each chain to collect the baked parts into a map keyed through AnimationClip.key.
 * Each frame, setupAnim resets the pose, turns the head bone if there is one, and hands that map
 * to CustomAnimator with one clip: the triggered animation, else walk, else the idle pose, else
 * idle.
 */
package com.welsaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsaren.custom.AnimationClip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * A Bedrock geometry built into a vanilla {@link ModelPart} tree. Each bone
 * becomes a part under its geo name, which the animations address by that name.
 */
public class BedrockModel extends EntityModel<CustomModelState> {

    /**
     * Baked parts keyed through AnimationClip.key of the geo bone name; CustomAnimator moves these
     * same instances, so they must be the parts of the baked root passed to super.
     */
    private final Map<String, ModelPart> bones;
    private final @Nullable ModelPart head;
    private final @Nullable AnimationClip idle;
    private final @Nullable AnimationClip walk;

    private BedrockModel(ModelPart root, Map<String, ModelPart> bones, @Nullable AnimationClip idle, @Nullable AnimationClip walk) {
        super(root);
        this.bones = bones;
        // Found with the same key form as every other bone; null when the geometry has no head
        // bone, and setupAnim then skips head turning.
        this.head = bones.get(AnimationClip.key("head"));
        this.idle = idle;
        this.walk = walk;
    }

    /**
     * Returns null when "minecraft:geometry" is absent, not an array or empty; only its first
     * geometry is used.
     */
    public static @Nullable BedrockModel build(JsonObject file, Map<String, AnimationClip> animations, String modelName) {
        if (!file.has("minecraft:geometry") || !file.get("minecraft:geometry").isJsonArray()
                || file.getAsJsonArray("minecraft:geometry").isEmpty()) {
            return null;
        }
        JsonObject geometry = file.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : new JsonObject();
        // Width comes from description.texture_width, else a top-level texturewidth, else 64; the
        // height lookup works the same way.
        int texW = intOf(description, "texture_width", intOf(geometry, "texturewidth", 64));
        int texH = intOf(description, "texture_height", intOf(geometry, "textureheight", 64));
        // Insertion order keeps bones in file order; a later bone with a duplicate name replaces
        // the earlier one.
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        if (geometry.has("bones") && geometry.get("bones").isJsonArray()) {
            for (JsonElement b : geometry.getAsJsonArray("bones")) {
                if (b.isJsonObject() && b.getAsJsonObject().has("name")) {
                    byName.put(b.getAsJsonObject().get("name").getAsString(), b.getAsJsonObject());
                }
            }
        }
        MeshDefinition mesh = new MeshDefinition();
        Map<String, List<String>> paths = new HashMap<>();
        // Bones are added in file order, but addBone adds parents first, so a child listed before
        // its parent still ends up under it.
        for (String name : byName.keySet()) {
            addBone(mesh.getRoot(), name, byName, paths, new ArrayList<>());
        }
        // Only the baked root holds real ModelParts; the definitions so far only describe the
        // tree.
        ModelPart root = LayerDefinition.create(mesh, texW, texH).bakeRoot();
        Map<String, ModelPart> parts = new HashMap<>();
        // Each recorded path is followed from the baked root, so the path [body, head] resolves to
        // root.getChild("body").getChild("head").
        for (var e : paths.entrySet()) {
            ModelPart part = root;
            for (String step : e.getValue()) {
                part = part.getChild(step);
            }
            parts.put(AnimationClip.key(e.getKey()), part);
        }
        // The walk clip may be named either "walk" or "move".
        return new BedrockModel(root, parts, findClip(animations, modelName, "idle"),
                findClip(animations, modelName, "walk", "move"));
    }

    /** A clip named after one of the words, preferring one that mentions this model. */
    private static @Nullable AnimationClip findClip(Map<String, AnimationClip> animations, String modelName, String... words) {
        // Holds the first matching clip whose name lacks the model name; it is returned only if no
        // match mentions the model. With "animation.fox.idle" and "animation.wolf.idle" and
        // modelName "wolf", fox is kept here and wolf is returned.
        AnimationClip any = null;
        for (AnimationClip clip : animations.values()) {
            String n = clip.name().toLowerCase(Locale.ROOT);
            for (String word : words) {
                // Matches the whole name or its final dotted segment: "animation.wolf.walk"
                // matches "walk", but "animation.wolf.walking" does not.
                if (n.endsWith("." + word) || n.equals(word)) {
                    if (n.contains(modelName)) {
                        return clip;
                    }
                    if (any == null) {
                        any = clip;
                    }
                }
            }
        }
        return any;
    }

    /** Adds a bone (recursively adding its parents first); returns its part definition. */
    private static PartDefinition addBone(PartDefinition meshRoot, String name, Map<String, JsonObject> bones,
                                          Map<String, List<String>> paths, List<String> visiting) {
        // A bone already added is returned by its path, so a parent shared by several children is
        // built only once.
        if (paths.containsKey(name)) {
            return find(meshRoot, paths.get(name));
        }
        JsonObject bone = bones.get(name);
        String parentName = bone.has("parent") ? bone.get("parent").getAsString() : null;
        PartDefinition parent = meshRoot;
        float[] parentPivot = {0, 0, 0};
        // A parent counts only if it names a bone in the file and is not in visiting; otherwise
        // the bone hangs from the mesh root. visiting collects the bones whose parents are being
        // resolved, so a loop of parents stops at a bone already in it.
        boolean hasParent = parentName != null && bones.containsKey(parentName) && !visiting.contains(parentName);
        if (hasParent) {
            visiting.add(name);
            parent = addBone(meshRoot, parentName, bones, paths, visiting);
            parentPivot = vec(bones.get(parentName), "pivot");
        }
        float[] pivot = vec(bone, "pivot");
        float[] rot = vec(bone, "rotation");
        // Bedrock pivots are absolute with +y up; vanilla offsets are relative to the parent with
        // +y down. Parent pivot (0,24,0) and child pivot (2,20,1) give the offset (2,4,1); a root
        // bone at (0,24,0) gets y 24-24 = 0.
        PartPose pose = hasParent
                ? PartPose.offsetAndRotation(pivot[0] - parentPivot[0], parentPivot[1] - pivot[1], pivot[2] - parentPivot[2],
                rad(rot[0]), rad(rot[1]), rad(rot[2]))
                : PartPose.offsetAndRotation(pivot[0], 24 - pivot[1], pivot[2], rad(rot[0]), rad(rot[1]), rad(rot[2]));
        // Bone-level mirror and inflate are only defaults; addCube lets each cube override them.
        boolean boneMirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
        float boneInflate = bone.has("inflate") ? bone.get("inflate").getAsFloat() : 0;

        CubeListBuilder cubes = CubeListBuilder.create();
        List<JsonObject> rotatedCubes = new ArrayList<>();
        if (bone.has("cubes") && bone.get("cubes").isJsonArray()) {
            for (JsonElement c : bone.getAsJsonArray("cubes")) {
                if (!c.isJsonObject()) {
                    continue;
                }
                JsonObject cube = c.getAsJsonObject();
                // Rotated cubes wait until the bone's own part exists, because they are added as
                // its children.
                if (cube.has("rotation")) {
                    rotatedCubes.add(cube);
                } else {
                    addCube(cubes, cube, pivot, boneMirror, boneInflate);
                }
            }
        }
        PartDefinition part = parent.addOrReplaceChild(name, cubes, pose);
        // A cube rotating around its own pivot differs from turning its whole
        // bone, so such cubes become their own named child parts.
        for (int i = 0; i < rotatedCubes.size(); i++) {
            JsonObject cube = rotatedCubes.get(i);
            // A cube without its own pivot turns about the bone pivot, and its child part then has
            // a zero offset.
            float[] cubePivot = cube.has("pivot") ? vec(cube, "pivot") : pivot;
            float[] cubeRot = vec(cube, "rotation");
            CubeListBuilder single = CubeListBuilder.create();
            addCube(single, cube, cubePivot, boneMirror, boneInflate);
            // The second rotated cube of bone "arm" becomes child "arm_r1". Its offset is the cube
            // pivot relative to the bone pivot with y flipped, and addCube placed the box relative
            // to the cube pivot.
            part.addOrReplaceChild(name + "_r" + i, single, PartPose.offsetAndRotation(
                    cubePivot[0] - pivot[0], pivot[1] - cubePivot[1], cubePivot[2] - pivot[2],
                    rad(cubeRot[0]), rad(cubeRot[1]), rad(cubeRot[2])));
        }
        // The path is the parent's path plus this name, so it can only be stored once the parent's
        // path exists.
        List<String> path = new ArrayList<>(hasParent ? paths.get(parentName) : List.of());
        path.add(name);
        paths.put(name, path); // registered AFTER adding the parents
        return part;
    }

    /**
     * Follows names from the mesh root; every step expects a child of that name to exist.
     */
    private static PartDefinition find(PartDefinition root, List<String> path) {
        PartDefinition part = root;
        for (String step : path) {
            part = part.getChild(step);
        }
        return part;
    }

    /**
     * Origin (-4,16,-2), size (8,12,4) and pivot (0,24,0) give the box corner (-4, 24-16-12 = -4,
     * -2), spanning vanilla y -4 to 8.
     */
    private static void addCube(CubeListBuilder builder, JsonObject cube, float[] pivot, boolean boneMirror, float boneInflate) {
        float[] origin = vec(cube, "origin");
        float[] size = vec(cube, "size");
        float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : boneInflate;
        boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror;
        int u = 0, v = 0;
        JsonElement uv = cube.get("uv");
        if (uv != null && uv.isJsonArray() && uv.getAsJsonArray().size() >= 2) {
            // Box UVs are floored to whole texels, so [16.5, 0] becomes (16, 0).
            u = (int) Math.floor(uv.getAsJsonArray().get(0).getAsFloat());
            v = (int) Math.floor(uv.getAsJsonArray().get(1).getAsFloat());
        } else if (uv != null && uv.isJsonObject()) {
            // Per-face UV: derive the classic box-UV origin from the north face.
            JsonObject faces = uv.getAsJsonObject();
            JsonObject north = faces.has("north") ? faces.getAsJsonObject("north") : null;
            if (north != null && north.has("uv")) {
                JsonArray nuv = north.getAsJsonArray("uv");
                // In the box layout the north face sits one depth right of and below the texture
                // origin. North uv (20,20) with depth 4 gives (16,16); the other faces' UVs are
                // not read.
                u = (int) Math.floor(nuv.get(0).getAsFloat() - size[2]);
                v = (int) Math.floor(nuv.get(1).getAsFloat() - size[2]);
            }
        }
        // Bedrock cube origins are absolute with +y up; make them relative to
        // the pivot with y flipped.
        builder.texOffs(u, v).mirror(mirror)
                .addBox(origin[0] - pivot[0], pivot[1] - origin[1] - size[1], origin[2] - pivot[2],
                        size[0], size[1], size[2], new CubeDeformation(inflate));
    }

    /**
     * A missing or non-array value, or one with fewer than three entries, yields zeros, so a
     * missing pivot is the origin and a missing rotation is none.
     */
    private static float[] vec(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) {
            return new float[]{0, 0, 0};
        }
        JsonArray a = e.getAsJsonArray();
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static int intOf(JsonObject o, String key, int fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : fallback;
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    @Override
    public void setupAnim(CustomModelState state) {
        super.setupAnim(state);
        // Restores the baked pose so the additions below and the animator's changes do not pile up
        // from frame to frame.
        resetPose();
        if (head != null) {
            // Head turning goes in before the animations are applied.
            head.yRot += state.yRot * Mth.DEG_TO_RAD;
            head.xRot += state.xRot * Mth.DEG_TO_RAD;
        }
        // Seconds since the entity appeared, at 20 ticks per second.
        double life = state.ageInTicks / 20.0;
        AnimationClip playing = state.animation != null ? CustomModels.animation(state.animation) : null;
        if (playing != null) {
            // Triggered animation, faded in and out over four ticks at either end.
            float weight = Math.min(1.0F, Math.min(state.animationAge / 4.0F, (state.animationLength - state.animationAge) / 4.0F));
            CustomAnimator.apply(playing, bones, state.animationAge / 20.0, state.walkAnimationSpeed, life, Math.max(0, weight));
        } else {
            // Speeds of 0.05 or below count as standing still.
            boolean walking = state.walkAnimationSpeed > 0.05F;
            if (walking && walk != null) {
                // Time comes from walkAnimationPos / 8 rather than age, and weight grows with
                // speed: 0.3 gives 0.6, and 0.5 or more gives full weight.
                CustomAnimator.apply(walk, bones, state.walkAnimationPos / 8.0, state.walkAnimationSpeed, life, Math.min(1, state.walkAnimationSpeed * 2));
            } else {
                // The idle pose is used only when standing; a walking model without a walk clip
                // falls through to the idle clip.
                AnimationClip pose = !walking && state.idlePose != null ? CustomModels.animation(state.idlePose) : null;
                if (pose != null) {
                    CustomAnimator.apply(pose, bones, life, 0, life, 1);
                } else if (idle != null) {
                    CustomAnimator.apply(idle, bones, life, state.walkAnimationSpeed, life, 1);
                }
            }
        }
    }
}
