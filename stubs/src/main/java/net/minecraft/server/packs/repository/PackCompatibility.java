// Stand-in (plain host) for whether a pack's format fits the game.
package net.minecraft.server.packs.repository;

public enum PackCompatibility { COMPATIBLE }
