// Stand-in (plain host) for the game's spawn reasons.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, SPAWN_ITEM_USE, EVENT, LOAD, TRIGGERED
}
