// Stand-in (plain host) for who runs a command, and where: its feedback is printed.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final @Nullable Entity entity;
    private final PermissionSet permissions;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation, @Nullable Entity entity,
            PermissionSet permissions, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.entity = entity;
        this.permissions = permissions;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public @Nullable Entity getEntity() { return entity; }
    public PermissionSet permissions() { return permissions; }
    public @Nullable ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(server, level, position, rotation, e, permissions, silent); }
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(server, l, position, rotation, entity, permissions, silent); }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(server, level, p, rotation, entity, permissions, silent); }
    public CommandSourceStack withRotation(Vec2 r) { return new CommandSourceStack(server, level, position, r, entity, permissions, silent); }
    public CommandSourceStack withPermission(PermissionSet p) { return new CommandSourceStack(server, level, position, rotation, entity, p, silent); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(server, level, position, rotation, entity, permissions, true); }

    /**
     * Prints to standard output unless silent, ignoring broadcastToAdmins; the game sends the
     * message to the source and, when the flag is set, may relay it to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) System.out.println("[chat] " + message.get().getString());
    }

    /**
     * Printed with a failure prefix; the game sends it to the source styled red.
     */
    public void sendFailure(Component message) {
        if (!silent) System.out.println("[chat] [failure] " + message.getString());
    }
}
