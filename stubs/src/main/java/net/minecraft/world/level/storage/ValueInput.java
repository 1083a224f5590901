// Stand-in (plain host) for the game's entity save input, read from JSON.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

public class ValueInput {
    private final JsonObject json;

    public ValueInput(JsonObject json) {
        this.json = json;
    }

    public JsonObject json() { return json; }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement e = json.get(key);
        return e == null ? Optional.empty() : codec.parse(JsonOps.INSTANCE, e).result();
    }

    public Optional<String> getString(String key) {
        return json.has(key) ? Optional.of(json.get(key).getAsString()) : Optional.empty();
    }

    /**
     * A value of the wrong type makes Gson throw here, where the game's save input gives the
     * fallback.
     */
    public int getIntOr(String key, int fallback) { return json.has(key) ? json.get(key).getAsInt() : fallback; }
    public double getDoubleOr(String key, double fallback) { return json.has(key) ? json.get(key).getAsDouble() : fallback; }
    public float getFloatOr(String key, float fallback) { return json.has(key) ? json.get(key).getAsFloat() : fallback; }
    public boolean getBooleanOr(String key, boolean fallback) { return json.has(key) ? json.get(key).getAsBoolean() : fallback; }
}
