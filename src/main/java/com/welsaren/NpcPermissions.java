/*
 * Decides who may edit NPC content: a source passes with gamemaster-level permission, or when it
 * is a player in creative mode, and both overloads apply these same two tests.
 */
package com.welsaren;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Shared permission gate for editing NPC content. */
public final class NpcPermissions {

    private NpcPermissions() {}

    public static boolean canEdit(final CommandSourceStack source) {
        if (Commands.LEVEL_GAMEMASTERS.check(source.permissions())) {
            return true;
        }
        // Sources that are not players, such as the server console, get null here, so only the
        // permission check above can admit them.
        final ServerPlayer player = source.getPlayer();
        return player != null && player.isCreative();
    }

    /** Same gate from a live player reference. */
    public static boolean canEdit(final Player player) {
        return player.isCreative() || Commands.LEVEL_GAMEMASTERS.check(player.permissions());
    }
}
