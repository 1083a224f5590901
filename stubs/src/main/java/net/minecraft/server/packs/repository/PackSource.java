// Stand-in (plain host) for where a pack comes from.
package net.minecraft.server.packs.repository;

public enum PackSource { SERVER }
