// Stand-in (plain host) for the game's named attachment points of an entity.
package net.minecraft.world.entity;

public enum EntityAttachment {
    NAME_TAG
}
