// Stand-in (plain host) for the game's table of default attributes by entity type; the loaders
// add the mod's entries.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {}

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s == null) {
            if (type != EntityType.PLAYER) throw new IllegalStateException("No default attributes for " + type);
            s = Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.1).build();
        }
        return s;
    }

    static {
        // All five types share one zombie-like set here, while the game gives skeletons, spiders
        // and pillagers their own speeds (0.25, 0.3, 0.35).
        AttributeSupplier monster = Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.FOLLOW_RANGE, 35.0).build();
        for (EntityType<?> type : new EntityType<?>[] {EntityType.ZOMBIE, EntityType.SKELETON, EntityType.HUSK, EntityType.SPIDER, EntityType.PILLAGER}) {
            SUPPLIERS.put(type, monster);
        }
    }
}
