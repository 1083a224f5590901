// Stand-in (plain host) for the game's player arm styles.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
