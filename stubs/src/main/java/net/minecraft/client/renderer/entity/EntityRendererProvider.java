// Stand-in (plain host) for the game's factory of an entity renderer, and what it is given.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        /**
         * Each context builds its own model set; the game's context is handed a shared one.
         */
        private final EntityModelSet modelSet = new EntityModelSet();
        private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
        private final EquipmentLayerRenderer equipmentRenderer = new EquipmentLayerRenderer();

        public Context(EntityRenderDispatcher entityRenderDispatcher) {
            this.entityRenderDispatcher = entityRenderDispatcher;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
        public EntityModelSet getModelSet() { return modelSet; }
        public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
        public PlayerSkinRenderCache getPlayerSkinRenderCache() { return playerSkinRenderCache; }
        public EquipmentLayerRenderer getEquipmentRenderer() { return equipmentRenderer; }
    }
}
