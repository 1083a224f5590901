// Replacement for DataFixerUpper (outside library), written for this project: a value together with the ops that read it.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A value of format T bundled with its DynamicOps, so it can be carried around or converted to another format. */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The same data in another format (strings, numbers, booleans, lists and maps are copied across). */
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, convert(ops, outOps, value));
    }

    @SuppressWarnings("unchecked")
    static <T, U> U convert(DynamicOps<T> in, DynamicOps<U> out, T value) {
        if ((Object) in == out) {
            return (U) value;
        }
        if (value == null || value.equals(in.empty())) {
            return out.empty();
        }
        DataResult<Boolean> bool = in.getBooleanValue(value);
        if (bool.isSuccess()) {
            return out.createBoolean(bool.getOrThrow());
        }
        DataResult<Number> number = in.getNumberValue(value);
        if (number.isSuccess()) {
            return out.createNumeric(number.getOrThrow());
        }
        DataResult<String> string = in.getStringValue(value);
        if (string.isSuccess()) {
            return out.createString(string.getOrThrow());
        }
        DataResult<List<T>> list = in.getList(value);
        if (list.isSuccess()) {
            List<U> converted = new ArrayList<>();
            list.getOrThrow().forEach(element -> converted.add(convert(in, out, element)));
            return out.createList(converted);
        }
        DataResult<MapLike<T>> map = in.getMap(value);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().entries().forEach((k, v) -> converted.put(k, convert(in, out, v)));
            return out.createMap(converted);
        }
        return out.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && ops.equals(d.ops) && value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return ops.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return ops + "[" + value + "]";
    }
}
