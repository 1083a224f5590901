// Stand-in (plain host) for the game's component wire format: the component as JSON text.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * The game sends components as NBT tags with registry access; this codec sends them as JSON
     * text in a UTF-8 string of at most 262144 chars.
     */
    public static final StreamCodec<ByteBuf, Component> STREAM_CODEC = ByteBufCodecs.stringUtf8(262144)
            .map(text -> fromJson(JsonParser.parseString(text)), c -> toJson(c).toString());

    /** The component as JSON (entity names are saved this way, colour and all). */
    public static final com.mojang.serialization.Codec<Component> CODEC = com.mojang.serialization.Codec.PASSTHROUGH.xmap(
            d -> fromJson(d.convert(com.mojang.serialization.JsonOps.INSTANCE).getValue()),
            c -> new com.mojang.serialization.Dynamic<>(com.mojang.serialization.JsonOps.INSTANCE, toJson(c)));

    private ComponentSerialization() {}

    static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        o.addProperty(c.isTranslatable() ? "translate" : "text", c.contentText());
        if (c.isTranslatable() && !c.args().isEmpty()) {
            JsonArray with = new JsonArray();
            for (Object a : c.args()) with.add(a instanceof Component ac ? toJson(ac) : new JsonPrimitive(String.valueOf(a)));
            o.add("with", with);
        }
        Style s = c.getStyle();
        if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
        if (s.bold() != null) o.addProperty("bold", s.bold());
        if (s.italic() != null) o.addProperty("italic", s.italic());
        if (s.underlined() != null) o.addProperty("underlined", s.underlined());
        if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
        if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.getSiblings().forEach(sib -> extra.add(toJson(sib)));
            o.add("extra", extra);
        }
        return o;
    }

    /**
     * Unlike the game, a JSON array throws here instead of reading as a component with siblings,
     * an unparsable colour is dropped silently instead of failing, and any key not read below is
     * ignored.
     */
    static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with")) o.getAsJsonArray("with").forEach(a -> args.add(fromJson(a)));
            c = Component.translatable(o.get("translate").getAsString(), args.toArray());
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style s = Style.EMPTY;
        if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
        c.setStyle(s);
        if (o.has("extra")) o.getAsJsonArray("extra").forEach(e -> c.append(fromJson(e)));
        return c;
    }
}
