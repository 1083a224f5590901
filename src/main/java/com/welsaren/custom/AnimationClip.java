/*
 * Parses the "animations" object of Bedrock-style animation JSON into clips, then samples them
 * during playback. readFile walks each named animation. read works out its loop mode, its per-bone
 * channels and its length. channel, key, vec and expr turn keyframe JSON into Molang expressions
 * placed on a time axis. At runtime a caller maps elapsed seconds through timeAt, finds a bone
 * with bone, and calls sample on each non-null channel to evaluate the keys around that time
 * against a Molang context. Bone names are normalised by key both when stored and when looked up.
 */
package com.welsaren.custom;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One parsed Bedrock animation: per-bone rotation/position/scale channels, each a
 * list of keyframes Molang-evaluated against a {@link Molang.Context}.
 */
public record AnimationClip(String name, double length, Loop loop, Map<String, Bone> bones) {

    /**
     * timeAt treats ONCE and HOLD alike, clamping to the clip's length, while LOOP wraps around.
     */
    public enum Loop { ONCE, LOOP, HOLD }

    /** Any channel may be null — bones animate only what they need. */
    public record Bone(Channel rotation, Channel position,
            Channel scale) {}

    /**
     * When built by channel, keys are sorted by ascending time and never empty, because an empty
     * list becomes a null channel; sample relies on both facts.
     */
    public record Channel(List<Key> keys) {

        /** The channel's value at {@code time} seconds: held flat outside the keys,
         *  eased with Catmull-Rom when either neighbouring key is {@code catmullrom}
         *  and linear otherwise. */
        public double[] sample(double time, Molang.Context ctx) {
            if (keys.size() == 1 || time <= keys.get(0).time()) {
                return keys.get(0).pre().eval(ctx);
            }

            var last = keys.get(keys.size() - 1);
            if (time >= last.time()) return last.post().eval(ctx);

            // The scan stops at size minus 2, so b always exists. With keys at 0, 1 and 2 and time
            // 1.5, it ends with i=1, giving a at 1, b at 2 and t=0.5.
            var i = 0;
            while (i < keys.size() - 2 && keys.get(i + 1).time() <= time) i++;
            var a = keys.get(i);
            var b = keys.get(i + 1);
            // Clamping the span to at least 1e-6 keeps the divisor positive, so t stays finite
            // even for keys that are almost coincident.
            var t = (time - a.time()) / Math.max(1e-6, b.time() - a.time());
            // The segment runs from a's post value to b's pre value, so a key whose pre and post
            // differ makes the curve jump at that key.
            var va = a.post().eval(ctx);
            var vb = b.pre().eval(ctx);
            // For example, va=0, vb=10 and t=0.25 give 2.5.
            if (!a.smooth() && !b.smooth()) {
                return new double[] {
                    va[0] + (vb[0] - va[0]) * t,
                    va[1] + (vb[1] - va[1]) * t,
                    va[2] + (vb[2] - va[2]) * t};
            }

            // Outer control points fall back to the segment's own ends at the edges.
            var v0 = (i > 0 ? keys.get(i - 1) : a).post().eval(ctx);
            // The outer points are the keys before a and after b; at either end of the list the
            // segment's own endpoint is used instead.
            var v3 = (i + 2 < keys.size() ? keys.get(i + 2) : b).pre().eval(ctx);
            var out = new double[3];
            for (var k = 0; k < 3; k++) {
                out[k] = catmullRom(t, v0[k], va[k], vb[k], v3[k]);
            }

            return out;
        }

        /**
         * This is the uniform Catmull-Rom curve: at t=0 it gives p1 and at t=1 it gives p2, so the
         * curve passes through both segment keys.
         */
        private static double catmullRom(double t, double p0, double p1, double p2, double p3) {
            return 0.5 * (2 * p1 + (-p0 + p2) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t);
        }
    }

    /**
     * smooth is true only when the key's lerp_mode is catmullrom.
     */
    public record Key(double time, Vec pre, Vec post, boolean smooth) {}

    public record Vec(Molang.Expr x, Molang.Expr y, Molang.Expr z) {
        double[] eval(Molang.Context ctx) {
            return new double[] {x.eval(ctx), y.eval(ctx), z.eval(ctx)};
        }
    }

    /** A bone's animation, regardless of the case, underscores or dots the clip's
     *  keys use — lookups match on this normalised form. */
    public Bone bone(String boneName) {
        // Returns null when the clip does not animate the bone.
        return bones.get(key(boneName));
    }

    /** The canonical spelling both directions key {@link #bone} on. */
    public static String key(String boneName) {
        return boneName.toLowerCase(Locale.ROOT).replace("_", "").replace(".", "");
    }

    /** Maps wall-clock to the clip's own timeline per its loop mode. */
    public double timeAt(double seconds) {
        // A non-positive length returns 0, which also avoids taking the modulo of a zero length.
        if (length <= 0) return 0.0;
        return switch (loop) {
            // With length 2 and seconds 5, ONCE and HOLD give 2 and LOOP gives 1.
            case ONCE, HOLD -> Math.min(seconds, length);
            case LOOP -> seconds % length;
        };
    }

    // ------------------------------------------------------------------
    // Parsing.

