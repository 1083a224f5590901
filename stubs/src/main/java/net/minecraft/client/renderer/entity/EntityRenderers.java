// Stand-in (plain host) for the game's table of entity renderer factories. The vanilla mobs of the
// stand-in world get a plain humanoid renderer, so a mob disguise has one to go through.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    static {
        for (EntityType<? extends Mob> type : List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.HUSK, EntityType.SPIDER, EntityType.PILLAGER)) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            Identifier texture = id.withPath("textures/entity/" + id.getPath() + ".png");
            EntityRendererProvider<Mob> provider = context -> new HumanoidMobRenderer<Mob, HumanoidRenderState, HumanoidModel<HumanoidRenderState>>(
                    context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f) {
                @Override
                public HumanoidRenderState createRenderState() { return new HumanoidRenderState(); }

                @Override
                public Identifier getTextureLocation(HumanoidRenderState state) { return texture; }
            };
            register(type, provider);
        }
    }

    private EntityRenderers() {}

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Makes one renderer for each registered type; a factory that fails stops the load, as in the game. */
    public static Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.create(context));
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to create renderer for " + BuiltInRegistries.ENTITY_TYPE.getKey(type), e);
            }
        });
        return renderers;
    }
}
