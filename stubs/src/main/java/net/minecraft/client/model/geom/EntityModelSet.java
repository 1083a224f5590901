// Stand-in (plain host) for the game's set of layer definitions, baked on request: the player body
// and its armour layers.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * Only the player body and its armour layers are defined here, so bakeLayer throws for any
     * other layer the game's set provides.
     */
    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        var armor = ModelLayers.PLAYER_ARMOR;
        LayerDefinition outer = LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(1.0f), false), 64, 32);
        LayerDefinition inner = LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(0.5f), false), 64, 32);
        roots.put(armor.head(), outer);
        roots.put(armor.chest(), outer);
        roots.put(armor.legs(), inner);
        roots.put(armor.feet(), outer);
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
}
