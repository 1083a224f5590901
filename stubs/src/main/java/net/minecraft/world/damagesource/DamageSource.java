// Stand-in (plain host) for the game's damage source: who caused it and what hit.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The damage type here is a bare string, not a registered damage type, and no source position is
 * kept.
 */
public class DamageSource {
    private final String type;
    private final @Nullable Entity causingEntity;
    private final @Nullable Entity directEntity;

    public DamageSource(String type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() { return type; }
    public @Nullable Entity getEntity() { return causingEntity; }
    public @Nullable Entity getDirectEntity() { return directEntity; }
    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.isCreative(); }

    @Override
    public String toString() {
        return "DamageSource (" + type + ")";
    }
}
