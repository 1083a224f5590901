// Stand-in (plain host) for the game's four armour pieces of a model, by slot.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public static <T> ArmorModelSet<T> bake(ArmorModelSet<ModelLayerLocation> layers, EntityModelSet models, Function<ModelPart, T> factory) {
        return new ArmorModelSet<>(factory.apply(models.bakeLayer(layers.head())), factory.apply(models.bakeLayer(layers.chest())),
                factory.apply(models.bakeLayer(layers.legs())), factory.apply(models.bakeLayer(layers.feet())));
    }
}