    public static List<AnimationClip> readFile(JsonObject root) {
        var clips = new ArrayList<AnimationClip>();
        // A missing or non-object "animations" gives an empty list, and entries that are not
        // objects are skipped.
        if (!root.has("animations") || !root.get("animations").isJsonObject()) return clips;

        for (var e : root.getAsJsonObject("animations").entrySet()) {
            if (e.getValue().isJsonObject()) {
                clips.add(read(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }

        return clips;
    }

    private static AnimationClip read(String name, JsonObject json) {
        var loop = Loop.ONCE;
        var l = json.get("loop");
        // true gives LOOP and false gives ONCE; the string "hold_on_last_frame" gives HOLD, and
        // any other value keeps ONCE.
        if (l != null && l.isJsonPrimitive()) {
            if (l.getAsJsonPrimitive().isBoolean()) {
                loop = l.getAsBoolean() ? Loop.LOOP : Loop.ONCE;
            } else if ("hold_on_last_frame".equals(l.getAsString())) {
                loop = Loop.HOLD;
            }
        }

        var bones = new LinkedHashMap<String, Bone>();
        var maxTime = 0.0;
        if (json.has("bones") && json.get("bones").isJsonObject()) {
            for (var b : json.getAsJsonObject("bones").entrySet()) {
                if (!b.getValue().isJsonObject()) continue;
                var bone = b.getValue().getAsJsonObject();
                var rot = channel(bone.get("rotation"));
                var pos = channel(bone.get("position"));
                var scale = channel(bone.get("scale"));
                for (var c : new Channel[] {rot, pos, scale}) {
                    // The last key holds the latest time because keys are sorted. Across all bones
                    // this gives the length used when animation_length is absent; a bare-value
                    // channel contributes 0.
                    if (c != null) maxTime = Math.max(maxTime, c.keys().get(c.keys().size() - 1).time());
                }

                // After normalisation "Left_Arm" is stored as "leftarm". When two names normalise
                // to the same key, the later one wins.
                bones.put(key(b.getKey()), new Bone(rot, pos, scale));
            }
        }

        var length = json.has("animation_length") && json.get("animation_length").isJsonPrimitive()
            ? json.get("animation_length").getAsDouble() : maxTime;
        return new AnimationClip(name, length, loop, bones);
    }

    /** Reads a keyframe map or a single bare value into a key list (null when absent). */
    private static Channel channel(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        var keys = new ArrayList<Key>();
        // An object without pre, post or lerp_mode is read as a time-to-value map. Keys that fail
        // to parse as doubles are dropped, and TreeMap puts the rest in ascending order. If every
        // key is dropped, the channel is null.
        if (e.isJsonObject() && !looksLikeKey(e.getAsJsonObject())) {
            var sorted = new TreeMap<Double, JsonElement>();
            for (var k : e.getAsJsonObject().entrySet()) {
                try {
                    sorted.put(Double.parseDouble(k.getKey()), k.getValue());
                } catch (NumberFormatException ignored) {}
            }

            for (var k : sorted.entrySet()) keys.add(key(k.getKey(), k.getValue()));
        } else {
            // Arrays, primitives and single key objects all land here as one key at time 0.
            keys.add(key(0.0, e)); // a bare value holds for the whole animation
        }

        return keys.isEmpty() ? null : new Channel(keys);
    }

    private static boolean looksLikeKey(JsonObject o) {
        return o.has("pre") || o.has("post") || o.has("lerp_mode");
    }

    private static Key key(double time, JsonElement e) {
        if (e.isJsonObject()) {
            var o = e.getAsJsonObject();
            // post falls back to pre and pre falls back to post. When neither is present,
            // vec(null) gives zeros.
            var post = vec(o.has("post") ? o.get("post") : o.get("pre"));
            var pre = o.has("pre") ? vec(o.get("pre")) : post;
            var smooth = o.has("lerp_mode") && "catmullrom".equals(o.get("lerp_mode").getAsString());
            return new Key(time, pre, post, smooth);
        }

        var v = vec(e); // a bare value: the same on both sides of the key
        return new Key(time, v, v, false);
    }

    private static Vec vec(JsonElement e) {
        if (e == null) {
            var zero = Molang.constant(0);
            return new Vec(zero, zero, zero);
        }

        // An array of three or more uses its first three entries. Any other length except one
        // falls through to expr, which turns a non-primitive into 0.
        if (e.isJsonArray() && e.getAsJsonArray().size() >= 3) {
            return new Vec(expr(e.getAsJsonArray().get(0)),
                expr(e.getAsJsonArray().get(1)),
                expr(e.getAsJsonArray().get(2)));
        }

        if (e.isJsonArray() && e.getAsJsonArray().size() == 1) {
            var one = expr(e.getAsJsonArray().get(0));
            return new Vec(one, one, one);
        }

        var one = expr(e);
        return new Vec(one, one, one);
    }

    private static Molang.Expr expr(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            return Molang.constant(e.getAsDouble());
        }

        // Numbers become constants and strings are parsed as Molang. Arrays, objects and JSON null
        // become 0.
        return e.isJsonPrimitive() ? Molang.parse(e.getAsString()) : Molang.constant(0);
    }
}
