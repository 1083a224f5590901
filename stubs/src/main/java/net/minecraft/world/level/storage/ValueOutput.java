// Stand-in (plain host) for the game's entity save output, written as JSON.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

public class ValueOutput {
    private final JsonObject json;

    public ValueOutput(JsonObject json) {
        this.json = json;
    }

    public JsonObject json() { return json; }

    public <T> void store(String key, Codec<T> codec, T value) {
        // A value that fails to encode is dropped without a report, unlike the game.
        codec.encodeStart(JsonOps.INSTANCE, value).result().ifPresent(e -> json.add(key, e));
    }

    public void putString(String key, String value) { json.addProperty(key, value); }
    public void putInt(String key, int value) { json.addProperty(key, value); }
    public void putDouble(String key, double value) { json.addProperty(key, value); }
    public void putFloat(String key, float value) { json.addProperty(key, value); }
    public void putBoolean(String key, boolean value) { json.addProperty(key, value); }
}
