// Replacement for DataFixerUpper (outside library), written for this project: how codecs read and build one data format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/**
 * Builds and takes apart values of a tree-shaped format T (JSON here): strings, numbers,
 * booleans, lists and string-keyed maps. A getter returns an error when the value has another shape.
 */
public interface DynamicOps<T> {
    /** The "nothing" value, also the starting prefix for encoding. */
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(List<T> elements);

    /** A map holding the entries in the given order. */
    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<MapLike<T>> getMap(T input);
}
