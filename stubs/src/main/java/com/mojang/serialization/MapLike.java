// Replacement for DataFixerUpper (outside library), written for this project: a read-only view of a map value.
package com.mojang.serialization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** The entries of a map-shaped value, keyed by string, in their original order. */
public final class MapLike<T> {
    private final Map<String, T> entries;

    private MapLike(Map<String, T> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public static <T> MapLike<T> of(Map<String, T> entries) {
        return new MapLike<>(entries);
    }

    /** The value under the key, or null when the key is absent. */
    public T get(String key) {
        return entries.get(key);
    }

    public Map<String, T> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return entries.entrySet().stream()
                .map(e -> "\"" + e.getKey() + "\":" + e.getValue())
                .collect(Collectors.joining(",", "MapLike[{", "}]"));
    }
}
