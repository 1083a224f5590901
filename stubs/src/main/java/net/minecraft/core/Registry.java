// Stand-in (plain host) for the game's registries: ids to entries, with tags.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private final Map<Identifier, Set<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Registration is allowed at any time here, while the game's registries are frozen after
     * bootstrap and then reject new entries.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration: " + id);
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.withDefaultNamespace(id), value);
    }

    private final Map<T, Holder<T>> holders = new LinkedHashMap<>();

    /** The one holder of an entry, so holders of the same entry are the same object. */
    public Holder<T> wrapAsHolder(T value) {
        return holders.computeIfAbsent(value, Holder::direct);
    }

    public @Nullable Identifier getKey(T value) {
        return byValue.get(value);
    }

    public @Nullable T getValue(@Nullable Identifier id) {
        return id == null ? null : byId.get(id);
    }

    public Optional<T> getOptional(@Nullable Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            T value = byId.get(id);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown registry key in " + key.identifier() + ": " + id);
        }, this::getKey);
    }

    /** Adds {@code value} to the tag; the stand-in's bootstrap fills the vanilla tags it needs. */
    public void tag(TagKey<T> tag, T value) {
        tags.computeIfAbsent(tag.location(), k -> new HashSet<>()).add(value);
    }

    public boolean isIn(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag.location(), Set.of()).contains(value);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
