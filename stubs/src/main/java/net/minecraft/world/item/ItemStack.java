// Stand-in (plain host) for the game's item stack: an item, a count and the components set on it.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Unlike the game's stack, components are one flat map of the stack's own values, not a patch over
 * the item's defaults, so a removal cannot be recorded.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** {"id": "minecraft:bread", "count": 3, "components": {"minecraft:food": ...}}; never empty. */
    public static final Codec<ItemStack> CODEC = Codec.PASSTHROUGH.comapFlatMap(d -> fromJson(d.convert(JsonOps.INSTANCE).getValue()),
            s -> new com.mojang.serialization.Dynamic<>(JsonOps.INSTANCE, toJson(s)));
    /** Like {@link #CODEC}, and an empty object is the empty stack. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.PASSTHROUGH.comapFlatMap(d -> {
        JsonElement json = d.convert(JsonOps.INSTANCE).getValue();
        return json.isJsonObject() && json.getAsJsonObject().isEmpty() ? DataResult.success(EMPTY) : fromJson(json);
    }, s -> new com.mojang.serialization.Dynamic<>(JsonOps.INSTANCE, s.isEmpty() ? new JsonObject() : toJson(s)));
    /**
     * Unlike the game's binary form, a stack travels as its JSON text, and STREAM_CODEC accepts
     * the empty stack too, which the game's refuses.
     */
    public static final StreamCodec<ByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = ByteBufCodecs.stringUtf8(262144).map(
            text -> {
                JsonElement json = JsonParser.parseString(text);
                return json.getAsJsonObject().isEmpty() ? EMPTY : fromJson(json).getOrThrow();
            },
            s -> (s.isEmpty() ? new JsonObject() : toJson(s)).toString());
    public static final StreamCodec<ByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    private static DataResult<ItemStack> fromJson(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("id")) return DataResult.error(() -> "No key id in MapLike[" + json + "]");
        JsonObject o = json.getAsJsonObject();
        Identifier id = Identifier.tryParse(o.get("id").getAsString());
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null) return DataResult.error(() -> "Unknown item: " + o.get("id").getAsString());
        int count = o.has("count") ? o.get("count").getAsInt() : 1;
        if (count < 1 || count > 99) return DataResult.error(() -> "Value " + count + " outside of range [1:99]");
        ItemStack stack = new ItemStack(item, count);
        if (o.has("components")) {
            for (var e : o.getAsJsonObject("components").entrySet()) {
                DataComponentType<?> type = DataComponents.ALL.stream().filter(t -> t.toString().equals(e.getKey())).findFirst().orElse(null);
                if (type == null) return DataResult.error(() -> "Unknown component: " + e.getKey());
                DataResult<?> value = type.codec().parse(JsonOps.INSTANCE, e.getValue());
                if (value.error().isPresent()) return DataResult.error(() -> value.error().get().message());
                stack.components.put(type, value.getOrThrow());
            }
        }
        return DataResult.success(stack);
    }

    @SuppressWarnings("unchecked")
    private static JsonElement toJson(ItemStack stack) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        if (stack.count != 1) o.addProperty("count", stack.count);
        if (!stack.components.isEmpty()) {
            JsonObject c = new JsonObject();
            stack.components.forEach((type, value) ->
                    c.add(type.toString(), ((Codec<Object>) type.codec()).encodeStart(JsonOps.INSTANCE, value).getOrThrow()));
            o.add("components", c);
        }
        return o;
    }

    public boolean isEmpty() { return item == null || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    /**
     * A max-stack-size component set on the stack is ignored here, while the game reads the size
     * from it.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public float getAttackDamageBonus() { return isEmpty() ? 0 : item.getAttackDamage(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && BuiltInRegistries.ITEM.isIn(tag, item); }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<T> type) {
        Object own = components.get(type);
        if (own != null) return (T) own;
        return isEmpty() ? null : (T) item.components().get(type);
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    /**
     * Setting null drops only the stack's own value, so the item's default shows through again,
     * whereas the game hides that default.
     */
    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    /** The components set on this stack beyond the item's defaults. */
    public Map<DataComponentType<?>, Object> getComponentsPatch() { return components; }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        ItemStack c = copy();
        if (!c.isEmpty()) c.setCount(n);
        return c;
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack c = copyWithCount(taken);
        shrink(taken);
        return c;
    }

    public Component getHoverName() {
        String custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? Component.literal(custom) : getItem().getName(this);
    }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    /**
     * Food gives NONE here, while the game shows the eating animation.
     */
    public ItemUseAnimation getUseAnimation() { return getItem() instanceof BowItem ? ItemUseAnimation.BOW : getItem() instanceof CrossbowItem ? ItemUseAnimation.CROSSBOW : ItemUseAnimation.NONE; }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.is(b.getItem()) && a.components.equals(b.components); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
