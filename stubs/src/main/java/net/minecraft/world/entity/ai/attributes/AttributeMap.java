// Stand-in (plain host) for the game's attribute values of one entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

import org.jspecify.annotations.Nullable;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.values().forEach((a, v) -> instances.put(a, new AttributeInstance(a, v)));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute); }
    public @Nullable AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(attribute); }

    /** Every attribute with a value on this entity, by its name ("max_health"), for saving. */
    public Map<String, AttributeInstance> byName() {
        Map<String, AttributeInstance> out = new LinkedHashMap<>();
        instances.forEach((a, i) -> out.put(a.value().getDescriptionId().replace("attribute.name.", ""), i));
        return out;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        // A missing attribute gives its default here, while the game asks the supplier, which
        // throws for an attribute the entity lacks.
        return i != null ? i.getValue() : attribute.value().getDefaultValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        return i != null ? i.getBaseValue() : attribute.value().getDefaultValue();
    }
}
