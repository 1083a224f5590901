// Stand-in (plain host) for the game's entity type constants that the mod's client names.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = EntityType.PLAYER;

    private EntityTypes() {}
}
